/*
 * A handler's message and finish flag mean something only after doHandle has returned.
 */
package com.syrodor.common.updater;

/**
 * One upgrade run: doHandle does the work, then getMessage and isFinish tell how it went.
 */
public interface UpdateVersionHandler {

    String getMessage();

    boolean isFinish();

    void doHandle();
}
