package com.syrodor.updater.spi;

/**
 * The updater that a provider creates for the application.
 */
public interface ApplicationUpdater {
}
