/*
 * Registers the Docker updater type and its message bundle path, and creates a DockerImageUpdater
 * for each context. Both version handlers only show the localized "upgrade.tips.docker" text.
 * Downloading is refused, because images are pulled through the updater service.
 */
package com.syrodor.updater.docker;

import com.syrodor.common.UpdaterTypeEnum;
import com.syrodor.common.updater.UpdateVersionHandler;
import com.syrodor.updater.common.PackageUpdateProvider;
import com.syrodor.updater.spi.ApplicationUpdater;
import com.syrodor.updater.spi.UpdateContext;
import com.syrodor.updater.spi.UpdateRequest;

import java.io.File;

public final class DockerProvider extends PackageUpdateProvider {
    public DockerProvider() {
        super(UpdaterTypeEnum.DOCKER, "/i18n/updater/docker/backend");
    }

    @Override
    public ApplicationUpdater create(UpdateContext context) {
        return new DockerImageUpdater(context);
    }

    @Override
    public UpdateVersionHandler handler(UpdateContext context, UpdateRequest request) {
        return new ManualUpdateVersionHandler(request.text.apply("upgrade.tips.docker"));
    }

    @Override
    public UpdateVersionHandler manualHandler(UpdateContext context, UpdateRequest request) {
        // The manual path returns the same tip-only handler as the automatic one.
        return handler(context, request);
    }

    @Override
    public File download(UpdateContext context, UpdateRequest request) {
        // Any caller that tries to download a package gets UnsupportedOperationException.
        throw new UnsupportedOperationException("Docker pulls images through its service");
    }
}
