// Stand-in for the group chat server: users, groups, members and roles, messages and their uploads, account deletion.
package stubs.groupchat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static stubs.content.ContentServer.parseQuery;
import static stubs.content.ContentServer.send;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Answers /v1/&lt;feed&gt; with JSON {rc, rm, ...}: rc 0 is success, 1 a refusal shown in a dialog, 2
 * a bad session. The first state comes from a JSON file (users, groups, members, messages); every
 * POST changes the state in memory and shows in later GETs. Uploaded files are kept in a folder and
 * served as /v1/files/&lt;name&gt;. Times are UTC "yyyy-MM-dd HH:mm:ss"; a scheduled message's "st"
 * is read in the request's "tz".
 */
public class GroupChatServer {

    public static class User {
        public String uid, email, password, firstName, lastName, userRole;
    }

    public static class Group {
        public String groupId, groupIdentifier, name, isDirectRepliesOn, photoApproval, groupType;
    }

    public static class Member {
        public String uid, groupId, roleLabel, status, isUpdateRole, rolePendingText;
    }

    public static class Message {
        public String messageId, groupId, userId, userName, message, messageType, important = "0";
        public String isScheduled = "0", scheduledTime = "", createdOn, location, address, mapType;
        public String latitude, longitude, question, option1, option2, option3, option4, isCommentsOn;
        public String attachment, attachmentName, attachmentType;
        public List<String> photos = new ArrayList<>();
        public List<Boolean> photoApproved = new ArrayList<>();
        public long modifiedOn;
        /** False while more photos of it are still to come (islph 0). */
        public boolean complete = true;
    }

    static class State {
        List<User> users = new ArrayList<>();
        List<Group> groups = new ArrayList<>();
        List<Member> members = new ArrayList<>();
        List<Message> messages = new ArrayList<>();
    }

    final State state;
    private final Path uploads;
    private final int port;
    private final Map<String, String> tokens = new LinkedHashMap<>();
    /** The push registrations received (token, device, uid, ...), oldest first. */
    public final List<Map<String, String>> pushRegistrations = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final Gson gson = new GsonBuilder().create();
    long clock;
    private int nextId;
    private HttpServer server;

    public GroupChatServer(Path dataFile, Path uploads, int port) throws IOException {
        state = gson.fromJson(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8), State.class);
        this.uploads = uploads;
        this.port = port;
        Files.createDirectories(uploads);
        for (Message m : state.messages) {
            m.messageId = String.valueOf(++nextId);
            m.modifiedOn = ++clock;
            m.userName = name(m.userId);
        }
        handlers.add(new GroupTabsHandler(this, dataFile));
    }

    /** Answers some requests before the feeds here: true when it sent the reply. */
    public interface Handler {
        boolean handle(HttpExchange exchange, String feed, Map<String, String> p, Map<String, Path> files) throws IOException;
    }

    public final List<Handler> handlers = new ArrayList<>();

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Messages of a group as stored, oldest first. */
    public synchronized List<Message> messages(String gid) {
        return state.messages.stream().filter(m -> m.groupId.equals(gid)).collect(Collectors.toList());
    }

    public synchronized Member member(String uid, String gid) {
        for (Member m : state.members) if (m.uid.equals(uid) && m.groupId.equals(gid)) return m;
        return null;
    }

    public synchronized User user(String uid) {
        for (User u : state.users) if (u.uid.equals(uid)) return u;
        return null;
    }

    public Path uploads() {
        return uploads;
    }

    /** Stores a new message as the user posted it (fields from the create request). */
    public synchronized Message post(String uid, String gid, Map<String, String> p, TimeZone tz) {
        Message m = new Message();
        m.messageId = String.valueOf(++nextId);
        m.groupId = gid;
        m.userId = uid;
        m.userName = name(uid);
        m.message = p.get("ms") == null ? "" : URLDecoder.decode(p.get("ms"), StandardCharsets.UTF_8);
        m.messageType = p.getOrDefault("mat", "a");
        m.important = "1".equals(p.get("imp")) ? "1" : "0";
        m.location = p.get("loca");
        m.address = p.get("addr");
        m.latitude = p.get("lat");
        m.longitude = p.get("lon");
        m.mapType = p.get("mapt");
        m.question = p.get("q");
        m.option1 = p.get("op1");
        m.option2 = p.get("op2");
        m.option3 = p.get("op3");
        m.option4 = p.get("op4");
        m.isCommentsOn = p.get("ico");
        m.createdOn = utc(new Date());
        if ("1".equals(p.get("iso")) && p.get("st") != null && !p.get("st").isEmpty()) {
            m.isScheduled = "1";
            m.scheduledTime = p.get("st");
            m.createdOn = utc(parse(p.get("st"), tz));
        }
        m.modifiedOn = ++clock;
        state.messages.add(m);
        return m;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = parseQuery(ex.getRequestURI().getRawQuery());
        Map<String, Path> files = new LinkedHashMap<>();
        if ("POST".equals(ex.getRequestMethod())) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                multipart(body, type.substring(type.indexOf("boundary=") + 9), p, files);
            } else {
                p.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
            }
        }
        for (Handler h : handlers) if (h.handle(ex, path.replaceFirst("^/v1/", ""), p, files)) return;
        if (path.startsWith("/v1/files/")) {
            Path file = uploads.resolve(path.substring(10)).normalize();
            if (file.startsWith(uploads) && Files.isRegularFile(file)) {
                send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        Object reply;
        synchronized (this) {
            reply = answer(path.replaceFirst("^/v1/", ""), p, files);
        }
        if (reply == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/json", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object answer(String feed, Map<String, String> p, Map<String, Path> files) {
        String uid = p.get("uid");
        String gid = p.get("gid");
        TimeZone tz = TimeZone.getTimeZone(p.getOrDefault("tz", "UTC"));
        switch (feed) {
            case "user/login": {
                for (User u : state.users) {
                    if (u.email.equalsIgnoreCase(p.getOrDefault("email", "").trim()) && u.password.equals(p.get("password"))) {
                        String token = UUID.randomUUID().toString().replace("-", "");
                        tokens.put(token, u.uid);
                        Map<String, Object> r = reply(0, "Welcome " + u.firstName);
                        r.put("uid", u.uid);
                        r.put("firstName", u.firstName);
                        r.put("lastName", u.lastName);
                        r.put("email", u.email);
                        r.put("userRole", u.userRole);
                        r.put("token", token);
                        return r;
                    }
                }
                return reply(1, "Email or password is not correct.");
            }
            case "user/delete": {
                if (!session(p)) return reply(2, "Your session has expired. Please sign in again.");
                state.users.removeIf(u -> u.uid.equals(uid));
                state.members.removeIf(m -> m.uid.equals(uid));
                tokens.values().removeIf(uid::equals);
                return reply(0, "Your account has been deleted.");
            }
            case "groups": {
                Map<String, Object> r = reply(0, "");
                List<Map<String, Object>> groups = new ArrayList<>();
                for (Member m : state.members) {
                    if (m.uid.equals(uid) && "active".equals(m.status)) groups.add(groupMember(m));
                }
                r.put("groups", groups);
                return r;
            }
            case "group": {
                Member m = member(uid, gid);
                if (m == null) return reply(1, "You are not in this group.");
                Map<String, Object> r = reply(0, "");
                r.put("group", groupMember(m));
                return r;
            }
            case "members/role": {
                Member m = member(uid, gid);
                if (m == null || !"1".equals(m.isUpdateRole)) return reply(1, "There is no change of status to answer.");
                if ("ua".equals(p.get("rt"))) m.roleLabel = "Leader";
                else if (!"ud".equals(p.get("rt"))) return reply(1, "Unknown answer.");
                m.isUpdateRole = "0";
                m.rolePendingText = null;
                return reply(0, "ua".equals(p.get("rt")) ? "You are now a Leader." : "You stay a Member.");
            }
            case "messages":
            case "messages/byid":
            case "messages/log": {
                Member me = member(uid, gid);
                if (me == null) return reply(1, "You are not in this group.");
                boolean leader = "Leader".equals(me.roleLabel);
                for (Message m : messages(gid)) {
                    // A scheduled message that has come due counts as changed now, so deltas bring it.
                    if ("1".equals(m.isScheduled) && m.createdOn.compareTo(utc(new Date())) <= 0) {
                        m.isScheduled = "0";
                        m.modifiedOn = ++clock;
                    }
                }
                List<Message> list = new ArrayList<>();
                for (Message m : messages(gid)) {
                    if (!m.complete || (!leader && "1".equals(m.isScheduled))) continue;
                    list.add(m);
                }
                list.sort((a, b) -> b.createdOn.compareTo(a.createdOn) != 0 ? b.createdOn.compareTo(a.createdOn)
                        : Long.compare(b.modifiedOn, a.modifiedOn));
                List<Message> out;
                if (feed.equals("messages/byid")) {
                    out = list.stream().filter(m -> m.messageId.equals(p.get("msid"))).collect(Collectors.toList());
                } else if (p.containsKey("mon")) {
                    long mon = p.get("mon").isEmpty() ? 0 : Long.parseLong(p.get("mon"));
                    out = list.stream().filter(m -> m.modifiedOn > mon || m.messageId.equals(p.get("mid")))
                            .collect(Collectors.toList());
                } else {
                    int from = Math.min(list.size(), Integer.parseInt(p.getOrDefault("pn", "0")));
                    int count = Integer.parseInt(p.getOrDefault("nords", "20"));
                    out = list.subList(from, Math.min(list.size(), from + count));
                }
                Map<String, Object> r = reply(0, "");
                List<Map<String, Object>> shown = new ArrayList<>();
                for (Message m : out) shown.add(shown(m, leader));
                r.put("messages", shown);
                r.put("latestCommentMsgId", "");
                int pendingMembers = 0, pendingPhotos = 0;
                if (leader) {
                    for (Member m : state.members) if (m.groupId.equals(gid) && "pending".equals(m.status)) pendingMembers++;
                    for (Message m : messages(gid)) for (Boolean ok : m.photoApproved) if (!ok) pendingPhotos++;
                }
                r.put("unApproveMemberCount", String.valueOf(pendingMembers));
                r.put("unApprovePhotoCount", String.valueOf(pendingPhotos));
                r.put("eventsCount", 0);
                r.put("messagesCount", 0);
                r.put("photosCount", pendingPhotos);
                r.put("membersCount", pendingMembers);
                return r;
            }
            case "messages/create":
            case "messages/photos/create":
            case "swnmessages/photos/create": {
                if (!session(p)) return reply(2, "Your session has expired. Please sign in again.");
                Member me = member(uid, gid);
                if (me == null) return reply(1, "You are not in this group.");
                Group group = group(gid);
                if (!"Leader".equals(me.roleLabel) && !"4".equals(group.isDirectRepliesOn)) {
                    return reply(1, "Only leaders can post in this group.");
                }
                Message m = null;
                String msid = p.getOrDefault("msid", "0");
                if (!msid.equals("0")) {
                    for (Message x : messages(gid)) if (x.messageId.equals(msid) && x.userId.equals(uid)) m = x;
                    if (m == null) return reply(1, "That message was not found.");
                } else if (feed.equals("messages/create")) {
                    m = post(uid, gid, p, tz);
                } else {
                    return reply(1, "Photos need their message.");
                }
                if (files.containsKey("Photo")) {
                    m.photos.add(url(files.get("Photo")));
                    m.photoApproved.add("Leader".equals(me.roleLabel) || !"1".equals(group.photoApproval));
                }
                if (files.containsKey("att")) {
                    m.attachment = url(files.get("att"));
                    m.attachmentName = files.get("att").getFileName().toString().replaceFirst("^[0-9a-f]+_____", "");
                    m.attachmentType = p.get("att-type");
                }
                m.complete = !p.containsKey("islph") || "1".equals(p.get("islph"));
                m.modifiedOn = ++clock;
                Map<String, Object> r = reply(0, "Message sent.");
                r.put("msid", m.messageId);
                r.put("messageId", m.messageId);
                return r;
            }
            case "/push/register":
                pushRegistrations.add(p);
                return reply(0, "");
            default:
                return null;
        }
    }

    boolean session(Map<String, String> p) {
        return p.get("uid") != null && p.get("uid").equals(tokens.get(p.get("token")));
    }

    private Map<String, Object> shown(Message m, boolean leader) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.putAll(gson.fromJson(gson.toJson(m), Map.class));
        r.remove("photoApproved");
        r.remove("complete");
        r.put("modifiedOn", String.valueOf(m.modifiedOn));
        List<String> photos = new ArrayList<>();
        for (int i = 0; i < m.photos.size(); i++) if (leader || m.photoApproved.get(i)) photos.add(m.photos.get(i));
        r.put("photos", photos);
        return r;
    }

    private Map<String, Object> groupMember(Member m) {
        Group g = group(m.groupId);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("groupId", g.groupId);
        r.put("groupIdentifier", g.groupIdentifier);
        r.put("name", g.name);
        r.put("isDirectRepliesOn", g.isDirectRepliesOn);
        r.put("roleLabel", m.roleLabel);
        r.put("isUpdateRole", m.isUpdateRole);
        r.put("rolePendingText", m.rolePendingText);
        r.put("groupType", g.groupType);
        r.put("membersCount", state.members.stream().filter(x -> x.groupId.equals(g.groupId) && "active".equals(x.status)).count());
        return r;
    }

    Group group(String gid) {
        for (Group g : state.groups) if (g.groupId.equals(gid)) return g;
        return null;
    }

    String name(String uid) {
        User u = user(uid);
        return u == null ? "" : u.firstName + " " + u.lastName;
    }

    String url(Path file) {
        return "http://127.0.0.1:" + port + "/v1/files/" + file.getFileName();
    }

    static Map<String, Object> reply(int rc, String rm) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("rc", rc);
        r.put("rm", rm);
        return r;
    }

    private static String utc(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    private static Date parse(String st, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(tz);
        try {
            return f.parse(st);
        } catch (ParseException e) {
            return new Date();
        }
    }

    /** Text parts go into p, file parts are saved under uploads and named in files (part name → file). */
    private void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, Path> files) throws IOException {
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : raw.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            String name = value(head, "name");
            if (name == null) continue;
            String fileName = value(head, "filename");
            if (fileName == null) {
                p.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else {
                Path file = uploads.resolve(Long.toHexString(System.nanoTime()) + "_____" + Paths.get(fileName).getFileName());
                Files.write(file, content.getBytes(StandardCharsets.ISO_8859_1));
                files.put(name, file);
                for (String line : head.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) p.put(name + "-type", line.substring(13).trim());
                }
            }
        }
    }

    private static String value(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    /** Args: data file (default stubs/server/data/groupchat/groupchat.json), port (default 8312). */
    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/server/data/groupchat/groupchat.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8312;
        new GroupChatServer(data, Files.createTempDirectory("groupchat-uploads"), port).start();
        System.out.println("Group chat server on http://127.0.0.1:" + port + "/");
    }
}
