/*
 * Holds a fixed message and does no real work: isFinish returns false until doHandle is called,
 * and true from then on.
 */
package com.syrodor.updater.docker;

import com.syrodor.common.updater.UpdateVersionHandler;

public final class ManualUpdateVersionHandler implements UpdateVersionHandler {
    private final String message;
    private boolean finish;

    public ManualUpdateVersionHandler(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public boolean isFinish() {
        return finish;
    }

    @Override
    public void doHandle() {
        finish = true;
    }
}
