/*
 * Plugs the deb updater into the provider framework under the DEB type with its own message bundle
 * path: create builds a DebPackageUpdater, handler returns the handler that queues and polls an
 * automatic install, and manualHandler returns one that only shows upgrade instructions.
 */
package com.syrodor.updater.deb;

import com.syrodor.common.UpdaterTypeEnum;
import com.syrodor.common.updater.UpdateVersionHandler;
import com.syrodor.updater.common.PackageUpdateProvider;
import com.syrodor.updater.spi.ApplicationUpdater;
import com.syrodor.updater.spi.UpdateContext;
import com.syrodor.updater.spi.UpdateRequest;

import java.io.File;

public final class DebProvider extends PackageUpdateProvider {
    public DebProvider() {
        super(UpdaterTypeEnum.DEB, "/i18n/updater/deb/backend");
    }

    public ApplicationUpdater create(UpdateContext context) {
        return new DebPackageUpdater(context);
    }

    public UpdateVersionHandler manualHandler(UpdateContext context, UpdateRequest request) {
        return new ManualDebUpdateVersionHandler(request);
    }

    public UpdateVersionHandler handler(UpdateContext context, UpdateRequest request) {
        return new DebUpdateVersionHandler(request);
    }

    public File download(UpdateContext context, UpdateRequest request) {
        return null;
    }
}
