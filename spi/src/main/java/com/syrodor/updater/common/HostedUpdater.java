/*
 * Keeps the application's context and the updater's install type for subclasses; neither value is
 * checked here, and both are fixed once built.
 */
package com.syrodor.updater.common;

import com.syrodor.common.UpdaterTypeEnum;
import com.syrodor.updater.spi.ApplicationUpdater;
import com.syrodor.updater.spi.UpdateContext;

/**
 * Base of the updaters that run inside the application, bound to its context.
 */
public abstract class HostedUpdater implements ApplicationUpdater {
    protected final UpdateContext context;
    protected final UpdaterTypeEnum type;

    protected HostedUpdater(UpdateContext context, UpdaterTypeEnum type) {
        this.context = context;
        this.type = type;
    }
}
