/*
 * Checks DebPackageUpdater's request queue and status reading, using a temporary directory as both
 * the request folder's parent and the state folder.
 */
package com.syrodor.updater.deb;

import com.syrodor.updater.spi.UpdateContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DebPackageUpdaterTest {

    /**
     * Only the request folder and the state folder are set; the request folder sits under the temp
     * directory and is not created here, so each test decides whether it exists.
     */
    private static DebPackageUpdater updater(File dir) {
        UpdateContext.Builder builder = new UpdateContext.Builder();
        builder.debRequests = new File(dir, "requests");
        builder.debState = dir;
        return new DebPackageUpdater(builder.build());
    }

    @Test
    void requestQueuesOneMarkerPerChannel(@TempDir File dir) throws Exception {
        DebPackageUpdater updater = updater(dir);
        // The request folder does not exist yet, so queuing fails with IllegalStateException
        // instead of creating the folder.
        assertThrows(IllegalStateException.class, () -> updater.request("release"));
        Files.createDirectory(new File(dir, "requests").toPath());
        updater.request("release");
        // A queued request becomes a marker file named after the channel plus ".request" in the
        // request folder.
        assertTrue(new File(dir, "requests/release.request").isFile());
        // A second request for the same channel is refused while its marker is still there.
        assertThrows(IllegalStateException.class, () -> updater.request("release"));
        // A channel that reads as a path is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> updater.request("../release"));
    }

    @Test
    void statusReadsTheSavedStage(@TempDir File dir) throws Exception {
        DebPackageUpdater updater = updater(dir);
        // With no status.json in the state folder, status gives null rather than an empty status.
        assertNull(updater.status());
        // status reads the saved JSON from status.json in the state folder, so the stage and
        // requestedAt values written here come back unchanged.
        Files.writeString(new File(dir, "status.json").toPath(), "{\"stage\":\"download\",\"requestedAt\":5}");
        assertEquals("download", updater.status().stage);
        assertEquals(5, updater.status().requestedAt);
    }
}
