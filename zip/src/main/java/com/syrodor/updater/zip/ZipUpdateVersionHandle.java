package com.syrodor.updater.zip;

import com.syrodor.updater.common.ArchiveUpdateVersionHandler;
import com.syrodor.updater.spi.UpdateContext;
import com.syrodor.updater.spi.UpdateRequest;

import java.io.File;
import java.util.List;

public final class ZipUpdateVersionHandle extends ArchiveUpdateVersionHandler {

    public ZipUpdateVersionHandle(UpdateContext context, UpdateRequest request) {
        super(context, request);
    }

    /**
     * For example, status "done" becomes "upgrade.zip.status.done".
     */
    protected String extractKey(String status) {
        return "upgrade.zip.status." + status;
    }

    protected void prepareFiles() {
        // Execute permissions are only set on Unix-like systems
        if (!"/".equals(File.separator)) {
            return;
        }
        // A failure on one file is published and the loop moves on, so all three are always tried.
        for (String path : List.of("bin/start.sh", "bin/run.sh", "bin/start.bat")) {
            var file = new File(context.root, path);
            try {
                // Waits for chmod to exit before the next file; a non-zero exit is a failure too.
                if (new ProcessBuilder("chmod", "a+x", file.toString()).start().waitFor() != 0) {
                    throw new IllegalStateException("chmod failed");
                }
            } catch (Exception e) {
                publish("error", "error", "upgrade.zip.error.filePermissions", file.toString());
            }
        }
    }
}
