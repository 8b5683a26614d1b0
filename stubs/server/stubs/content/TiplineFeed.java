// Stand-in for the tip line endpoints of the content feed server.
package stubs.content;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * POST /v1/tipline/report takes a report, form-urlencoded or multipart with one "photo" or "video"
 * file part whose text values are URL-encoded. A report needs comments and a category of
 * tipline/safecategory.json; it is kept as one JSON line in tipline/reports.jsonl, its file in
 * tipline/attachments/, and the answer is "success" (else 400 "error: ..."). GET
 * /v1/tipline/reports lists the kept reports as a JSON array.
 */
public class TiplineFeed implements ContentServer.Feed {
    private final Gson gson = new Gson();

    @Override
    public boolean handle(HttpExchange exchange, String path, Map<String, String> query, Path dataDir) throws IOException {
        Path reports = dataDir.resolve("tipline/reports.jsonl");
        if (path.equals("/v1/tipline/reports")) {
            List<String> lines = Files.exists(reports) ? Files.readAllLines(reports) : List.of();
            send(exchange, 200, "[" + String.join(",", lines) + "]");
            return true;
        }
        if (!path.equals("/v1/tipline/report") || !"POST".equals(exchange.getRequestMethod())) return false;
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> report = new LinkedHashMap<>();
        byte[] file = null;
        try {
            if (type.startsWith("multipart/form-data")) {
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
                for (String part : new String(body, StandardCharsets.ISO_8859_1).split(boundary)) {
                    int headEnd = part.indexOf("\r\n\r\n");
                    if (headEnd < 0) continue;
                    String head = part.substring(0, headEnd);
                    String content = part.substring(headEnd + 4, part.length() - 2);
                    String name = head.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
                    if (head.contains("filename=\"")) {
                        report.put("attachment", name);
                        report.put("filename", head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
                        file = content.getBytes(StandardCharsets.ISO_8859_1);
                    } else {
                        String value = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                        report.put(name, URLDecoder.decode(value, StandardCharsets.UTF_8));
                    }
                }
            } else {
                report.putAll(ContentServer.parseQuery(new String(body, StandardCharsets.UTF_8)));
            }
        } catch (IllegalArgumentException e) {
            send(exchange, 400, "error: badly encoded value");
            return true;
        }
        String error = check(report, dataDir);
        if (error != null) {
            send(exchange, 400, "error: " + error);
            return true;
        }
        Files.createDirectories(reports.getParent());
        int id = Files.exists(reports) ? Files.readAllLines(reports).size() + 1 : 1;
        report.put("id", String.valueOf(id));
        if (file != null) {
            Path stored = dataDir.resolve("tipline/attachments/" + id + "-" + report.get("filename"));
            Files.createDirectories(stored.getParent());
            Files.write(stored, file);
            report.put("size", String.valueOf(file.length));
        }
        Files.write(reports, (gson.toJson(report) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        send(exchange, 200, "success");
        return true;
    }

    /** Why the report is refused, or null. */
    private String check(Map<String, String> report, Path dataDir) throws IOException {
        if (report.getOrDefault("comments", "").trim().isEmpty()) return "comments missing";
        JsonObject feed = gson.fromJson(Files.readString(dataDir.resolve("tipline/safecategory.json")), JsonObject.class);
        for (var category : feed.getAsJsonArray("categories")) {
            if (category.getAsJsonObject().get("id").getAsString().equals(report.get("issuecategory"))) return null;
        }
        return "unknown category " + report.get("issuecategory");
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        ContentServer.send(exchange, status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }
}
