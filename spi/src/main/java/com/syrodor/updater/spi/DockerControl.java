/*
 * Declares the application's calls to the service: read capabilities, read or save a channel's
 * repository settings, submit an upgrade job, and poll a job by its request id. The static
 * requestId check vets an id before it goes into a URL, and RequestException carries a failed
 * call's status and code.
 */
package com.syrodor.updater.spi;

import com.syrodor.common.updater.docker.DockerUpdaterProtocol;

/**
 * The calls an application makes to its Docker updater service.
 */
public interface DockerControl extends ApplicationUpdater {

    DockerUpdaterProtocol.Capabilities capabilities();

    DockerUpdaterProtocol.SettingsResponse settings(String channel);

    DockerUpdaterProtocol.Settings saveSettings(String repository, String channel);

    DockerUpdaterProtocol.Job submit(DockerUpdaterProtocol.UpgradeRequest request);

    DockerUpdaterProtocol.Job status(String requestId);

    /**
     * A request id goes into a URL path, so it must be 1 to 64 letters, digits, '_' or '-'.
     */
    static String requestId(String requestId) {
        // A null id throws the same IllegalArgumentException rather than a NullPointerException;
        // "job_01-a" passes, while "", "a/b" and a 65-character id throw.
        if (requestId == null || !requestId.matches("[A-Za-z0-9_-]{1,64}")) {
            throw new IllegalArgumentException("Invalid request id");
        }
        return requestId;
    }

    /**
     * A failed call: the HTTP status (0 when there is none) and a short code.
     */
    class RequestException extends RuntimeException {
        public final int status;
        public final String code;

        public RequestException(int status, String code) {
            // The message reads like "unauthorized (401)", or "timeout (0)" when there is no
            // status.
            super(code + " (" + status + ")");
            this.status = status;
            this.code = code;
        }
    }
}
