/*
 * Runs UpdaterExample against a local HttpServer whose answers the tests set per path in routes.
 * Each context points the metadata origin and the Docker updater URL at that server, puts all
 * folders under a temp directory, and records exit calls instead of ending the JVM.
 * DebPackageUpdater's system commands are replaced by a fixed answer table, so install can run
 * without dpkg.
 */
package com.syrodor.updater.example;

import com.sun.net.httpserver.HttpServer;
import com.syrodor.updater.deb.DebPackageUpdater;
import com.syrodor.updater.spi.DockerControl;
import com.syrodor.updater.spi.UpdateContext;
import com.syrodor.updater.spi.UpdateProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs each job through the example host against an HTTP server on 127.0.0.1 that serves the
 * manifest, the package and the Docker updater's answers.
 */
class UpdaterExampleTest {
    /**
     * Maps a request path to a pair of HTTP status and body, where the body is either bytes or any
     * object sent as its UTF-8 text.
     */
    private final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    /**
     * The exit codes that handlers pass to the context's exit callback.
     */
    private final List<Integer> exits = new ArrayList<>();
    private HttpServer server;
    private String origin;
    @TempDir
    File dir;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system choose a free port, so origin is built after start from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Routes are looked up by path only; an unknown path answers 404 with an empty body.
            Object[] route = routes.getOrDefault(exchange.getRequestURI().getPath(), new Object[]{404, ""});
            byte[] body = route[1] instanceof byte[] bytes ? bytes : route[1].toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((int) route[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private UpdateContext context() {
        // The same origin serves as the metadata origin and the Docker updater URL, with a
        // 32-character token the Docker updater accepts.
        UpdateContext.Builder builder = UpdaterExample.configure(new UpdateContext.Builder(), Map.of(
                "SYRODOR_METADATA_ORIGIN", origin, "SYRODOR_MANIFEST_FILENAME", "manifest.json",
                "SYRODOR_UPDATER_URL", origin, "SYRODOR_UPDATER_TOKEN", "t".repeat(32)));
        builder.root = new File(dir, "app");
        builder.updateTemp = new File(dir, "update");
        // The request folder is the temp directory itself, so a deb request marker lands at
        // dir/release.request.
        builder.debRequests = dir;
        builder.debState = new File(dir, "state");
        builder.debWork = new File(dir, "work");
        // Exit codes are collected here instead of ending the test JVM.
        builder.exit = exits::add;
        return builder.build();
    }

    /**
     * Serves a manifest at /release/manifest.json with the package's size and digest, and one
     * source "dl" pointing to /pkg/app.zip. packageFile therefore maps the download to
     * update/app.zip.
     */
    private void release(String version, byte[] packageBytes, String sha256) {
        routes.put("/release/manifest.json", new Object[]{200, "{\"version\":\"" + version + "\",\"channel\":\"release\","
                + "\"artifactVersion\":\"1.2.0\",\"buildId\":\"b7\",\"zipFileSize\":" + packageBytes.length
                + ",\"zipSha256\":\"" + sha256 + "\",\"packageSources\":{\"dl\":\"" + origin + "/pkg/app.zip\"}}"});
        routes.put("/pkg/app.zip", new Object[]{200, packageBytes});
    }

    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * A fake command runner: for a command, it returns the answer of the first word that is a key
     * in the table, or an empty string. Because "--print-architecture" answers amd64, a package
     * reported as arm64 does not match.
     */
    private static DebPackageUpdater.Commands dpkg(String architecture) {
        Map<String, String> answers = Map.of("-u", "0", "Package", "syrodor", "Version", "1.2.0+b7",
                "Architecture", architecture, "--print-architecture", "amd64", "--showformat=${Version}", "1.2.0+b7",
                "--showformat=${Status}", "install ok installed", "--property=MainPID", "42");
        return command -> List.of(command).stream().filter(answers::containsKey).map(answers::get).findFirst().orElse("");
    }

    @Test
    void serviceLoaderFindsEveryProviderWithItsTexts() throws Exception {
        // The message keys each provider type must offer; only each provider's first bundle is
        // checked.
        Map<String, List<String>> keys = Map.of("DEB", List.of("upgrade.deb.status.queued", "upgrade.deb.status.validating",
                        "upgrade.deb.status.installing", "upgrade.deb.status.completed", "upgrade.status.downloading",
                        "upgrade.status.restarting", "upgrade.error.generic", "upgrade.tips.systemService"),
                "DOCKER", List.of("upgrade.tips.docker"),
                "ZIP", List.of("upgrade.zip.status.extracting", "upgrade.zip.status.done",
                        "upgrade.zip.error.filePermissions", "upgrade.status.restarting", "upgrade.error.generic"));
        List<String> found = new ArrayList<>();
        for (UpdateProvider provider : ServiceLoader.load(UpdateProvider.class)) {
            found.add(provider.type().name());
            Properties texts = new Properties();
            try (InputStream in = provider.getClass().getResourceAsStream(provider.messageBundles().get(0) + ".properties")) {
                texts.load(in);
            }
            assertTrue(texts.stringPropertyNames().containsAll(keys.get(provider.type().name())), provider.type().name());
        }
        // Exactly the DEB, DOCKER and ZIP providers must be found, each once or more.
        assertEquals(keys.keySet(), Set.copyOf(found));
    }

    @Test
    void debUpgradeSeesTheRootInstallThroughToCompletion() throws Exception {
        byte[] deb = "deb bytes".getBytes(StandardCharsets.UTF_8);
        release("1.2.0", deb, sha256(deb));
        UpdateContext context = context();
        // The upgrade runs on another thread because it waits for the queued install; the loop
        // polls until its request marker appears.
        CompletableFuture<Integer> upgrade = CompletableFuture.supplyAsync(() -> {
            try {
                return UpdaterExample.run(context, "deb", "upgrade", "release");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        while (!new File(dir, "release.request").exists()) {
            Thread.sleep(50);
        }
        // The install runs with the fake commands on amd64 and returns 0. The upgrade then ends
        // with 0 and a complete stage in the run's status file.
        assertEquals(0, new DebPackageUpdater(context, dpkg("amd64")).install("release", false));
        assertEquals(0, upgrade.get());
        assertTrue(Files.readString(new File(dir, "update/status.json").toPath()).contains("\"stage\":\"complete\""));
    }

    @Test
    void debInstallRefusesAPackageOfAnotherArchitecture() throws Exception {
        byte[] deb = "deb bytes".getBytes(StandardCharsets.UTF_8);
        release("1.2.0", deb, sha256(deb));
        UpdateContext context = context();
        // The fake dpkg reports arm64 against the amd64 host, so install returns 1 and the saved
        // status ends at stage error.
        assertEquals(1, new DebPackageUpdater(context, dpkg("arm64")).install("release", false));
        assertEquals("error", new DebPackageUpdater(context).status().stage);
    }

    @Test
    void dockerCallsMapTheServiceAnswers() throws Exception {
        UpdateContext context = context();
        // The capabilities name the test origin with a trailing slash, which matches the
        // configured origin.
        routes.put("/v1/capabilities", new Object[]{200, "{\"protocolVersion\":1,\"ready\":true,\"metadataBaseUrl\":\""
                + origin + "/\",\"manifestFilename\":\"manifest.json\"}"});
        // A 202 answer counts as success, so submit exits with 0.
        routes.put("/v1/upgrades", new Object[]{202, "{\"requestId\":\"r1\",\"status\":\"queued\"}"});
        // A 401 answer with no error code becomes updater_unauthorized.
        routes.put("/v1/settings", new Object[]{401, "{}"});
        // The service's own error code and HTTP status are carried into the exception.
        routes.put("/v1/upgrades/gone", new Object[]{404, "{\"code\":\"metadata_not_found\"}"});
        // A body that is not JSON becomes updater_invalid_response.
        routes.put("/v1/upgrades/odd", new Object[]{200, "<html>"});
        assertEquals(0, UpdaterExample.run(context, "docker", "submit", "r1", "release", "1.2.0"));
        assertEquals("updater_unauthorized", assertThrows(DockerControl.RequestException.class,
                () -> UpdaterExample.run(context, "docker", "settings", "release")).code);
        DockerControl.RequestException notFound = assertThrows(DockerControl.RequestException.class,
                () -> UpdaterExample.run(context, "docker", "status", "gone"));
        assertEquals(404, notFound.status);
        assertEquals("metadata_not_found", notFound.code);
        assertEquals("updater_invalid_response", assertThrows(DockerControl.RequestException.class,
                () -> UpdaterExample.run(context, "docker", "status", "odd")).code);
        // A metadata base URL other than the configured origin gives
        // updater_configuration_mismatch.
        routes.put("/v1/capabilities", new Object[]{200, "{\"protocolVersion\":1,\"ready\":true,"
                + "\"metadataBaseUrl\":\"http://elsewhere\",\"manifestFilename\":\"manifest.json\"}"});
        assertEquals("updater_configuration_mismatch", assertThrows(DockerControl.RequestException.class,
                () -> UpdaterExample.run(context, "docker", "capabilities")).code);
    }

    @Test
    void zipUpgradeUnpacksACheckedPackageAndRefusesAnotherDigest() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("lib/app.txt"));
            out.write("new".getBytes(StandardCharsets.UTF_8));
        }
        // The manifest's digest differs from the package's, so run returns 1 at the package check
        // and exit is never called.
        release("1.2.0", zip.toByteArray(), "0".repeat(64));
        assertEquals(1, UpdaterExample.run(context(), "zip", "upgrade", "release"));
        assertTrue(exits.isEmpty());
        // With the right digest, the entry is unpacked under app, and the handler calls exit once
        // with 0.
        release("1.2.0", zip.toByteArray(), sha256(zip.toByteArray()));
        assertEquals(0, UpdaterExample.run(context(), "zip", "upgrade", "release"));
        assertEquals("new", Files.readString(new File(dir, "app/lib/app.txt").toPath()));
        assertEquals(List.of(0), exits);
    }

    @Test
    void manualHandlersGiveTheirTips() throws Exception {
        // A release with an empty package is enough, because manual handlers neither download nor
        // check a package.
        release("1.3.0-SNAPSHOT", new byte[0], "");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // stdout is captured because run prints the handler's message there; the finally block
        // puts it back.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            assertEquals(0, UpdaterExample.run(context(), "deb", "manual", "release"));
            assertEquals(0, UpdaterExample.run(context(), "docker", "manual", "release"));
        } finally {
            System.setOut(out);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("/etc/init.d/syrodor upgrade-preview"), text);
        assertTrue(text.contains("runs in Docker"), text);
    }
}
