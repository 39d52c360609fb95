/*
 * Finishes at once with the translated manual-upgrade tip, swapping the upgrade command in that
 * text for its preview form when the requested version is a snapshot; it starts no upgrade itself.
 */
package com.syrodor.updater.deb;

import com.syrodor.common.updater.UpdateVersionHandler;
import com.syrodor.updater.spi.UpdateRequest;

final class ManualDebUpdateVersionHandler implements UpdateVersionHandler {
    private final UpdateRequest request;
    private String message;
    private boolean finish;

    ManualDebUpdateVersionHandler(UpdateRequest request) {
        this.request = request;
    }

    public String getMessage() {
        return message;
    }

    public boolean isFinish() {
        return finish;
    }

    public void doHandle() {
        message = request.text.apply("upgrade.tips.systemService");
        if (request.version != null && request.version.getVersion().contains("-SNAPSHOT")) {
            message = message.replace("/etc/init.d/syrodor upgrade", "/etc/init.d/syrodor upgrade-preview");
        }
        finish = true;
    }
}
