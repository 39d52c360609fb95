/*
 * Binds HostedUpdater to the ZIP updater type for a given context and adds no behaviour of its
 * own.
 */
package com.syrodor.updater.zip;

import com.syrodor.common.UpdaterTypeEnum;
import com.syrodor.updater.common.HostedUpdater;
import com.syrodor.updater.spi.UpdateContext;

/**
 * The ZIP install's updater. Its work is done by ZipUpdateVersionHandle.
 */
public final class ZipUpdater extends HostedUpdater {

    public ZipUpdater(UpdateContext context) {
        super(context, UpdaterTypeEnum.ZIP);
    }
}
