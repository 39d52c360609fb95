/*
 * Checks that DockerImageUpdater's constructor validates the Docker connection it is given.
 */
package com.syrodor.updater.docker;

import com.syrodor.updater.spi.DockerConnection;
import com.syrodor.updater.spi.UpdateContext;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

class DockerImageUpdaterTest {
    /**
     * A 32-character token with no spaces; the constructor accepts it, so the last case fails only
     * because of the URL.
     */
    private static final String TOKEN = "t".repeat(32);

    private static UpdateContext context(String url, String token) {
        UpdateContext.Builder builder = new UpdateContext.Builder();
        builder.docker = new DockerConnection(url, token, "http://meta", "manifest.json");
        return builder.build();
    }

    @Test
    void refusesABadTokenAndAUrlWithAPath() {
        // Each case changes one input; the first two give IllegalStateException for the token, the
        // third gives IllegalArgumentException for a URL with a path.
        assertThrows(IllegalStateException.class, () -> new DockerImageUpdater(context("http://u", "short")));
        assertThrows(IllegalStateException.class, () -> new DockerImageUpdater(context("http://u", TOKEN + " x")));
        assertThrows(IllegalArgumentException.class, () -> new DockerImageUpdater(context("http://u/api", TOKEN)));
    }
}
