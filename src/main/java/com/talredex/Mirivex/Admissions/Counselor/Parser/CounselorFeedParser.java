/*
 * A SAX handler that adds one Counselor per counselor element. startDocument replaces the list, so
 * each parse starts empty, and callers should call getCounselors after parsing.
 */
package com.talredex.Mirivex.Admissions.Counselor.Parser;

import com.talredex.Mirivex.Admissions.Counselor.Model.Counselor;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/** Reads &lt;counselor id name thumbnail/&gt; elements. */
public class CounselorFeedParser extends DefaultHandler {
    private ArrayList<Counselor> counselors = new ArrayList<>();

    public ArrayList<Counselor> getCounselors() {
        return counselors;
    }

    @Override
    public void startDocument() {
        counselors = new ArrayList<>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes a) {
        // Falls back to qName when the parser is not namespace-aware and localName is empty.
        if ("counselor".equals(localName.isEmpty() ? qName : localName)) {
            counselors.add(new Counselor(a.getValue("id"), a.getValue("name"), a.getValue("thumbnail")));
        }
    }
}
