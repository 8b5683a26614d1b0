// Stand-in for the content server's faith feeds: the Bible outline and its chapter pages.
package stubs.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * From the data file bible.json (testaments, book groups, books, each chapter a list of verses):
 * /v1/faithbible.json is the outline the app's Bible picker reads, every chapter titled by its
 * number and linked to /v1/biblechapter?book=&lt;book&gt;&amp;chapter=&lt;n&gt;, the page of that chapter's
 * verses (404 for a book or chapter the data lacks).
 */
public class FaithFeed implements ContentServer.Feed {

    @Override
    public boolean handle(HttpExchange exchange, String path, Map<String, String> query, Path dataDir) throws IOException {
        if (!path.equals("/v1/faithbible.json") && !path.equals("/v1/biblechapter")) return false;
        JsonObject bible = JsonParser.parseString(Files.readString(dataDir.resolve("bible.json"))).getAsJsonObject();
        String link = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/v1/biblechapter?book=";
        for (JsonObject book : books(bible)) {
            String title = book.get("title").getAsString();
            JsonArray chapters = book.getAsJsonArray("chapters"), outline = new JsonArray();
            for (int n = 1; n <= chapters.size(); n++) {
                if (title.equals(query.get("book")) && String.valueOf(n).equals(query.get("chapter"))) {
                    StringBuilder page = new StringBuilder("<html><body><h1>" + title + " " + n + "</h1>");
                    int verse = 1;
                    for (JsonElement text : chapters.get(n - 1).getAsJsonArray()) {
                        page.append("<p><sup>").append(verse++).append("</sup> ").append(text.getAsString()).append("</p>");
                    }
                    page.append("</body></html>");
                    ContentServer.send(exchange, 200, "text/html", page.toString().getBytes(StandardCharsets.UTF_8));
                    return true;
                }
                JsonObject chapter = new JsonObject();
                chapter.addProperty("title", String.valueOf(n));
                chapter.addProperty("link", link + URLEncoder.encode(title, StandardCharsets.UTF_8) + "&chapter=" + n);
                outline.add(chapter);
            }
            book.add("chapters", outline);
        }
        if (path.equals("/v1/biblechapter")) {
            ContentServer.send(exchange, 404, "text/plain", "no such chapter".getBytes(StandardCharsets.UTF_8));
        } else {
            ContentServer.send(exchange, 200, "application/json", bible.toString().getBytes(StandardCharsets.UTF_8));
        }
        return true;
    }

    private static List<JsonObject> books(JsonObject bible) {
        List<JsonObject> books = new ArrayList<>();
        for (JsonElement testament : bible.getAsJsonArray("testaments")) {
            for (JsonElement group : testament.getAsJsonObject().getAsJsonArray("bookGroups")) {
                for (JsonElement book : group.getAsJsonObject().getAsJsonArray("books")) {
                    books.add(book.getAsJsonObject());
                }
            }
        }
        return books;
    }
}
