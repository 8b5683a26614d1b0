package com.talredex.Mirivex.GlobalShare.Parser;

import com.talredex.Mirivex.Common.Parser.BaseParser;
import com.talredex.Mirivex.GlobalShare.Model.ShareData;

import org.xml.sax.Attributes;

/**
 * Parses the share feed: a root {@code <share>} element whose children name the ShareData texts
 * (name, message, description, caption, url, emailSubject, emailBody). The last parsed feed is
 * kept for the whole app, and not cached on disk.
 */
public class ShareParser extends BaseParser {
    private static ShareData shareData;
    private ShareData parsing;
    private final StringBuilder text = new StringBuilder();

    public static ShareData getShareData() {
        return shareData;
    }

    @Override
    public void startDocument() {
        parsing = new ShareData();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String value = text.toString().trim();
        switch (qName) {
            case "name": parsing.setName(value); break;
            case "message": parsing.setMessage(value); break;
            case "description": parsing.setDescription(value); break;
            case "caption": parsing.setCaption(value); break;
            case "url": parsing.setUrlResource(value); break;
            case "emailSubject": parsing.setEmailSubject(value); break;
            case "emailBody": parsing.setEmailBody(value); break;
            default: break;
        }
    }

    @Override
    public void endDocument() {
        shareData = parsing;
    }

    @Override
    public String getCacheFileName() {
        return "ShareData";
    }

    @Override
    public boolean isToCache() {
        return false;
    }
}
