// Stand-in for the content feed server: theme, images, config and share feeds, push-token registration.
package stubs.content;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves GET /v1/&lt;file&gt; (theme.json, images.json, images/&lt;name&gt;, config.xml, share.xml, ...) from
 * the data dir, looking first in &lt;i&gt;/&lt;platform&gt;/, &lt;i&gt;/, &lt;platform&gt;/ and then the data dir itself
 * (i = instance and platform from the query). /v1/pushregister stores the query's parameters
 * (token, device, ...) in memory and as one JSON line in pushregistrations.jsonl;
 * /v1/pushregistrations lists them as a JSON array. Anything else is 404.
 */
public class ContentServer {
    private final Path dataDir;
    private final int port;
    private final List<Map<String, String>> registrations = new ArrayList<>();
    private final Gson gson = new Gson();
    private HttpServer server;

    /** A computed feed: answers the request and returns true, or returns false to pass it on. */
    public interface Feed {
        boolean handle(HttpExchange exchange, String path, Map<String, String> query, Path dataDir) throws IOException;
    }

    /** The computed feeds, asked in turn before the data files; each module area adds its own. */
    private final List<Feed> feeds = new ArrayList<>();

    public ContentServer(Path dataDir, int port) {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        this.port = port;
        feeds.add(new TiplineFeed());
        feeds.add(new CalendarFeed());
        feeds.add(new CourseMapAdmissionsFeed());
        feeds.add(new BulletinsDirectoryFeed());
        feeds.add(new FaithFeed());
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        for (Feed feed : feeds) {
            if (feed.handle(exchange, path, query, dataDir)) return;
        }
        if (path.equals("/v1/pushregister")) {
            if (!query.containsKey("token")) {
                send(exchange, 400, "text/plain", "token missing".getBytes(StandardCharsets.UTF_8));
                return;
            }
            registrations.add(query);
            Files.write(dataDir.resolve("pushregistrations.jsonl"),
                    (gson.toJson(query) + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            send(exchange, 200, "text/xml", ("<TYPE>SUCCESS</TYPE><REGISTRATIONID>" + query.get("token")
                    + "</REGISTRATIONID>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/v1/pushregistrations")) {
            send(exchange, 200, "application/json", gson.toJson(registrations).getBytes(StandardCharsets.UTF_8));
        } else {
            Path file = path.startsWith("/v1/") ? find(query, path.substring(4)) : null;
            if (file == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, contentType(file), Files.readAllBytes(file));
            }
        }
    }

    private Path find(Map<String, String> query, String name) {
        String instance = query.get("i");
        String platform = query.get("platform");
        List<Path> dirs = new ArrayList<>();
        if (instance != null) {
            if (platform != null) dirs.add(dataDir.resolve(instance).resolve(platform));
            dirs.add(dataDir.resolve(instance));
        }
        if (platform != null) dirs.add(dataDir.resolve(platform));
        dirs.add(dataDir);
        for (Path dir : dirs) {
            Path file = dir.resolve(name).normalize();
            if (file.startsWith(dataDir) && Files.isRegularFile(file)) return file;
        }
        return null;
    }

    public static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString();
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".xml")) return "text/xml";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    /** Writes the whole reply; an empty body is sent with no body at all. */
    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Args: data dir (default stubs/server/data/content), port (default 8311). */
    public static void main(String[] args) throws IOException {
        Path dataDir = Paths.get(args.length > 0 ? args[0] : "stubs/server/data/content");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8311;
        new ContentServer(dataDir, port).start();
        System.out.println("Content server on http://127.0.0.1:" + port + "/ serving " + dataDir);
    }
}
