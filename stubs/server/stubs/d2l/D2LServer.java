// Stand-in for a Desire2Learn (Valence) LMS: the ID-key login and the signed API calls the app makes.
package stubs.d2l;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static stubs.content.ContentServer.parseQuery;
import static stubs.content.ContentServer.send;

/**
 * Serves from a data dir: app.json (AppId, AppKey, KeyLifetimeSeconds), users.json (login, class
 * list fields and Profile), courses.json (Members id to role, Grades per user id, Forums with
 * Topics), posts.json and images/&lt;ProfileIdentifier&gt;.png.
 * <p>
 * Login: /d2l/auth/api/token?x_a=app&amp;x_b=sig(AppKey, x_target)&amp;x_target=...: GET shows the form,
 * POST userName/password redirects to x_target?x_a=userId&amp;x_b=userKey; the keys are kept in
 * sessions.json.
 * <p>
 * API calls carry x_a (app id), x_b (user id), x_c and x_d (signatures with the app and the user key
 * over "METHOD&amp;lower-case path&amp;x_t") and x_t (unix seconds). A bad app, user or signature is 403
 * "Invalid token"; x_t more than 5 minutes off is 403 "Timestamp out of range\r\n&lt;now&gt;"; a user key
 * older than KeyLifetimeSeconds is 401 "Expired token"; a call outside the user's courses, or for
 * another user's grades by a non-instructor, is 403 "Not authorized". Posted posts are added to
 * posts.json.
 */
public class D2LServer {
    private static final int CASE = Pattern.CASE_INSENSITIVE;
    private static final Pattern ENROLLMENTS = Pattern.compile("/d2l/api/lp/[^/]+/enrollments/myenrollments/?", CASE);
    private static final Pattern USER_IMAGE = Pattern.compile("/d2l/api/lp/[^/]+/profile/user/([^/]+)/image", CASE);
    private static final Pattern PROFILE_IMAGE = Pattern.compile("/d2l/api/lp/[^/]+/profile/([^/]+)/image", CASE);
    private static final Pattern PROFILE = Pattern.compile("/d2l/api/lp/[^/]+/profile/([^/]+)/?", CASE);
    private static final Pattern COURSE = Pattern.compile("/d2l/api/le/[^/]+/(\\d+)/(.*)", CASE);
    private static final Pattern GRADES = Pattern.compile("grades/values/([^/]+)/?", CASE);
    private static final Pattern DISCUSSIONS = Pattern.compile("discussions/forums/?(?:(\\d+)/topics/?(?:(\\d+)/posts/?)?)?", CASE);

    private final Path dataDir;
    private final int port;
    private final Gson gson = new GsonBuilder().serializeNulls().setPrettyPrinting().create();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public D2LServer(Path dataDir, int port) {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        this.port = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        JsonObject app = read("app.json").getAsJsonObject();
        if (path.equalsIgnoreCase("/d2l/auth/api/token")) {
            login(ex, query, app);
            return;
        }
        // The signed call: app, time, user and both signatures.
        long now = System.currentTimeMillis() / 1000;
        String time = query.getOrDefault("x_t", "");
        JsonObject sessions = exists("sessions.json") ? read("sessions.json").getAsJsonObject() : new JsonObject();
        JsonObject session = sessions.getAsJsonObject(query.getOrDefault("x_b", ""));
        String base = ex.getRequestMethod() + "&" + path.toLowerCase(Locale.US) + "&" + time;
        if (!string(app, "AppId").equals(query.get("x_a")) || !time.matches("\\d+")) {
            text(ex, 403, "Invalid token");
        } else if (Math.abs(now - Long.parseLong(time)) > 300) {
            text(ex, 403, "Timestamp out of range\r\n" + now);
        } else if (session == null || !sign(string(app, "AppKey"), base).equals(query.get("x_c"))
                || !sign(string(session, "UserKey"), base).equals(query.get("x_d"))) {
            text(ex, 403, "Invalid token");
        } else if (now - session.get("Issued").getAsLong() > app.get("KeyLifetimeSeconds").getAsLong()) {
            text(ex, 401, "Expired token");
        } else {
            api(ex, path, string(session, "Identifier"));
        }
    }

    private void login(HttpExchange ex, Map<String, String> query, JsonObject app) throws IOException {
        String target = query.getOrDefault("x_target", "");
        if (!string(app, "AppId").equals(query.get("x_a")) || !sign(string(app, "AppKey"), target).equals(query.get("x_b"))) {
            text(ex, 403, "Invalid token");
            return;
        }
        String error = "";
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            for (JsonElement u : read("users.json").getAsJsonArray()) {
                JsonObject user = u.getAsJsonObject();
                if (string(user, "UserName").equals(form.get("userName")) && string(user, "Password").equals(form.get("password"))) {
                    JsonObject sessions = exists("sessions.json") ? read("sessions.json").getAsJsonObject() : new JsonObject();
                    JsonObject session = new JsonObject();
                    String userId = token(12);
                    session.addProperty("UserKey", token(24));
                    session.addProperty("Identifier", string(user, "Identifier"));
                    session.addProperty("Issued", System.currentTimeMillis() / 1000);
                    sessions.add(userId, session);
                    write("sessions.json", sessions);
                    ex.getResponseHeaders().set("Location", target + (target.contains("?") ? "&" : "?") + "x_a="
                            + URLEncoder.encode(userId, "UTF-8") + "&x_b=" + URLEncoder.encode(string(session, "UserKey"), "UTF-8"));
                    send(ex, 302, "text/plain", new byte[0]);
                    return;
                }
            }
            error = "<p>Invalid user name or password.</p>";
        }
        send(ex, 200, "text/html", ("<html><body>" + error + "<form method=\"post\" action=\"" + ex.getRequestURI()
                + "\"><input name=\"userName\"><input name=\"password\" type=\"password\"><input type=\"submit\" value=\"Log In\">"
                + "</form></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void api(HttpExchange ex, String path, String me) throws IOException {
        Matcher m;
        if ((m = ENROLLMENTS.matcher(path)).matches()) {
            JsonArray items = new JsonArray();
            for (JsonElement c : read("courses.json").getAsJsonArray()) {
                JsonObject course = c.getAsJsonObject();
                if (course.getAsJsonObject("Members").has(me)) {
                    JsonObject orgUnit = new JsonObject();
                    orgUnit.add("Id", course.get("Id"));
                    orgUnit.add("Name", course.get("Name"));
                    orgUnit.add("Code", course.get("Code"));
                    JsonObject item = new JsonObject();
                    item.add("OrgUnit", orgUnit);
                    items.add(item);
                }
            }
            // Real Valence myenrollments answers with a paged set holding PagingInfo (a bookmark
            // and HasMoreItems) next to Items, and its OrgUnit also carries Type, HomeUrl and
            // ImageUrl. This stub sends only Items, with Id, Name and Code, and returns every
            // enrollment in one response.
            JsonObject answer = new JsonObject();
            answer.add("Items", items);
            json(ex, 200, answer);
        } else if ((m = USER_IMAGE.matcher(path)).matches() || (m = PROFILE_IMAGE.matcher(path)).matches()) {
            JsonObject user = user(m.pattern() == USER_IMAGE ? "Identifier" : "ProfileIdentifier", m.group(1));
            Path image = user == null ? null : dataDir.resolve("images").resolve(string(user, "ProfileIdentifier") + ".png").normalize();
            if (image == null || !image.startsWith(dataDir) || !Files.isRegularFile(image)) {
                text(ex, 404, "Not found");
            } else {
                send(ex, 200, "image/png", Files.readAllBytes(image));
            }
        } else if ((m = PROFILE.matcher(path)).matches()) {
            JsonObject user = user("ProfileIdentifier", m.group(1));
            if (user == null) {
                text(ex, 404, "Not found");
            } else {
                json(ex, 200, user.get("Profile"));
            }
        } else if ((m = COURSE.matcher(path)).matches()) {
            course(ex, Integer.parseInt(m.group(1)), m.group(2), me);
        } else {
            text(ex, 404, "Not found");
        }
    }

    private void course(HttpExchange ex, int orgId, String rest, String me) throws IOException {
        JsonObject course = null;
        for (JsonElement c : read("courses.json").getAsJsonArray()) {
            if (c.getAsJsonObject().get("Id").getAsInt() == orgId) course = c.getAsJsonObject();
        }
        Matcher m;
        if (course == null) {
            text(ex, 404, "Not found");
        } else if (!course.getAsJsonObject("Members").has(me)) {
            text(ex, 403, "Not authorized");
        } else if (rest.matches("(?i)classlist/?")) {
            JsonArray members = new JsonArray();
            for (String id : course.getAsJsonObject("Members").keySet()) {
                JsonObject member = user("Identifier", id).deepCopy();
                member.remove("Password");
                member.remove("Profile");
                members.add(member);
            }
            json(ex, 200, members);
        } else if ((m = GRADES.matcher(rest)).matches()) {
            String of = m.group(1).equalsIgnoreCase("myGradeValues") ? me : m.group(1);
            if (!of.equals(me) && !string(course.getAsJsonObject("Members"), me).equals("Instructor")) {
                text(ex, 403, "Not authorized");
            } else {
                JsonElement grades = course.getAsJsonObject("Grades").get(of);
                json(ex, 200, grades == null ? new JsonArray() : grades);
            }
        } else if ((m = DISCUSSIONS.matcher(rest)).matches()) {
            discussions(ex, orgId, course, m.group(1), m.group(2), me);
        } else {
            text(ex, 404, "Not found");
        }
    }

    private void discussions(HttpExchange ex, int orgId, JsonObject course, String forumId, String topicId, String me) throws IOException {
        JsonArray answer = new JsonArray();
        JsonObject topic = null;
        for (JsonElement f : course.getAsJsonArray("Forums")) {
            JsonObject forum = f.getAsJsonObject();
            if (forumId == null) {
                JsonObject item = forum.deepCopy();
                item.remove("Topics");
                answer.add(item);
            } else if (forum.get("ForumId").getAsString().equals(forumId)) {
                for (JsonElement t : forum.getAsJsonArray("Topics")) {
                    JsonObject item = t.getAsJsonObject().deepCopy();
                    item.addProperty("ForumId", Integer.parseInt(forumId));
                    answer.add(item);
                    if (item.get("TopicId").getAsString().equals(topicId)) topic = item;
                }
            }
        }
        if (topicId == null) {
            json(ex, forumId != null && answer.size() == 0 ? 404 : 200, answer);
            return;
        }
        if (topic == null) {
            text(ex, 404, "Not found");
            return;
        }
        JsonArray posts = read("posts.json").getAsJsonArray();
        if (ex.getRequestMethod().equals("POST")) {
            addPost(ex, posts, orgId, Integer.parseInt(forumId), Integer.parseInt(topicId), me);
            return;
        }
        JsonArray topicPosts = new JsonArray();
        for (JsonElement p : posts) {
            JsonObject post = p.getAsJsonObject();
            if (post.get("OrgUnitId").getAsInt() == orgId && post.get("TopicId").getAsString().equals(topicId)) topicPosts.add(post);
        }
        json(ex, 200, topicPosts);
    }

    /** Body: {"ParentPostId": null|id, "Subject": "...", "Message": {"Content": "...", "Type": "HTML"|"Text"}, "IsAnonymous": false}. */
    private void addPost(HttpExchange ex, JsonArray posts, int orgId, int forumId, int topicId, String me) throws IOException {
        JsonObject body;
        try {
            body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            text(ex, 400, "Invalid JSON");
            return;
        }
        JsonObject message = body.getAsJsonObject("Message");
        String content = message == null ? "" : string(message, "Content");
        JsonElement parent = body.has("ParentPostId") ? body.get("ParentPostId") : JsonNull.INSTANCE;
        int lastId = 0;
        boolean parentFound = parent.isJsonNull();
        for (JsonElement p : posts) {
            JsonObject post = p.getAsJsonObject();
            lastId = Math.max(lastId, post.get("PostId").getAsInt());
            parentFound |= !parent.isJsonNull() && post.get("PostId").getAsInt() == parent.getAsInt() && post.get("TopicId").getAsInt() == topicId;
        }
        if (string(body, "Subject").isEmpty() || content.isEmpty() || !parentFound) {
            text(ex, 400, "Subject, Message.Content and an existing ParentPostId are needed");
            return;
        }
        boolean html = "HTML".equalsIgnoreCase(string(message, "Type"));
        JsonObject text = new JsonObject();
        text.addProperty("Text", html ? content.replaceAll("<[^>]*>", "") : content);
        text.addProperty("Html", html ? content : content.replace("&", "&amp;").replace("<", "&lt;"));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject post = new JsonObject();
        post.addProperty("OrgUnitId", orgId);
        post.addProperty("ForumId", forumId);
        post.addProperty("TopicId", topicId);
        post.addProperty("PostId", lastId + 1);
        post.add("ParentPostId", parent);
        post.addProperty("PostingUserId", Integer.parseInt(me));
        post.addProperty("Subject", string(body, "Subject"));
        post.add("Message", text);
        post.addProperty("DatePosted", iso.format(new Date()));
        posts.add(post);
        write("posts.json", posts);
        json(ex, 200, post);
    }

    private JsonObject user(String field, String value) throws IOException {
        for (JsonElement u : read("users.json").getAsJsonArray()) {
            if (string(u.getAsJsonObject(), field).equals(value)) return u.getAsJsonObject();
        }
        return null;
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** The ID-key signature: HMAC-SHA256, URL-safe base64 without padding. */
    static String sign(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private boolean exists(String name) {
        return Files.isRegularFile(dataDir.resolve(name));
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8));
    }

    private void write(String name, JsonElement value) throws IOException {
        Files.write(dataDir.resolve(name), gson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Args: data dir (default stubs/server/data/d2l), port (default 8313). */
    public static void main(String[] args) throws IOException {
        Path dataDir = Paths.get(args.length > 0 ? args[0] : "stubs/server/data/d2l");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8313;
        new D2LServer(dataDir, port).start();
        System.out.println("Desire2Learn server on http://127.0.0.1:" + port + "/ serving " + dataDir);
    }
}
