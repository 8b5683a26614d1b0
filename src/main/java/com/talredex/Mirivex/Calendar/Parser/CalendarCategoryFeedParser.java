/*
 * Collects a Category for every category element of a SAX-parsed feed. startDocument starts a
 * fresh list, so reusing the parser does not mix two parses. The last three overrides tell
 * BaseParser that the list holds Category parcelables rebuilt through Category.CREATOR.
 */
package com.talredex.Mirivex.Calendar.Parser;

import android.os.Parcelable;

import com.talredex.Mirivex.Calendar.Model.Category;
import com.talredex.Mirivex.Common.Parser.BaseParser;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/** Reads the &lt;category id name schoolid/&gt; elements of a calendar feed. */
public class CalendarCategoryFeedParser extends BaseParser {
    private ArrayList<Category> feed = new ArrayList<>();

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Category> getFeed() {
        return feed;
    }

    @Override
    public void startDocument() {
        feed = new ArrayList<>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("category".equals(qName)) {
            // An attribute missing from the element makes getValue return null, so that field of
            // the Category is null.
            feed.add(new Category(attributes.getValue("schoolid"), attributes.getValue("id"), attributes.getValue("name")));
        }
    }

    @Override
    public String getCacheFileName() {
        return "calendar_categories";
    }

    @Override
    public ParcelType getParcelType() {
        return ParcelType.TYPE_PARCELABLE_LIST;
    }

    @Override
    public List<? extends Parcelable> getModelList() {
        return feed;
    }

    @Override
    public Parcelable.Creator<?> getModelCreator() {
        return Category.CREATOR;
    }
}
