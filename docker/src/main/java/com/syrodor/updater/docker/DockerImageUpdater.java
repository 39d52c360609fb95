/*
 * Acts as an HTTP JSON client for a separate Docker updater service, authenticating each request
 * with the configured bearer token. The constructor validates the connection and base URI once.
 * Afterwards, the connection, base URI and catalog are only read. settings, saveSettings and
 * submit first call capabilities(), so each of them runs only against a service that reports
 * protocol 1, reports itself ready and resolves the same release metadata URI as the local
 * configuration. status skips that check and sends a single GET. Every request goes through
 * call(), which turns any failure into a RequestException with a short code.
 */
package com.syrodor.updater.docker;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.syrodor.common.UpdaterTypeEnum;
import com.syrodor.common.updater.docker.DockerUpdaterProtocol;
import com.syrodor.updater.common.DefaultUpdateCatalog;
import com.syrodor.updater.common.HostedUpdater;
import com.syrodor.updater.spi.DockerConnection;
import com.syrodor.updater.spi.DockerControl;
import com.syrodor.updater.spi.UpdateContext;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Objects;

public final class DockerImageUpdater extends HostedUpdater implements DockerControl {
    private static final Gson GSON = new Gson();
    private final DockerConnection connection;
    private final URI base;
    private final DefaultUpdateCatalog catalog = new DefaultUpdateCatalog();

    public DockerImageUpdater(UpdateContext context) {
        super(context, UpdaterTypeEnum.DOCKER);
        // A missing context.docker throws NullPointerException. The URL must be set, and the token
        // must be 32 to 256 characters from letters, digits, underscore and hyphen, or
        // construction fails.
        connection = Objects.requireNonNull(context.docker, "Docker updater is not configured");
        if (connection.url == null || connection.token == null || !connection.token.matches("[A-Za-z0-9_-]{32,256}")) {
            throw new IllegalStateException("Docker updater is not configured");
        }
        base = URI.create(connection.url.endsWith("/") ? connection.url : connection.url + "/");
        if ((!"http".equals(base.getScheme()) && !"https".equals(base.getScheme())) || base.getHost() == null
                || base.getUserInfo() != null || base.getQuery() != null || base.getFragment() != null
                || !"/".equals(base.getPath())) {
            throw new IllegalArgumentException("Invalid SYRODOR_UPDATER_URL");
        }
        catalog.metadataUri(connection.metadataOrigin, connection.manifestFilename, "release");
        Objects.requireNonNull(context.http, "Missing host HTTP capability");
    }

    public DockerUpdaterProtocol.Capabilities capabilities() {
        DockerUpdaterProtocol.Capabilities value = call("GET", "v1/capabilities", null,
                DockerUpdaterProtocol.Capabilities.class);
        // Both sides build the release metadata URI from an origin and a manifest filename, and
        // the two results are compared. Any difference, a protocol version other than 1 or a
        // service that is not ready ends in status 0 with "updater_configuration_mismatch".
        if (value.protocolVersion != 1 || !value.ready
                || !Objects.equals(catalog.metadataUri(connection.metadataOrigin, connection.manifestFilename, "release"),
                catalog.metadataUri(value.metadataBaseUrl, value.manifestFilename, "release"))) {
            throw new RequestException(0, "updater_configuration_mismatch");
        }
        return value;
    }

    public DockerUpdaterProtocol.SettingsResponse settings(String channel) {
        channel(channel);
        // The returned capabilities are discarded; only the exception matters here.
        capabilities();
        // "preview" reads from "v1/settings/preview", and "release" reads from "v1/settings".
        return call("GET", "v1/settings" + ("preview".equals(channel) ? "/preview" : ""), null,
                DockerUpdaterProtocol.SettingsResponse.class);
    }

    public DockerUpdaterProtocol.Settings saveSettings(String repository, String channel) {
        channel(channel);
        capabilities();
        DockerUpdaterProtocol.Settings settings = new DockerUpdaterProtocol.Settings();
        // A null repository throws here, after the capabilities request has already been sent.
        settings.repository = Objects.requireNonNull(repository);
        settings.channel = channel;
        return call("PUT", "v1/settings", settings, DockerUpdaterProtocol.Settings.class);
    }

    public DockerUpdaterProtocol.Job submit(DockerUpdaterProtocol.UpgradeRequest request) {
        DockerControl.requestId(request.requestId);
        channel(request.channel);
        capabilities();
        return call("POST", "v1/upgrades", request, DockerUpdaterProtocol.Job.class);
    }

    public DockerUpdaterProtocol.Job status(String requestId) {
        DockerControl.requestId(requestId);
        return call("GET", "v1/upgrades/" + requestId, null, DockerUpdaterProtocol.Job.class);
    }

    /**
     * Matching is exact and case-sensitive, so "Release" or null is rejected.
     */
    private static void channel(String channel) {
        if (!"release".equals(channel) && !"preview".equals(channel)) {
            throw new IllegalArgumentException("Invalid update channel");
        }
    }

    private <T> T call(String method, String path, Object body, Class<T> type) {
        try {
            // Each request has a 30-second timeout and sends the token as a bearer Authorization
            // header.
            HttpRequest.Builder builder = HttpRequest.newBuilder(base.resolve(path))
                    .timeout(Duration.ofSeconds(30)).header("Authorization", "Bearer " + connection.token)
                    .header("Accept", "application/json");
            if (body != null) {
                builder.header("Content-Type", "application/json");
            }
            // Without a body, the request is sent with no content and no Content-Type header.
            // Otherwise the object is serialized to JSON with Gson.
            builder.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
            HttpResponse<String> response = context.http.send(builder.build());
            // Only 200 and 202 count as success. For example, a 204 goes to readError.
            if (response.statusCode() != 200 && response.statusCode() != 202) {
                throw readError(response);
            }
            T value = GSON.fromJson(response.body(), type);
            // Gson returns null for an empty body, so an empty 200 response is reported as
            // invalid.
            if (value == null) {
                throw new RequestException(0, "updater_invalid_response");
            }
            return value;
        } catch (RequestException e) {
            throw e;
        } catch (JsonParseException e) {
            throw new RequestException(0, "updater_invalid_response");
        } catch (Exception e) {
            // The interrupt flag is restored before the failure is reported as
            // "updater_unavailable".
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new RequestException(0, "updater_unavailable");
        }
    }

    /**
     * Only the "metadata_unavailable" and "metadata_not_found" codes from the body are passed
     * through, with the real status. An unparseable body falls back to the status: 401 or 403
     * gives "updater_unauthorized", and any other status, such as 500, gives
     * "updater_request_failed".
     */
    private RequestException readError(HttpResponse<String> response) {
        try {
            DockerUpdaterProtocol.ErrorResponse error = GSON.fromJson(response.body(),
                    DockerUpdaterProtocol.ErrorResponse.class);
            if (error != null && ("metadata_unavailable".equals(error.code) || "metadata_not_found".equals(error.code))) {
                return new RequestException(response.statusCode(), error.code);
            }
        } catch (JsonParseException ignored) {
        }
        int status = response.statusCode();
        return new RequestException(status, status == 401 || status == 403
                ? "updater_unauthorized" : "updater_request_failed");
    }
}
