/*
 * Defines what one updater type must supply: its type, an ApplicationUpdater and version handlers
 * built from an UpdateContext, package download and validation, checksums, and its message
 * bundles.
 */
package com.syrodor.updater.spi;

import com.syrodor.common.UpdaterTypeEnum;
import com.syrodor.common.updater.UpdateVersionHandler;

import java.io.File;
import java.util.List;

public interface UpdateProvider {

    UpdaterTypeEnum type();

    ApplicationUpdater create(UpdateContext context);

    UpdateVersionHandler handler(UpdateContext context, UpdateRequest request);

    default boolean onlineUpgradeSupported(UpdateContext context) {
        return true;
    }

    /**
     * A provider that offers manual guidance must override this method, because the default always
     * throws.
     */
    default UpdateVersionHandler manualHandler(UpdateContext context, UpdateRequest request) {
        throw new UnsupportedOperationException("Manual upgrade guidance is not supplied for " + type());
    }

    File download(UpdateContext context, UpdateRequest request) throws Exception;

    boolean invalidPackage(File file, long sizeExpected, String mdExpected, String arch);

    String checksum(File file, String alg) throws Exception;

    List<String> messageBundles();
}
