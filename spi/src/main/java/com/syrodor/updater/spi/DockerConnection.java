/*
 * Immutable holder of the service's base URL, its token, and the metadata origin and manifest
 * filename the application expects.
 */
package com.syrodor.updater.spi;

/**
 * Where the Docker updater service listens, its token, and the metadata it must agree on.
 */
public final class DockerConnection {
    public final String url;
    public final String token;
    public final String metadataOrigin;
    public final String manifestFilename;

    /**
     * No argument is checked, so nulls are stored as given.
     */
    public DockerConnection(String url, String token, String metadataOrigin, String manifestFilename) {
        this.url = url;
        this.token = token;
        this.metadataOrigin = metadataOrigin;
        this.manifestFilename = manifestFilename;
    }
}
