/*
 * Collects SAX start-element events into contacts and categories, so one instance can parse either
 * feed. The lists are never cleared, so parsing twice with the same instance appends to the
 * earlier results.
 */
package com.talredex.Mirivex.Directory.Parser;

import com.talredex.Mirivex.Directory.Model.Category;
import com.talredex.Mirivex.Directory.Model.Contact;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the directory feed, {@code <directory internationalFormatting="..."><contact .../>...</directory>},
 * and the directory category feed, {@code <categories><category tagname="..."/>...</categories>}.
 */
public class DirectoryFeedParser extends DefaultHandler {
    private final List<Contact> data = new ArrayList<>();
    private final List<Category> categories = new ArrayList<>();
    private boolean interNationalFormatting;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Matches on qName, the element name as written in the document.
        if ("directory".equals(qName)) {
            // Only the exact string "true" sets the flag. "True", any other value, or a missing
            // attribute gives false.
            interNationalFormatting = "true".equals(attributes.getValue("internationalFormatting"));
        } else if ("contact".equals(qName)) {
            data.add(new Contact(attributes));
        } else if ("category".equals(qName)) {
            categories.add(new Category(attributes.getValue("tagname")));
        }
    }

    public List<Contact> getData() {
        return data;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public boolean isInterNationalFormatting() {
        return interNationalFormatting;
    }
}
