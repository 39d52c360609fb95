/*
 * Plain public fields that Gson fills and writes by field name, so each field name must equal its
 * JSON key. Capabilities tells whether the service is ready and which metadata base URL and
 * manifest name it uses. Settings and SettingsResponse carry a repository and channel.
 * UpgradeRequest goes out to the service, and Job comes back with its status. ErrorResponse
 * carries the service's error code.
 */
package com.syrodor.common.updater.docker;

/**
 * JSON bodies exchanged with the Docker updater service.
 */
public final class DockerUpdaterProtocol {

    private DockerUpdaterProtocol() {
    }

    public static final class Capabilities {
        public int protocolVersion;
        public boolean ready;
        public String metadataBaseUrl;
        public String manifestFilename;
    }

    public static final class Settings {
        public String repository;
        public String channel;
    }

    /**
     * What the service holds for the channel asked.
     */
    public static final class SettingsResponse {
        public String repository;
        public String channel;
    }

    /**
     * UpdaterExample fills this from the request id, channel and version given on the command
     * line.
     */
    public static final class UpgradeRequest {
        public String requestId;
        public String channel;
        public String version;
    }

    public static final class Job {
        public String requestId;
        public String channel;
        public String version;
        public String status;
    }

    public static final class ErrorResponse {
        public String code;
    }
}
