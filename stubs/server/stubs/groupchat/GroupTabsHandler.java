// Stand-in for the group chat server's events, members, photos and files feeds (asked by GroupChatServer first).
package stubs.groupchat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import stubs.content.ContentServer;

import static stubs.groupchat.GroupChatServer.reply;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Events (the data file's "events": day offsets from today, UTC, optionally repeated), their iCal
 * feed, imports from other iCal feeds and a PDF report; the members of a group and a leader's
 * actions on them (a membership is named "group:user"); the photos and files of a group's
 * messages, photo uploads, deletes and approvals, and message deletes. Changes are kept in
 * memory and show in later GETs.
 */
public class GroupTabsHandler implements GroupChatServer.Handler {
    /** At most this many events in one reply of the events feed, as the client pages them. */
    static final int PAGE = 48;

    public static class Event {
        public String eventId, groupId, userId, title, location, description, icalUid;
        public long start, end, modified;
    }

    static class Seed {
        String groupId, userId, title, location, description, time = "09:00";
        int day, hours = 1, repeat = 1, everyDays = 7;
    }

    private final GroupChatServer server;
    private final List<Event> events = new ArrayList<>();
    private final Map<String, Integer> icalFetches = new HashMap<>();
    private final Gson gson = new Gson();
    private long eventClock, memberClock = 1;
    private int nextEvent;

    GroupTabsHandler(GroupChatServer server, Path dataFile) throws IOException {
        this.server = server;
        JsonObject data = gson.fromJson(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8), JsonObject.class);
        if (!data.has("events")) return;
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        for (Seed s : gson.fromJson(data.get("events"), Seed[].class)) {
            for (int k = 0; k < s.repeat; k++) {
                Calendar c = (Calendar) today.clone();
                c.add(Calendar.DAY_OF_MONTH, s.day + k * s.everyDays);
                String[] hm = s.time.split(":");
                c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
                c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                add(s.groupId, s.userId, s.title, s.location, s.description, c.getTimeInMillis(), c.getTimeInMillis() + s.hours * 3600_000L);
            }
        }
    }

    /** The group's events, earliest first. */
    public synchronized List<Event> events(String gid) {
        List<Event> list = new ArrayList<>();
        for (Event e : events) if (e.groupId.equals(gid)) list.add(e);
        list.sort((a, b) -> Long.compare(a.start, b.start));
        return list;
    }

    /** How often the group's iCal feed was fetched. */
    public synchronized int icalFetches(String gid) {
        return icalFetches.getOrDefault(gid, 0);
    }

    public synchronized Event add(String gid, String uid, String title, String location, String description, long start, long end) {
        Event e = new Event();
        e.eventId = "e" + (++nextEvent);
        e.groupId = gid;
        e.userId = uid;
        e.title = title;
        e.location = location;
        e.description = description;
        e.start = start;
        e.end = end;
        e.modified = ++eventClock;
        events.add(e);
        return e;
    }

    @Override
    public boolean handle(HttpExchange ex, String feed, Map<String, String> p, Map<String, Path> files) throws IOException {
        for (String h : new String[]{"i", "v", "a", "gid", "tz"}) {
            if (!p.containsKey(h) && ex.getRequestHeaders().getFirst(h) != null) p.put(h, ex.getRequestHeaders().getFirst(h));
        }
        Object reply;
        synchronized (server) {
            synchronized (this) {
                switch (feed) {
                    case "events/ical":
                        ContentServer.send(ex, 200, "text/calendar", ical(p.get("gid")).getBytes(StandardCharsets.UTF_8));
                        return true;
                    case "events/report":
                        ContentServer.send(ex, 200, "application/pdf", report(p.get("gid"), zone(p)));
                        return true;
                    case "members/role":
                        // Only a leader's action on another's membership; the user's own answer is the server's.
                        if (p.get("gid") == null || !p.get("gid").contains(":")) return false;
                        reply = role(p.get("uid"), p.get("gid"), p.get("rt"));
                        break;
                    default:
                        reply = answer(feed, p, files);
                }
            }
        }
        if (reply == null) return false;
        ContentServer.send(ex, 200, "application/json", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private Object answer(String feed, Map<String, String> p, Map<String, Path> files) {
        String uid = p.get("uid"), gid = p.get("gid");
        TimeZone tz = zone(p);
        boolean changes = feed.equals("events/create") || feed.equals("photos/create") || feed.equals("messages/delete");
        if (!feed.matches("events|events/create|events/ical/save|members|photos|photos/create|photos/update|messages/delete|files")) return null;
        if (changes && !server.session(p)) return reply(2, "Your session has expired. Please sign in again.");
        GroupChatServer.Member me = server.member(uid, gid);
        if (me == null || !"active".equals(me.status)) return reply(1, "You are not in this group.");
        boolean leader = "Leader".equals(me.roleLabel);
        switch (feed) {
            case "events": {
                List<Event> all = events(gid), out = new ArrayList<>();
                long now = System.currentTimeMillis();
                if (p.containsKey("rmets")) {
                    long before = Long.parseLong(p.get("rmets")) * 1000;
                    for (Event e : all) if (e.start < before) out.add(e);
                    out = out.subList(Math.max(0, out.size() - PAGE), out.size());
                } else if (!"0".equals(p.getOrDefault("ts", "0"))) {
                    long ts = Long.parseLong(p.get("ts"));
                    for (Event e : all) if (e.modified > ts) out.add(e);
                } else {
                    // The upcoming events, after as many of the latest past ones as fit in a page.
                    int upcoming = 0;
                    for (Event e : all) if (e.start >= now) upcoming++;
                    int from = Math.max(0, all.size() - Math.max(PAGE, upcoming));
                    out = all.subList(from, all.size());
                }
                List<Map<String, Object>> shown = new ArrayList<>();
                for (Event e : out) shown.add(shown(e, tz));
                Map<String, Object> r = counts(reply(0, ""), gid, leader);
                r.put("server_timestamp", eventClock);
                r.put("events", shown);
                return r;
            }
            case "events/create": {
                if (!leader) return reply(1, "Only leaders can add events.");
                Date start = parse(p.get("st"), tz), end = parse(p.get("et"), tz);
                if (start == null || p.getOrDefault("title", "").isEmpty()) return reply(1, "Please enter a title and a start time.");
                long to = end == null || end.before(start) ? start.getTime() + 3600_000L : end.getTime();
                Event e = add(gid, uid, p.get("title"), p.get("location"), p.get("description"), start.getTime(), to);
                Map<String, Object> r = reply(0, "Event added.");
                r.put("eventId", e.eventId);
                return r;
            }
            case "events/ical/save": {
                if (!leader) return reply(1, "Only leaders can add a calendar.");
                String ics;
                try (InputStream in = new URL(p.getOrDefault("icalurl", "")).openStream()) {
                    ics = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\r\n ", "");
                } catch (IOException e) {
                    return reply(1, "That calendar could not be read.");
                }
                int added = 0;
                for (String block : ics.split("BEGIN:VEVENT")) {
                    if (!block.contains("END:VEVENT")) continue;
                    Date start = icalDate(field(block, "DTSTART")), end = icalDate(field(block, "DTEND"));
                    if (start == null) continue;
                    String icalUid = field(block, "UID");
                    events.removeIf(x -> x.groupId.equals(gid) && icalUid != null && icalUid.equals(x.icalUid));
                    Event e = add(gid, uid, field(block, "SUMMARY"), field(block, "LOCATION"), field(block, "DESCRIPTION"),
                            start.getTime(), end == null ? start.getTime() + 3600_000L : end.getTime());
                    e.icalUid = icalUid;
                    added++;
                }
                return added == 0 ? reply(1, "That calendar has no events.") : reply(0, added + " events added.");
            }
            case "members": {
                Map<String, Object> r = counts(reply(0, ""), gid, leader);
                r.put("server_timestamp", memberClock);
                List<Map<String, Object>> list = new ArrayList<>();
                if (Long.parseLong(p.getOrDefault("ts", "0")) < memberClock) {
                    for (GroupChatServer.Member m : server.state.members) {
                        if (!m.groupId.equals(gid) || !"active".equals(m.status) && !leader) continue;
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("memberId", m.groupId + ":" + m.uid);
                        row.put("userId", m.uid);
                        row.put("name", server.name(m.uid));
                        row.put("roleLabel", m.roleLabel);
                        row.put("status", m.status);
                        list.add(row);
                    }
                }
                r.put("members", list);
                return r;
            }
            case "photos": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (GroupChatServer.Message m : server.messages(gid)) {
                    for (int i = 0; i < m.photos.size(); i++) {
                        boolean approved = m.photoApproved.get(i);
                        if (!approved && !leader && !m.userId.equals(uid)) continue;
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("photoId", photoId(m.photos.get(i)));
                        row.put("messageId", m.messageId);
                        row.put("groupId", gid);
                        row.put("userId", m.userId);
                        row.put("image", m.photos.get(i));
                        row.put("image2x", m.photos.get(i));
                        row.put("isApproved", approved ? 1 : 0);
                        list.add(0, row);
                    }
                }
                Map<String, Object> r = reply(0, "");
                r.put("photos", list);
                return r;
            }
            case "photos/create": {
                if (!files.containsKey("Photo")) return reply(1, "No photo was sent.");
                Map<String, String> fields = new HashMap<>();
                fields.put("mat", "photo");
                GroupChatServer.Message m = server.post(uid, gid, fields, tz);
                boolean approved = leader || !"1".equals(server.group(gid).photoApproval);
                m.photos.add(server.url(files.get("Photo")));
                m.photoApproved.add(approved);
                Map<String, Object> r = reply(0, approved ? "Photo added." : "Photo sent for approval.");
                r.put("messageId", m.messageId);
                r.put("isPhotoApproved", approved ? 1 : 0);
                return r;
            }
            case "photos/update": {
                for (GroupChatServer.Message m : server.messages(gid)) {
                    for (int i = 0; i < m.photos.size(); i++) {
                        if (!photoId(m.photos.get(i)).equals(p.get("pid"))) continue;
                        if ("approve".equals(p.get("action"))) {
                            if (!leader) return reply(1, "Only leaders can approve photos.");
                            m.photoApproved.set(i, true);
                        } else if ("delete".equals(p.get("action"))) {
                            if (!leader && !m.userId.equals(uid)) return reply(1, "You can only delete your own photos.");
                            m.photos.remove(i);
                            m.photoApproved.remove(i);
                        } else {
                            return reply(1, "Unknown action.");
                        }
                        m.modifiedOn = ++server.clock;
                        return reply(0, "delete".equals(p.get("action")) ? "Photo deleted." : "Photo approved.");
                    }
                }
                return reply(1, "That photo was not found.");
            }
            case "messages/delete": {
                for (GroupChatServer.Message m : server.messages(gid)) {
                    if (!m.messageId.equals(p.get("id"))) continue;
                    if (!leader && !m.userId.equals(uid)) return reply(1, "You can only delete your own messages.");
                    server.state.messages.remove(m);
                    return reply(0, "Message deleted.");
                }
                return reply(1, "That message was not found.");
            }
            default: { // files
                List<Map<String, Object>> list = new ArrayList<>();
                for (GroupChatServer.Message m : server.messages(gid)) {
                    if (m.attachment == null) continue;
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("attachment", m.attachment);
                    row.put("attachmentThumb", m.attachment.matches("(?i).*\\.(jpe?g|png|gif)$") ? m.attachment : "");
                    row.put("messageId", m.messageId);
                    row.put("userId", m.userId);
                    list.add(0, row);
                }
                Map<String, Object> r = reply(0, "");
                r.put("attachments", list);
                return r;
            }
        }
    }

    /** A leader's action on the membership "group:user": Leader (asks the member), Member, remove, approve, reject. */
    private Object role(String uid, String membership, String rt) {
        String gid = membership.substring(0, membership.indexOf(':'));
        GroupChatServer.Member me = server.member(uid, gid), target = server.member(membership.substring(gid.length() + 1), gid);
        if (me == null || !"Leader".equals(me.roleLabel)) return reply(1, "Only leaders can change members.");
        if (target == null) return reply(1, "That member was not found.");
        String name = server.name(target.uid);
        memberClock++;
        switch (rt == null ? "" : rt) {
            case "Leader":
                target.isUpdateRole = "1";
                target.rolePendingText = server.name(uid) + " has changed your status to Leader.";
                return reply(0, name + " is asked to become a Leader.");
            case "Member":
                target.roleLabel = "Member";
                target.isUpdateRole = "0";
                target.rolePendingText = null;
                return reply(0, name + " is now a Member.");
            case "approve":
                target.status = "active";
                return reply(0, name + " has joined the group.");
            case "remove":
            case "reject":
                server.state.members.remove(target);
                return reply(0, name + " was removed from the group.");
            default:
                memberClock--;
                return reply(1, "Unknown change.");
        }
    }

    private Map<String, Object> counts(Map<String, Object> r, String gid, boolean leader) {
        int upcoming = 0, pendingMembers = 0, pendingPhotos = 0;
        for (Event e : events(gid)) if (e.start >= System.currentTimeMillis()) upcoming++;
        if (leader) {
            for (GroupChatServer.Member m : server.state.members) if (m.groupId.equals(gid) && "pending".equals(m.status)) pendingMembers++;
            for (GroupChatServer.Message m : server.messages(gid)) for (Boolean ok : m.photoApproved) if (!ok) pendingPhotos++;
        }
        r.put("eventsCount", upcoming);
        r.put("messagesCount", 0);
        r.put("photosCount", pendingPhotos);
        r.put("membersCount", pendingMembers);
        return r;
    }

    private Map<String, Object> shown(Event e, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(tz);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("eventId", e.eventId);
        r.put("groupId", e.groupId);
        r.put("title", e.title);
        r.put("location", e.location);
        r.put("description", e.description);
        r.put("userName", server.name(e.userId));
        r.put("startTime", f.format(new Date(e.start)));
        r.put("endTime", f.format(new Date(e.end)));
        r.put("displayEventTime", f.format(new Date(e.start)));
        r.put("timestamp", e.start / 1000);
        return r;
    }

    private String ical(String gid) {
        icalFetches.merge(gid, 1, Integer::sum);
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Mirivex//Group chat//EN\r\n");
        GroupChatServer.Group g = server.group(gid);
        if (g != null) sb.append("X-WR-CALNAME:").append(escape(g.name)).append("\r\n");
        for (Event e : events(gid)) {
            sb.append("BEGIN:VEVENT\r\nUID:").append(e.eventId).append('@').append(gid).append("\r\nDTSTAMP:").append(f.format(new Date()))
                    .append("\r\nDTSTART:").append(f.format(new Date(e.start))).append("\r\nDTEND:").append(f.format(new Date(e.end)))
                    .append("\r\nSUMMARY:").append(escape(e.title)).append("\r\nLOCATION:").append(escape(e.location))
                    .append("\r\nDESCRIPTION:").append(escape(e.description)).append("\r\nEND:VEVENT\r\n");
        }
        return sb.append("END:VCALENDAR\r\n").toString();
    }

    /** A PDF listing the group's events, 50 lines a page. */
    private byte[] report(String gid, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat("EEE yyyy-MM-dd HH:mm");
        f.setTimeZone(tz);
        GroupChatServer.Group g = server.group(gid);
        List<String> lines = new ArrayList<>();
        lines.add("Events of " + (g == null ? gid : g.name));
        for (Event e : events(gid)) lines.add(f.format(new Date(e.start)) + "  " + e.title + (e.location == null || e.location.isEmpty() ? "" : " (" + e.location + ")"));
        int pages = (lines.size() + 49) / 50;
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) kids.append(4 + 2 * i).append(" 0 R ");
        objects.add("<</Type/Catalog/Pages 2 0 R>>");
        objects.add("<</Type/Pages/Kids[" + kids + "]/Count " + pages + ">>");
        objects.add("<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>");
        for (int i = 0; i < pages; i++) {
            StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 50 760 Td\n");
            for (String line : lines.subList(i * 50, Math.min(lines.size(), i * 50 + 50))) {
                text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
            }
            text.append("ET");
            objects.add("<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]/Resources<</Font<</F1 3 0 R>>>>/Contents " + (5 + 2 * i) + " 0 R>>");
            objects.add("<</Length " + text.toString().getBytes(StandardCharsets.ISO_8859_1).length + ">>\nstream\n" + text + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int o : offsets) tail.append(String.format("%010d 00000 n \n", o));
        tail.append("trailer\n<</Size ").append(objects.size() + 1).append("/Root 1 0 R>>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, tail.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }

    private static String photoId(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private static TimeZone zone(Map<String, String> p) {
        return TimeZone.getTimeZone(p.getOrDefault("tz", "UTC"));
    }

    private static Date parse(String time, TimeZone tz) {
        if (time == null || time.isEmpty()) return null;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(tz);
        try {
            return f.parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    /** An iCal DTSTART/DTEND value: UTC ("Z"), floating (read as UTC) or a date. */
    private static Date icalDate(String value) {
        if (value == null) return null;
        String v = value.replace("Z", "");
        SimpleDateFormat f = new SimpleDateFormat(v.length() > 8 ? "yyyyMMdd'T'HHmmss" : "yyyyMMdd");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(v);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The value of the VEVENT's property (parameters such as ";TZID=..." dropped), or null. */
    private static String field(String block, String name) {
        for (String line : block.split("\r?\n")) {
            if (line.startsWith(name + ":") || line.startsWith(name + ";")) {
                return line.substring(line.indexOf(':') + 1).replace("\\n", "\n").replace("\\,", ",").replace("\\;", ";");
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\n", "\\n");
    }
}
