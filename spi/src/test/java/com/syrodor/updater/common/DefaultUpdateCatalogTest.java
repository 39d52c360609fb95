/*
 * Pins two DefaultUpdateCatalog rules. metadataUri accepts only a bare http or https origin, a
 * plain file name and a known channel. selectPackageSource falls back to the first listed source
 * only when asked.
 */
package com.syrodor.updater.common;

import com.google.gson.Gson;
import com.syrodor.common.vo.Version;
import org.junit.jupiter.api.Test;

import java.net.URI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DefaultUpdateCatalogTest {
    private final DefaultUpdateCatalog catalog = new DefaultUpdateCatalog();

    @Test
    void metadataUriTakesOnlyABareOriginAFileNameAndAKnownChannel() {
        assertEquals(URI.create("https://h:8443/preview/m.json"), catalog.metadataUri("https://h:8443", "m.json", "preview"));
        // A trailing slash on the origin is dropped, so both spellings give the same URI.
        assertEquals(catalog.metadataUri("http://h", "m.json", "release"), catalog.metadataUri("http://h/", "m.json", "release"));
        // Each origin fails for one reason: empty, not http(s), a path, user info, a query or a
        // fragment. The origin is the assertion message.
        for (String origin : new String[]{"", "ftp://h", "http://h/x", "http://u@h", "http://h?q", "http://h#f"}) {
            assertThrows(IllegalArgumentException.class, () -> catalog.metadataUri(origin, "m.json", "release"), origin);
        }
        // An empty name, a name with a slash and the channel beta all throw.
        assertThrows(IllegalArgumentException.class, () -> catalog.metadataUri("http://h", "", "release"));
        assertThrows(IllegalArgumentException.class, () -> catalog.metadataUri("http://h", "a/m.json", "release"));
        assertThrows(IllegalArgumentException.class, () -> catalog.metadataUri("http://h", "m.json", "beta"));
    }

    @Test
    void selectPackageSourceFallsBackToTheFirstOnlyWhenAsked() {
        Version version = new Gson().fromJson("{\"packageSources\":{\"mirror\":\"http://m/a.zip\",\"dl\":\"http://d/a.zip\"}}",
                Version.class);
        assertEquals("http://d/a.zip", catalog.selectPackageSource(version, false, "dl"));
        // cdn is not listed, so fallback returns the first entry, mirror; without fallback the
        // call throws IllegalStateException.
        assertEquals("http://m/a.zip", catalog.selectPackageSource(version, true, "cdn"));
        assertThrows(IllegalStateException.class, () -> catalog.selectPackageSource(version, false, "cdn"));
    }
}
