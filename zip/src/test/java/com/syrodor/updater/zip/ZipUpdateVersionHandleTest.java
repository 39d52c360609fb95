/*
 * Drives ZipUpdateVersionHandle with a context built from temp directories and callbacks that
 * record themselves. The first test unpacks a one-entry package that is already in updateTemp. It
 * then checks the unpacked file, the package's removal and the order of shutdown calls. The second
 * calls prepareFiles on an empty root and expects the permissions error key in the status file.
 */
package com.syrodor.updater.zip;

import com.google.gson.Gson;
import com.syrodor.common.vo.Version;
import com.syrodor.updater.spi.UpdateContext;
import com.syrodor.updater.spi.UpdateRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZipUpdateVersionHandleTest {

    @Test
    void unpacksIntoTheRootThenStopsAndExits(@TempDir File dir) throws Exception {
        List<String> calls = new ArrayList<>();
        UpdateContext.Builder builder = new UpdateContext.Builder();
        builder.root = new File(dir, "app");
        builder.updateTemp = new File(dir, "update");
        // Each callback appends a string, so one list records the order of stop, driver release
        // and exit.
        builder.stop = () -> calls.add("stop");
        builder.releaseJdbcDrivers = () -> calls.add("release");
        builder.exit = code -> calls.add("exit " + code);
        Files.createDirectories(builder.updateTemp.toPath());
        // The package is placed ahead of time under the name that ends the package URL below, and
        // the builder sets no http.
        File zip = new File(builder.updateTemp, "app.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // ZipOutputStream stores no Unix permission bits here, so an executable start.sh
            // afterwards shows the handler set the flag itself.
            out.putNextEntry(new ZipEntry("bin/start.sh"));
            out.write("#!/bin/sh\n".getBytes(StandardCharsets.UTF_8));
        }
        Version version = new Gson().fromJson("{\"packageSources\":{\"dl\":\"http://h/app.zip\"}}", Version.class);
        ZipUpdateVersionHandle handler = new ZipUpdateVersionHandle(builder.build(),
                new UpdateRequest(null, version, key -> key, new File(dir, "status.json")));
        handler.doHandle();
        // The handler's message is the failure text if the run did not finish.
        assertTrue(handler.isFinish(), handler.getMessage());
        assertTrue(new File(dir, "app/bin/start.sh").canExecute());
        assertFalse(zip.exists());
        // The order must be stop, then release, then exit with code 0.
        assertEquals(List.of("stop", "release", "exit 0"), calls);
    }

    @Test
    void publishesAnErrorWhenAScriptCannotBeMadeExecutable(@TempDir File dir) throws Exception {
        UpdateContext.Builder builder = new UpdateContext.Builder();
        builder.root = dir;
        File status = new File(dir, "status.json");
        new ZipUpdateVersionHandle(builder.build(), new UpdateRequest(null, null, key -> key, status)).prepareFiles();
        // With the identity text function, the raw message key is what lands in status.json.
        assertTrue(Files.readString(status.toPath()).contains("upgrade.zip.error.filePermissions"));
    }
}
