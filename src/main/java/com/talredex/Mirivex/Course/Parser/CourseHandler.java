/*
 * SAX handler that builds a Folder tree from the course feed. A stack of open folders tracks
 * nesting. A folder element is attached to the folder on top, or becomes the result when none is
 * open, and is then pushed; its end tag pops it. A course element is added to the folder on top.
 * startDocument resets both the result and the stack, and the result can also be set or read as
 * cached model data.
 */
package com.talredex.Mirivex.Course.Parser;

import android.os.Parcelable;

import com.talredex.Mirivex.Common.Parser.BaseParser;
import com.talredex.Mirivex.Course.Model.Course;
import com.talredex.Mirivex.Course.Model.Folder;

import org.xml.sax.Attributes;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reads the course feed: nested &lt;folder id name partial&gt; elements holding
 * &lt;course name type link linkType attachment subtext sections content image pkard/&gt;. The outer
 * folder is the result; each document starts with none.
 */
public class CourseHandler extends BaseParser {
    private Folder folder;
    private final Deque<Folder> open = new ArrayDeque<>();

    public Folder getFolder() {
        return folder;
    }

    @Override
    public void startDocument() {
        folder = null;
        open.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes a) {
        // localName is used when the parser fills it; otherwise the qualified name is used.
        String tag = localName.isEmpty() ? qName : localName;
        if (tag.equals("folder")) {
            Folder f = new Folder(text(a, "id"), text(a, "name"), "true".equals(a.getValue("partial")));
            // A second top-level folder, starting after the first has closed, replaces the result.
            if (open.isEmpty()) folder = f;
            else open.peek().getSubfolders().add(f);
            open.push(f);
        } else if (tag.equals("course") && !open.isEmpty()) {
            open.peek().getCourses().add(new Course(text(a, "name"), number(a, "type"), text(a, "link"),
                    a.getValue("linkType"), text(a, "attachment"), text(a, "subtext"), number(a, "sections"),
                    text(a, "content"), a.getValue("image"), "true".equals(a.getValue("pkard"))));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Every folder start pushes, so each matching end pops its own folder.
        if ((localName.isEmpty() ? qName : localName).equals("folder")) open.pop();
    }

    private static String text(Attributes a, String name) {
        String v = a.getValue(name);
        return v == null ? "" : v;
    }

    private static int number(Attributes a, String name) {
        String v = a.getValue(name);
        // A missing or empty value gives 0; any other non-numeric text throws
        // NumberFormatException out of startElement.
        return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    @Override
    public String getCacheFileName() {
        return "course_folder";
    }

    @Override
    public Parcelable getModelData() {
        return folder;
    }

    @Override
    public void setModelData(Object data) {
        folder = (Folder) data;
    }
}
