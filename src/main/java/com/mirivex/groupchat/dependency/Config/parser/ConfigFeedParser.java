package com.mirivex.groupchat.dependency.Config.parser;

/** Group chat's name for the app's config feed parser. */
public class ConfigFeedParser extends com.talredex.Mirivex.Config.Parser.ConfigFeedParser {
}
