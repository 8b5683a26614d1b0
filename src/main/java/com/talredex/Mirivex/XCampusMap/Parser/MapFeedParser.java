/*
 * A SAX handler that builds a MapFeed from campus and building elements, keeping the campus last
 * opened so the buildings that follow are added to it.
 */
package com.talredex.Mirivex.XCampusMap.Parser;

import com.talredex.Mirivex.XCampusMap.Model.Building;
import com.talredex.Mirivex.XCampusMap.Model.Campus;
import com.talredex.Mirivex.XCampusMap.Model.MapFeed;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** Reads &lt;campus id name default&gt; elements holding &lt;building id name lat lng/&gt; into a MapFeed. */
public class MapFeedParser extends DefaultHandler {
    private MapFeed mapFeed = new MapFeed();
    private Campus campus;

    public MapFeed getMapFeed() {
        return mapFeed;
    }

    @Override
    public void startDocument() {
        // Each document starts a fresh feed, so a reused parser does not mix results.
        mapFeed = new MapFeed();
        campus = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes a) {
        // localName is empty when namespace processing is off, so qName is used then.
        String tag = localName.isEmpty() ? qName : localName;
        if (tag.equals("campus")) {
            // Only the exact text "true" marks a default campus.
            campus = new Campus(a.getValue("id"), a.getValue("name"), "true".equals(a.getValue("default")));
            mapFeed.getBuildings().getCampus().add(campus);
        } else if (tag.equals("building") && campus != null) {
            campus.getBuildings().add(new Building(a.getValue("id"), a.getValue("name"),
                    Double.parseDouble(a.getValue("lat")), Double.parseDouble(a.getValue("lng"))));
        }
    }
}
