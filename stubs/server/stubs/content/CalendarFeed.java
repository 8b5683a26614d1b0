// Stand-in for the content server's calendar feeds: a module's events (by time range, category, text and page) and its categories.
package stubs.content;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * GET /v1/calendar.xml: the events of module mid from data file calendar/&lt;mid&gt;.xml, those starting
 * between from and to (UTC times "yyyy-MM-dd'T'HH:mm:ss'Z'", each optional), of the categories in
 * category (ids joined by ","), holding q in title, description or location, ordered by start, and
 * of page page when pagesize is given; with all the module's categories. An event's day in the
 * data file counts days from today, and its start and end are local times of this server.
 * GET /v1/calendarcategories.xml: the module's categories of the schools in schools (ids joined by
 * ","; 0 or none = all schools). A module without a data file has no events and no categories.
 */
public class CalendarFeed implements ContentServer.Feed {
    private static final DateTimeFormatter UTC =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    @Override
    public boolean handle(HttpExchange exchange, String path, Map<String, String> query, Path dataDir) throws IOException {
        boolean events = path.equals("/v1/calendar.xml");
        if (!events && !path.equals("/v1/calendarcategories.xml")) return false;
        String mid = query.getOrDefault("mid", "");
        if (!mid.matches("\\d+")) {
            ContentServer.send(exchange, 400, "text/plain", "mid missing".getBytes(StandardCharsets.UTF_8));
            return true;
        }
        Path file = dataDir.resolve("calendar").resolve(mid + ".xml");
        Element root = null;
        if (Files.isRegularFile(file)) {
            try {
                root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        List<String> schools = list(query.get("schools"));
        out.append(events ? "<calendar mid=\"" + mid + "\" showtime=\"" + (root == null || !"false".equals(root.getAttribute("showtime"))) + "\">\n"
                : "<categories mid=\"" + mid + "\">\n");
        for (Element category : elements(root, "category")) {
            if (events || schools == null || schools.contains("0") || schools.contains(category.getAttribute("schoolid"))) {
                out.append("  <category id=\"").append(esc(category.getAttribute("id"))).append("\" name=\"")
                        .append(esc(category.getAttribute("name"))).append("\" schoolid=\"")
                        .append(esc(category.getAttribute("schoolid"))).append("\"/>\n");
            }
        }
        if (events) appendEvents(out, elements(root, "event"), query);
        out.append(events ? "</calendar>\n" : "</categories>\n");
        ContentServer.send(exchange, 200, "text/xml", out.toString().getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private static void appendEvents(StringBuilder out, List<Element> all, Map<String, String> query) {
        Instant from = query.containsKey("from") ? Instant.parse(query.get("from")) : Instant.MIN;
        Instant to = query.containsKey("to") ? Instant.parse(query.get("to")) : Instant.MAX;
        List<String> categories = list(query.get("category"));
        String q = query.getOrDefault("q", "").toLowerCase();
        List<Element> events = new ArrayList<>();
        for (Element event : all) {
            Instant start = time(event, "start");
            String text = (event.getAttribute("title") + " " + event.getTextContent() + " " + event.getAttribute("location")).toLowerCase();
            if (!start.isBefore(from) && !start.isAfter(to) && text.contains(q)
                    && (categories == null || categories.contains(event.getAttribute("category")))) {
                events.add(event);
            }
        }
        events.sort(Comparator.comparing(event -> time(event, "start")));
        int size = Integer.parseInt(query.getOrDefault("pagesize", "0"));
        if (size > 0) {
            int first = Math.min(events.size(), (Integer.parseInt(query.getOrDefault("page", "1")) - 1) * size);
            events = events.subList(first, Math.min(events.size(), first + size));
        }
        for (Element event : events) {
            boolean allDay = "true".equals(event.getAttribute("allday"));
            out.append("  <event guid=\"").append(esc(event.getAttribute("guid")))
                    .append("\" category=\"").append(esc(event.getAttribute("category")))
                    .append("\" title=\"").append(esc(event.getAttribute("title")))
                    .append("\" start=\"").append(UTC.format(time(event, "start")));
            if (!allDay && event.hasAttribute("end")) out.append("\" end=\"").append(UTC.format(time(event, "end")));
            out.append("\" allday=\"").append(allDay)
                    .append("\" location=\"").append(esc(event.getAttribute("location")))
                    .append("\" link=\"").append(esc(event.getAttribute("link")))
                    .append("\" timeoverride=\"").append(esc(event.getAttribute("timeoverride")))
                    .append("\">").append(esc(event.getTextContent().trim())).append("</event>\n");
        }
    }

    /** The event's start or end: its day from today at that local time (midnight when it has none). */
    private static Instant time(Element event, String which) {
        LocalDate day = LocalDate.now().plusDays(Integer.parseInt(event.getAttribute("day")));
        String at = event.getAttribute(which);
        return day.atTime(at.isEmpty() ? LocalTime.MIDNIGHT : LocalTime.parse(at)).atZone(ZoneId.systemDefault()).toInstant();
    }

    private static List<Element> elements(Element root, String name) {
        List<Element> list = new ArrayList<>();
        if (root == null) return list;
        NodeList nodes = root.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
        return list;
    }

    private static List<String> list(String ids) {
        return ids == null || ids.isEmpty() ? null : Arrays.asList(ids.split(","));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
