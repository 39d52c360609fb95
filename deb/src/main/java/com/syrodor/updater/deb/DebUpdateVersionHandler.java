/*
 * Drives an automatic deb upgrade from the application side: it queues a request through the
 * system package updater, then polls the saved status once a second for up to ten minutes,
 * republishing each new stage until a complete or error stage arrives. getMessage and isFinish
 * expose the latest translated message and whether the run completed.
 */
package com.syrodor.updater.deb;

import com.syrodor.common.updater.UpdateVersionHandler;
import com.syrodor.updater.common.PackageFiles;
import com.syrodor.updater.spi.DebUpgradeStatus;
import com.syrodor.updater.spi.SystemPackageUpdater;
import com.syrodor.updater.spi.UpdateRequest;

import java.util.concurrent.TimeUnit;

public final class DebUpdateVersionHandler implements UpdateVersionHandler {
    private final UpdateRequest request;
    private String message = "";
    private boolean finish;

    public DebUpdateVersionHandler(UpdateRequest request) {
        this.request = request;
    }

    public String getMessage() {
        return message;
    }

    public boolean isFinish() {
        return finish;
    }

    public void doHandle() {
        try {
            SystemPackageUpdater updater = (SystemPackageUpdater) request.updater;
            long startedAt = System.currentTimeMillis();
            message = request.text.apply("upgrade.deb.status.queued");
            PackageFiles.publish(request, "restart", "running", "upgrade.deb.status.queued", null);
            // With no channel on the version, a version containing -SNAPSHOT goes to preview and
            // any other to release.
            updater.request(request.version.getChannel() == null
                    ? (request.version.getVersion().contains("-SNAPSHOT") ? "preview" : "release")
                    : request.version.getChannel());
            long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(10);
            long seen = 0;
            while (System.nanoTime() < deadline) {
                DebUpgradeStatus status = updater.status();
                // Only statuses requested at most one second before this handler started count,
                // which skips one left by an earlier run; comparing updatedAt with the last one
                // seen publishes each saved stage once.
                if (status != null && status.requestedAt >= startedAt - 1000 && status.updatedAt != seen) {
                    seen = status.updatedAt;
                    message = request.text.apply(status.message);
                    PackageFiles.publish(request, status.stage, status.status, status.message, null);
                    if ("complete".equals(status.stage) || "error".equals(status.stage)) {
                        finish = "complete".equals(status.stage);
                        return;
                    }
                }
                Thread.sleep(1000);
            }
            throw new IllegalStateException("deb updater did not report completion");
        } catch (Exception e) {
            // Restores the interrupt flag that catching the exception from sleep cleared.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            message = request.text.apply("upgrade.error.generic") + " " + e.getMessage();
            try {
                PackageFiles.publish(request, "error", "error", "upgrade.error.generic", e.getMessage());
            } catch (Exception publish) {
                throw new IllegalStateException(publish);
            }
        }
    }
}
