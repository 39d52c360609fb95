/*
 * Registers the ZIP updater type with the superclass, along with a resource path, and builds
 * objects per update context: a ZipUpdater from create and, for each request, a
 * ZipUpdateVersionHandle from handler.
 */
package com.syrodor.updater.zip;

import com.syrodor.common.UpdaterTypeEnum;
import com.syrodor.common.updater.UpdateVersionHandler;
import com.syrodor.updater.common.PackageUpdateProvider;
import com.syrodor.updater.spi.ApplicationUpdater;
import com.syrodor.updater.spi.UpdateContext;
import com.syrodor.updater.spi.UpdateRequest;

public final class ZipProvider extends PackageUpdateProvider {

    public ZipProvider() {
        super(UpdaterTypeEnum.ZIP, "/i18n/updater/zip/backend");
    }

    public ApplicationUpdater create(UpdateContext context) {
        return new ZipUpdater(context);
    }

    public UpdateVersionHandler handler(UpdateContext context, UpdateRequest request) {
        // Each call returns a new handler bound to this one request.
        return new ZipUpdateVersionHandle(context, request);
    }
}
