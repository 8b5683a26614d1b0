// Stand-in computed feeds of the content server for bulletins and the directory (categories, search, sign-in check).
package stubs.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * /v1/bulletins: the items of bulletins.json of module "mid" (and of "feedid", of the "schools"
 * when given) as {"item":{"newsItems":[...],"categories":[...]}}.
 * /v1/directory: the contacts of directory.xml when "mid" is its module, of category "tag" and
 * matching "q" (name, title, department, tags, grade, children) when given, as
 * &lt;directory&gt;&lt;contact .../&gt;...; a protected directory answers 401 unless "username" and
 * "password" (query, or "user" and "password" of a POST form) name one of its users.
 * /v1/directory/categories: the directory's tags as &lt;categories&gt;&lt;category tagname=".."/&gt;....
 */
public class BulletinsDirectoryFeed implements ContentServer.Feed {

    @Override
    public boolean handle(HttpExchange exchange, String path, Map<String, String> query, Path dataDir) throws IOException {
        if (path.equals("/v1/bulletins")) {
            bulletins(exchange, query, dataDir);
        } else if (path.equals("/v1/directory") || path.equals("/v1/directory/categories")) {
            query.putAll(ContentServer.parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            try {
                directory(exchange, query, dataDir.resolve("directory.xml"), path.endsWith("categories"));
            } catch (Exception e) {
                throw new IOException(e);
            }
        } else {
            return false;
        }
        return true;
    }

    private static void bulletins(HttpExchange exchange, Map<String, String> query, Path dataDir) throws IOException {
        JsonArray items = JsonParser.parseString(Files.readString(dataDir.resolve("bulletins.json")))
                .getAsJsonObject().getAsJsonArray("items");
        List<String> schools = query.containsKey("schools") ? Arrays.asList(query.get("schools").split(",")) : null;
        JsonArray newsItems = new JsonArray();
        Set<String> categories = new LinkedHashSet<>();
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            if (!item.get("mid").getAsString().equals(query.get("mid"))) continue;
            if (query.containsKey("feedid") && !item.get("feedid").getAsString().equals(query.get("feedid"))) continue;
            if (schools != null && (!item.has("school") || !schools.contains(item.get("school").getAsString()))) continue;
            newsItems.add(item);
            categories.add(item.get("category").getAsString());
        }
        JsonObject inner = new JsonObject();
        inner.add("newsItems", newsItems);
        JsonArray cats = new JsonArray();
        categories.forEach(cats::add);
        inner.add("categories", cats);
        JsonObject body = new JsonObject();
        body.add("item", inner);
        ContentServer.send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void directory(HttpExchange exchange, Map<String, String> query, Path file, boolean categories) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement();
        boolean ours = !query.containsKey("mid") || root.getAttribute("mid").equals(query.get("mid"));
        if (ours && !categories && "true".equals(root.getAttribute("protected")) && !signedIn(root, query)) {
            ContentServer.send(exchange, 401, "text/plain", "sign-in required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder out = new StringBuilder(categories ? "<categories>"
                : "<directory internationalFormatting=\"" + root.getAttribute("internationalFormatting") + "\">");
        Set<String> tags = new LinkedHashSet<>();
        NodeList contacts = root.getElementsByTagName("contact");
        for (int i = 0; ours && i < contacts.getLength(); i++) {
            Element c = (Element) contacts.item(i);
            List<String> contactTags = Arrays.asList(c.getAttribute("tags").toLowerCase(Locale.US).split(","));
            if (categories) {
                tags.addAll(Arrays.asList(c.getAttribute("tags").split(",")));
                continue;
            }
            if (query.containsKey("tag") && !contactTags.contains(query.get("tag").toLowerCase(Locale.US))) continue;
            if (query.containsKey("q") && !matches(c, query.get("q").toLowerCase(Locale.US))) continue;
            out.append("<contact");
            NamedNodeMap attributes = c.getAttributes();
            for (int a = 0; a < attributes.getLength(); a++) {
                out.append(' ').append(attributes.item(a).getNodeName()).append("=\"")
                        .append(escape(attributes.item(a).getNodeValue())).append('"');
            }
            out.append("/>");
        }
        for (String tag : tags) out.append("<category tagname=\"").append(escape(tag)).append("\"/>");
        out.append(categories ? "</categories>" : "</directory>");
        ContentServer.send(exchange, 200, "text/xml", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean signedIn(Element root, Map<String, String> query) {
        String name = query.containsKey("username") ? query.get("username") : query.get("user");
        NodeList users = root.getElementsByTagName("user");
        for (int i = 0; i < users.getLength(); i++) {
            Element user = (Element) users.item(i);
            if (user.getAttribute("name").equals(name) && user.getAttribute("password").equals(query.get("password"))) return true;
        }
        return false;
    }

    private static boolean matches(Element contact, String q) {
        for (String field : new String[]{"fullName", "jobTitle", "department", "tags", "grade", "children"}) {
            if (contact.getAttribute(field).toLowerCase(Locale.US).contains(q)) return true;
        }
        return false;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
