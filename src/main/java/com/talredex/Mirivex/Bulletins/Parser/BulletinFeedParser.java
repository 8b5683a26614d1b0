/*
 * Parses the whole bulletins stream with Gson into one BulletinsData, which getData returns.
 * getData is null until readJsonStream has run, and the context argument is not kept.
 */
package com.talredex.Mirivex.Bulletins.Parser;

import android.content.Context;

import com.google.gson.Gson;
import com.talredex.Mirivex.Bulletins.Model.BulletinsData;
import com.talredex.Mirivex.Common.Parser.BaseJSONReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Reads the bulletins feed's JSON into BulletinsData. */
public class BulletinFeedParser extends BaseJSONReader<BulletinsData> {
    private BulletinsData data;

    public BulletinFeedParser(Context context) {
    }

    @Override
    public void readJsonStream(InputStream in) {
        // Decodes as UTF-8, and each call replaces the previous result.
        data = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), BulletinsData.class);
    }

    @Override
    public BulletinsData getData() {
        return data;
    }
}
