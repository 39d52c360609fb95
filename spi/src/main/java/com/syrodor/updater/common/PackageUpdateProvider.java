/*
 * Gives each update provider its updater type and one message bundle, and supplies the package
 * steps they share. download picks a package URL from the request's version for the context's
 * chosen source, writes the body under the context's updateTemp through the host's HTTP, and fails
 * on any status but 200. The validity and checksum calls hand straight to PackageFiles. Subclasses
 * set type and bundle once, through the protected constructor.
 */
package com.syrodor.updater.common;

import com.syrodor.common.UpdaterTypeEnum;
import com.syrodor.updater.spi.UpdateContext;
import com.syrodor.updater.spi.UpdateProvider;
import com.syrodor.updater.spi.UpdateRequest;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

/**
 * Base of the providers: their type, their one message bundle, and the package download and
 * checks.
 */
public abstract class PackageUpdateProvider implements UpdateProvider {
    private final UpdaterTypeEnum type;
    private final String bundle;

    protected PackageUpdateProvider(UpdaterTypeEnum type, String bundle) {
        this.type = type;
        this.bundle = bundle;
    }

    public UpdaterTypeEnum type() {
        return type;
    }

    public List<String> messageBundles() {
        return List.of(bundle);
    }

    /**
     * Fetches the package of the request's version from the context's package source into
     * updateTemp.
     */
    public File download(UpdateContext context, UpdateRequest request) throws Exception {
        // false turns off fallback, so a source missing from the version's packageSources throws
        // IllegalStateException instead of using the first one.
        String url = new DefaultUpdateCatalog().selectPackageSource(request.version, false, context.packageSource);
        File file = PackageFiles.packageFile(context, url);
        // The directory must exist before the body is written into it; createDirectories does
        // nothing if it is already there.
        Files.createDirectories(context.updateTemp.toPath());
        int status = context.http.download(URI.create(url), file);
        // Only exactly 200 counts, so a 204 or 206 throws too.
        if (status != 200) {
            throw new IOException("Package download failed with HTTP " + status);
        }
        return file;
    }

    public boolean invalidPackage(File file, long sizeExpected, String mdExpected, String arch) {
        return PackageFiles.invalid(file, sizeExpected, mdExpected, arch);
    }

    public String checksum(File file, String alg) throws Exception {
        return PackageFiles.checksum(file, alg);
    }
}
