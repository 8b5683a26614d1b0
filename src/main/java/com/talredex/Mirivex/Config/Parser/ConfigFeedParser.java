package com.talredex.Mirivex.Config.Parser;

import android.os.Parcelable;

import com.talredex.Mirivex.Common.Parser.BaseParser;
import com.talredex.Mirivex.Config.Model.Config;
import com.talredex.Mirivex.Config.Model.Module;

import org.xml.sax.Attributes;

/**
 * Parses the config feed: a root {@code <config>} element whose attributes are the app settings,
 * holding one {@code <module>} element per module. The result is cached as "Config".
 */
public class ConfigFeedParser extends BaseParser {
    private Config parsing;
    private Config config;

    public ConfigFeedParser() {
    }

    /** The config feed holds no contact data, so hideContact changes nothing here. */
    public ConfigFeedParser(boolean hideContact) {
    }

    public Config getParsedData() {
        return config;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("config".equals(qName)) {
            parsing = new Config(attributes);
        } else if ("module".equals(qName) && parsing != null) {
            parsing.getModules().add(new Module(attributes));
        }
    }

    @Override
    public void endDocument() {
        if (parsing != null) config = parsing;
        parsing = null;
    }

    @Override
    public String getCacheFileName() {
        return "Config";
    }

    @Override
    public Parcelable getModelData() {
        return config;
    }

    @Override
    public void setModelData(Object data) {
        config = (Config) data;
    }
}
