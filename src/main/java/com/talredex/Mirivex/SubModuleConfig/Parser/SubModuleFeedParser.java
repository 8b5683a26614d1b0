/*
 * SAX handler that adds one SubModule for each submodule element, in document order, and ignores
 * all other elements. startDocument replaces the data, so each parse starts from an empty list.
 */
package com.talredex.Mirivex.SubModuleConfig.Parser;

import com.talredex.Mirivex.SubModuleConfig.Model.SubModuleData;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads &lt;submodule id title code param feedURL initialCategory skipDetails external/&gt; elements
 * into a SubModuleData.
 */
public class SubModuleFeedParser extends DefaultHandler {

    private SubModuleData data = new SubModuleData();

    public SubModuleData getData() {
        return data;
    }

    @Override
    public void startDocument() {
        data = new SubModuleData();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes a) {
        // Checking both localName and qName matches the element whether or not the SAX parser is
        // namespace-aware.
        if ("submodule".equals(localName) || "submodule".equals(qName)) {
            // A missing or empty id becomes 0, and a non-numeric id throws NumberFormatException.
            // A flag is true only for the exact text "true".
            data.getSubModules().add(new SubModuleData.SubModule(value(a, "title"),
                    Integer.parseInt(value(a, "id").isEmpty() ? "0" : value(a, "id")), value(a, "param"),
                    value(a, "feedURL"), "true".equals(a.getValue("initialCategory")),
                    "true".equals(a.getValue("skipDetails")), value(a, "code"), "true".equals(a.getValue("external"))));
            SubModuleData.SubModule added = data.getSubModules().get(data.getSubModules().size() - 1);
            // Enabled unless the attribute is exactly "false", so an entry without the attribute
            // is listed.
            added.setEnabled(!"false".equals(a.getValue("enabled")));
            added.setImageName(value(a, "imageName"));
        }
    }

    private static String value(Attributes a, String name) {
        String v = a.getValue(name);
        return v == null ? "" : v;
    }
}
