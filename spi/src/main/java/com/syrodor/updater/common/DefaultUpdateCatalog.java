/*
 * Builds the manifest URI from the context's origin, manifest name and channel, fetches it with
 * the context's HTTP client, and parses it into a Version. It also picks one package URL from the
 * sources the manifest lists. All three steps fail with an exception rather than returning null.
 */
package com.syrodor.updater.common;

import com.google.gson.Gson;
import com.syrodor.common.vo.Version;
import com.syrodor.updater.spi.UpdateContext;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * Finds the release manifest of a channel and the package URLs that it lists.
 */
public final class DefaultUpdateCatalog {
    private static final Gson GSON = new Gson();

    /**
     * Gives origin/channel/manifestFilename. The origin must be a bare http(s) origin, with or
     * without a trailing '/'.
     */
    public URI metadataUri(String origin, String manifestFilename, String channel) {
        // A null origin becomes an empty URI, which has no scheme and is refused below.
        URI base = URI.create(origin == null ? "" : origin);
        // Only scheme and host may be given, plus an optional port; for example, an origin whose
        // path is "/api" is refused, while an empty path or "/" is accepted.
        if ((!"http".equals(base.getScheme()) && !"https".equals(base.getScheme())) || base.getHost() == null
                || base.getUserInfo() != null || base.getQuery() != null || base.getFragment() != null
                || !base.getPath().isEmpty() && !"/".equals(base.getPath())) {
            throw new IllegalArgumentException("Invalid metadata origin");
        }
        // The name must be one non-empty path segment.
        if (manifestFilename == null || manifestFilename.isEmpty() || manifestFilename.contains("/")) {
            throw new IllegalArgumentException("Invalid manifest file name");
        }
        // Only the "release" and "preview" channels are accepted.
        if (!"release".equals(channel) && !"preview".equals(channel)) {
            throw new IllegalArgumentException("Invalid update channel");
        }
        // The URI is rebuilt from the scheme and raw authority, so a trailing slash on the origin
        // never doubles, and the port is kept. Channel release with "manifest.json" ends in
        // "/release/manifest.json".
        return URI.create(base.getScheme() + "://" + base.getRawAuthority() + "/" + channel + "/" + manifestFilename);
    }

    public Version readVersion(UpdateContext context, String channel) throws Exception {
        URI uri = metadataUri(context.metadataOrigin, context.manifestFilename, channel);
        HttpResponse<String> response = context.http.send(HttpRequest.newBuilder(uri).GET().build());
        // Any status other than 200, or an empty or blank body, gives an IOException that names
        // the status.
        if (response.statusCode() != 200 || response.body() == null || response.body().isBlank()) {
            throw new IOException("Update metadata unavailable: HTTP " + response.statusCode());
        }
        return GSON.fromJson(response.body(), Version.class);
    }

    /**
     * The URL listed for the source. Where it is not listed, the first listed one when fallback
     * is set.
     */
    public String selectPackageSource(Version version, boolean fallback, String source) {
        Map<String, String> sources = version.getPackageSources();
        // A listed source is returned whether or not fallback is set.
        if (sources != null && sources.get(source) != null) {
            return sources.get(source);
        }
        if (fallback && sources != null && !sources.isEmpty()) {
            // The first entry in the map's iteration order, which for a parsed manifest is its
            // first listed source.
            return sources.values().iterator().next();
        }
        // Reached when sources is null, when the source is missing without fallback, or when the
        // map is empty.
        throw new IllegalStateException("No package listed for source " + source);
    }
}
