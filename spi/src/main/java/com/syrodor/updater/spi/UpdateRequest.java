/*
 * Immutable set of one upgrade run's inputs: the updater the provider made, the target version, a
 * message lookup and the status file.
 */
package com.syrodor.updater.spi;

import com.syrodor.common.vo.Version;

import java.io.File;
import java.util.function.Function;

/**
 * What one upgrade run hands to its handler.
 */
public final class UpdateRequest {
    public final ApplicationUpdater updater;
    public final Version version;
    /**
     * Turns a message key into the text shown to the user.
     */
    public final Function<String, String> text;
    /**
     * Where the run's stages are published.
     */
    public final File statusFile;

    /**
     * No argument is checked; the zip tests pass a null updater, and also a null version where
     * only prepareFiles runs.
     */
    public UpdateRequest(ApplicationUpdater updater, Version version, Function<String, String> text,
                         File statusFile) {
        this.updater = updater;
        this.version = version;
        this.text = text;
        this.statusFile = statusFile;
    }
}
