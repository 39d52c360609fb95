// Stand-in for the external Docker updater service, which pulls images and recreates the
// application's container through the Docker engine. It speaks the service's HTTP protocol on
// 127.0.0.1, keeps settings and jobs in memory, and pulls nothing.
// Start: java -cp example/target/updater-example.jar stubs/DockerUpdaterService.java \
//            <port> <token> <metadataBaseUrl> <manifestFilename>
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syrodor.common.updater.docker.DockerUpdaterProtocol;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DockerUpdaterService {
    private static final Gson GSON = new Gson();

    public static void main(String[] args) throws IOException {
        Map<String, DockerUpdaterProtocol.Settings> settings = new ConcurrentHashMap<>();
        Map<String, DockerUpdaterProtocol.Job> jobs = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/v1/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!("Bearer " + args[1]).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, error("unauthorized"));
            } else if ("GET".equals(method) && path.equals("/v1/capabilities")) {
                DockerUpdaterProtocol.Capabilities capabilities = new DockerUpdaterProtocol.Capabilities();
                capabilities.protocolVersion = 1;
                capabilities.ready = true;
                capabilities.metadataBaseUrl = args[2];
                capabilities.manifestFilename = args[3];
                reply(exchange, 200, capabilities);
            } else if ("PUT".equals(method) && path.equals("/v1/settings")) {
                DockerUpdaterProtocol.Settings saved = GSON.fromJson(body, DockerUpdaterProtocol.Settings.class);
                settings.put(saved.channel, saved);
                reply(exchange, 200, saved);
            } else if ("GET".equals(method) && (path.equals("/v1/settings") || path.equals("/v1/settings/preview"))) {
                DockerUpdaterProtocol.SettingsResponse response = new DockerUpdaterProtocol.SettingsResponse();
                response.channel = path.endsWith("/preview") ? "preview" : "release";
                DockerUpdaterProtocol.Settings saved = settings.get(response.channel);
                response.repository = saved == null ? null : saved.repository;
                reply(exchange, 200, response);
            } else if ("POST".equals(method) && path.equals("/v1/upgrades")) {
                DockerUpdaterProtocol.UpgradeRequest request = GSON.fromJson(body, DockerUpdaterProtocol.UpgradeRequest.class);
                DockerUpdaterProtocol.Job job = new DockerUpdaterProtocol.Job();
                job.requestId = request.requestId;
                job.channel = request.channel;
                job.version = request.version;
                // The status is fixed text that no later request changes, so polling never shows
                // the job moving on or finishing.
                job.status = "accepted (stand-in: no image is pulled)";
                jobs.put(job.requestId, job);
                reply(exchange, 202, job);
            } else if ("GET".equals(method) && path.startsWith("/v1/upgrades/") && jobs.containsKey(path.substring(13))) {
                reply(exchange, 200, jobs.get(path.substring(13)));
            } else {
                reply(exchange, 404, error("not_found"));
            }
        });
        server.start();
        System.out.println("Docker updater stand-in listening on http://127.0.0.1:" + args[0]);
    }

    private static DockerUpdaterProtocol.ErrorResponse error(String code) {
        DockerUpdaterProtocol.ErrorResponse error = new DockerUpdaterProtocol.ErrorResponse();
        error.code = code;
        return error;
    }

    private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
