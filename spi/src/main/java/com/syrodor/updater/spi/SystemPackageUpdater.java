/*
 * request asks for an install from a channel; status reads back the last saved DebUpgradeStatus.
 */
package com.syrodor.updater.spi;

/**
 * An updater whose install is done by the system's package manager in a separate run.
 */
public interface SystemPackageUpdater extends ApplicationUpdater {

    void request(String channel) throws Exception;

    DebUpgradeStatus status() throws Exception;
}
