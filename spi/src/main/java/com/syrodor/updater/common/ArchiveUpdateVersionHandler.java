/*
 * Runs a fixed sequence and writes progress to the run's status file before each phase. It finds
 * the package in updateTemp from the configured source's URL, unpacks it over the application
 * root, and lets the subclass prepare the files. It then deletes the package, runs the stop and
 * JDBC release callbacks, and exits with 0. Any exception along the way sets an error message and
 * an error status, and finish stays false. Subclasses supply only the message keys of their
 * archive type and the preparation step.
 */
package com.syrodor.updater.common;

import com.syrodor.common.updater.UpdateVersionHandler;
import com.syrodor.updater.spi.UpdateContext;
import com.syrodor.updater.spi.UpdateRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Applies a downloaded archive package: unpacks it into the application root, then stops the
 * application and exits so that it restarts on the new files.
 */
public abstract class ArchiveUpdateVersionHandler implements UpdateVersionHandler {
    protected final UpdateContext context;
    protected final UpdateRequest request;
    /**
     * Empty, with finish false, until doHandle has run.
     */
    private String message = "";
    private boolean finish;

    protected ArchiveUpdateVersionHandler(UpdateContext context, UpdateRequest request) {
        this.context = context;
        this.request = request;
    }

    /**
     * The message key of a status of this archive type.
     */
    protected abstract String extractKey(String status);

    /**
     * Runs after unpacking, before the package is deleted.
     */
    protected abstract void prepareFiles();

    public String getMessage() {
        return message;
    }

    public boolean isFinish() {
        return finish;
    }

    public void doHandle() {
        try {
            publish("update", "running", extractKey("extracting"), null);
            File file = PackageFiles.packageFile(context,
                    new DefaultUpdateCatalog().selectPackageSource(request.version, false, context.packageSource));
            unpack(file);
            prepareFiles();
            // Deleting the package comes after prepareFiles; a failed delete sends the run to the
            // error path although the files are already unpacked.
            Files.delete(file.toPath());
            publish("restart", "running", "upgrade.status.restarting", null);
            context.stop.run();
            context.releaseJdbcDrivers.run();
            // The message and finish flag are set before the final status and the exit call, so a
            // caller whose exit callback returns still sees success.
            message = request.text.apply(extractKey("done"));
            finish = true;
            publish("complete", "complete", extractKey("done"), null);
            context.exit.accept(0);
        } catch (Exception e) {
            // The error message is the generic text followed by the exception's message. The
            // status file gets the same message as its detail.
            message = request.text.apply("upgrade.error.generic") + " " + e.getMessage();
            publish("error", "error", "upgrade.error.generic", e.getMessage());
        }
    }

    private void unpack(File file) throws IOException {
        Path root = context.root.toPath();
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names are resolved against the root, so "lib/app.txt" becomes
                // root/lib/app.txt.
                Path target = root.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                // Parent folders are created because an archive may list a file without listing
                // its folder.
                Files.createDirectories(target.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    // Existing files are overwritten in place; files absent from the archive are
                    // left alone.
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Status write failures become an unchecked IllegalStateException; one thrown from the catch
     * block of doHandle leaves doHandle.
     */
    protected void publish(String stage, String status, String key, String detail) {
        try {
            PackageFiles.publish(request, stage, status, key, detail);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
