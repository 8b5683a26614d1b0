// Stand-in for the content server's course folder, campus map, Admissions sub-module and counselor feeds.
package stubs.content;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Computed from the data files courses.xml, map.xml, submodules.xml and counselors.xml:
 * <ul>
 * <li>/v1/courses.xml?mid=M[&amp;smid=S][&amp;iservguid=G]: the folder with id G, else the top folder of
 * module M (and sub-module S); a partial folder's subfolders go out without their contents.</li>
 * <li>/v1/map.xml?mid=M: the campuses of module M (none for an unknown module).</li>
 * <li>/v1/submodules.xml?mid=M: the sub-modules of module M (404 for an unknown module).</li>
 * <li>/v1/counselors.xml?smid=S: the counselors of sub-module S, all when S is absent.</li>
 * </ul>
 */
public class CourseMapAdmissionsFeed implements ContentServer.Feed {

    @Override
    public boolean handle(HttpExchange exchange, String path, Map<String, String> query, Path dataDir) throws IOException {
        String feed = path.startsWith("/v1/") ? path.substring(4) : "";
        if (!feed.equals("courses.xml") && !feed.equals("map.xml") && !feed.equals("submodules.xml")
                && !feed.equals("counselors.xml")) return false;
        Document data = read(dataDir.resolve(feed));
        Document out = newDocument();
        String mid = query.getOrDefault("mid", "");
        String smid = query.get("smid");
        Element found = null;
        if (feed.equals("courses.xml")) {
            String guid = query.get("iservguid");
            for (Element folder : elements(data, "folder")) {
                boolean top = folder.getParentNode() == data.getDocumentElement();
                if (guid != null ? guid.equals(folder.getAttribute("id"))
                        : top && mid.equals(folder.getAttribute("mid"))
                        && (smid == null || smid.equals(folder.getAttribute("smid")))) {
                    found = (Element) out.importNode(folder, true);
                    break;
                }
            }
            if (found != null && "true".equals(found.getAttribute("partial"))) {
                for (Element sub : elements(found, "folder")) {
                    if (sub.getParentNode() == found) {
                        while (sub.hasChildNodes()) sub.removeChild(sub.getFirstChild());
                    }
                }
            }
        } else if (feed.equals("counselors.xml")) {
            found = out.createElement("counselors");
            for (Element c : elements(data, "counselor")) {
                if (smid == null || smid.equals(c.getAttribute("smid"))) found.appendChild(out.importNode(c, true));
            }
        } else {
            for (Element module : elements(data, "module")) {
                if (mid.equals(module.getAttribute("mid"))) found = (Element) out.importNode(module, true);
            }
            if (found == null && feed.equals("map.xml")) found = out.createElement("module");
        }
        if (found == null) {
            ContentServer.send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
        } else {
            out.appendChild(found);
            ContentServer.send(exchange, 200, "text/xml", write(out));
        }
        return true;
    }

    private static Iterable<Element> elements(Node root, String tag) {
        NodeList list = root instanceof Document ? ((Document) root).getElementsByTagName(tag)
                : ((Element) root).getElementsByTagName(tag);
        java.util.List<Element> result = new java.util.ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) result.add((Element) list.item(i));
        return result;
    }

    private static Document newDocument() throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Document read(Path file) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Files.newInputStream(file));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static byte[] write(Document doc) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(bytes));
            return bytes.toByteArray();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
