/*
 * Reads the environment into an UpdateContext, picks the provider whose type matches the first
 * argument through ServiceLoader, and runs the job named by the second argument. Docker control
 * jobs print the service's answer as JSON. For Debian packages, the request and status jobs go to
 * any SystemPackageUpdater, and the install job needs DebPackageUpdater itself. The upgrade and
 * manual jobs read the channel's manifest, load the provider's message texts, and then run one
 * UpdateVersionHandler whose result sets the exit code. main turns every failure into exit code 1
 * and prints it.
 */
package com.syrodor.updater.example;

import com.google.gson.Gson;
import com.syrodor.common.UpdaterTypeEnum;
import com.syrodor.common.updater.UpdateVersionHandler;
import com.syrodor.common.updater.docker.DockerUpdaterProtocol;
import com.syrodor.common.vo.Version;
import com.syrodor.updater.common.DefaultUpdateCatalog;
import com.syrodor.updater.deb.DebPackageUpdater;
import com.syrodor.updater.spi.ApplicationUpdater;
import com.syrodor.updater.spi.DebUpgradeStatus;
import com.syrodor.updater.spi.DockerConnection;
import com.syrodor.updater.spi.DockerControl;
import com.syrodor.updater.spi.SystemPackageUpdater;
import com.syrodor.updater.spi.UpdateContext;
import com.syrodor.updater.spi.UpdateHttp;
import com.syrodor.updater.spi.UpdateProvider;
import com.syrodor.updater.spi.UpdateRequest;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

/**
 * Does the host application's part: builds the update context, loads the providers and runs one
 * job from the command line.
 */
public final class UpdaterExample {
    private static final Gson GSON = new Gson();
    private static final String USAGE = "usage: deb request|status|install|upgrade|manual ..., "
            + "docker capabilities|settings|save|submit|status|upgrade|manual ..., zip upgrade|manual <channel>";

    private UpdaterExample() {
    }

    public static void main(String[] args) {
        // Starts at 1, so any exception thrown before run returns still exits with 1.
        int code = 1;
        try {
            code = run(configure(new UpdateContext.Builder(), System.getenv()).build(), args);
        } catch (DockerControl.RequestException e) {
            System.err.println("request failed: status " + e.status + ", code " + e.code);
        } catch (Exception e) {
            System.err.println(e);
        }
        System.exit(code);
    }

    /**
     * Sets what the application hands in; everything else keeps the builder's defaults.
     */
    static UpdateContext.Builder configure(UpdateContext.Builder builder, Map<String, String> env) {
        // Missing variables become empty strings, and DefaultUpdateCatalog.metadataUri later
        // rejects them, so a run with neither variable fails when it reaches the manifest.
        builder.metadataOrigin = env.getOrDefault("SYRODOR_METADATA_ORIGIN", "");
        builder.manifestFilename = env.getOrDefault("SYRODOR_MANIFEST_FILENAME", "");
        // One client serves both methods below and follows redirects in the NORMAL mode.
        HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
        builder.http = new UpdateHttp() {
            public int download(URI uri, File file) throws Exception {
                // The body is written to the file whatever the status is; the caller must judge
                // the download by the returned code.
                return client.send(HttpRequest.newBuilder(uri).build(),
                        HttpResponse.BodyHandlers.ofFile(file.toPath())).statusCode();
            }

            public HttpResponse<String> send(HttpRequest request) throws Exception {
                return client.send(request, HttpResponse.BodyHandlers.ofString());
            }
        };
        // A Docker connection is made only when the updater URL is set, and the token may still be
        // null here. It takes the same metadata origin and manifest name as the catalog.
        if (env.get("SYRODOR_UPDATER_URL") != null) {
            builder.docker = new DockerConnection(env.get("SYRODOR_UPDATER_URL"), env.get("SYRODOR_UPDATER_TOKEN"),
                    builder.metadataOrigin, builder.manifestFilename);
        }
        // These callbacks run when ArchiveUpdateVersionHandler finishes unpacking, before it
        // exits.
        builder.stop = () -> System.out.println("stop: the application stops its services here");
        builder.releaseJdbcDrivers = () -> System.out.println("releaseJdbcDrivers: the application releases its JDBC drivers here");
        return builder;
    }

    static int run(UpdateContext context, String... args) throws Exception {
        // Every job needs at least a provider type and a job name; otherwise the usage text is
        // printed and the exit code is 2.
        if (args.length < 2) {
            System.err.println(USAGE);
            return 2;
        }
        // The type is matched without regard to case, so "deb" selects the DEB provider; if
        // several match, the first one loaded wins.
        UpdateProvider provider = ServiceLoader.load(UpdateProvider.class).stream().map(ServiceLoader.Provider::get)
                .filter(candidate -> candidate.type().name().equalsIgnoreCase(args[0])).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No provider for " + args[0]));
        ApplicationUpdater updater = provider.create(context);
        String job = args[1];
        // Docker control jobs read their further arguments by position, so each job needs its
        // arguments present. For example, submit needs a request id, a channel and a version.
        if (updater instanceof DockerControl docker && !"upgrade".equals(job) && !"manual".equals(job)) {
            System.out.println(GSON.toJson(switch (job) {
                case "capabilities" -> docker.capabilities();
                case "settings" -> docker.settings(args[2]);
                case "save" -> docker.saveSettings(args[2], args[3]);
                case "submit" -> docker.submit(upgradeRequest(args[2], args[3], args[4]));
                case "status" -> docker.status(args[2]);
                default -> throw new IllegalArgumentException(USAGE);
            }));
            return 0;
        }
        // request and status apply to any SystemPackageUpdater; install below needs the concrete
        // DebPackageUpdater.
        if (updater instanceof SystemPackageUpdater deb && "request".equals(job)) {
            deb.request(args[2]);
            System.out.println("deb upgrade queued for " + args[2]);
            return 0;
        }
        if (updater instanceof SystemPackageUpdater deb && "status".equals(job)) {
            DebUpgradeStatus status = deb.status();
            System.out.println(status == null ? "no deb upgrade status yet" : GSON.toJson(status));
            return 0;
        }
        if (updater instanceof DebPackageUpdater deb && "install".equals(job)) {
            // An optional fourth argument "--json" is passed to install as its JSON flag; the
            // value install returns becomes the exit code.
            return deb.install(args[2], args.length > 3 && "--json".equals(args[3]));
        }
        // Any other job is refused here, including Docker control jobs asked of a provider that is
        // not DockerControl.
        if (!"upgrade".equals(job) && !"manual".equals(job)) {
            throw new IllegalArgumentException(USAGE);
        }
        // The third argument is the channel. readVersion fetches and parses the channel's manifest
        // before any handler exists.
        Version version = new DefaultUpdateCatalog().readVersion(context, args[2]);
        Properties texts = new Properties();
        // Bundles are loaded in the provider's order into one Properties object, so a later
        // bundle's key replaces an earlier one's. A key found in no bundle is shown as the key
        // itself.
        for (String bundle : provider.messageBundles()) {
            try (InputStream in = provider.getClass().getResourceAsStream(bundle + ".properties")) {
                texts.load(in);
            }
        }
        // The run's progress is written to status.json in updateTemp, which
        // ArchiveUpdateVersionHandler writes through PackageFiles.publish.
        UpdateRequest request = new UpdateRequest(updater, version, key -> texts.getProperty(key, key),
                new File(context.updateTemp, "status.json"));
        UpdateVersionHandler handler;
        if ("manual".equals(job)) {
            handler = provider.manualHandler(context, request);
        } else {
            // Docker upgrades skip the download and the package check; other types download first.
            if (provider.type() != UpdaterTypeEnum.DOCKER) {
                File file = provider.download(context, request);
                // A null file skips the check. A package whose size, digest or architecture does
                // not match the manifest stops the run with 1 before any handler runs.
                if (file != null && provider.invalidPackage(file, version.getZipFileSize(), version.getZipSha256(),
                        context.fileArch)) {
                    System.out.println("upgrade refused: the package does not match the release metadata");
                    return 1;
                }
            }
            // When online upgrade is not supported, an upgrade job falls back to the manual
            // handler.
            handler = provider.onlineUpgradeSupported(context) ? provider.handler(context, request)
                    : provider.manualHandler(context, request);
        }
        handler.doHandle();
        System.out.println(handler.getMessage());
        // The exit code is 0 only when the handler reports it finished.
        return handler.isFinish() ? 0 : 1;
    }

    /**
     * Copies the three positional arguments into the protocol's request body.
     */
    private static DockerUpdaterProtocol.UpgradeRequest upgradeRequest(String requestId, String channel,
                                                                       String version) {
        DockerUpdaterProtocol.UpgradeRequest request = new DockerUpdaterProtocol.UpgradeRequest();
        request.requestId = requestId;
        request.channel = channel;
        request.version = version;
        return request;
    }
}
