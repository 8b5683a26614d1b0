/*
 * Downloads the directory category feed for a module, shows each category's tag name in the list,
 * and returns the tapped tag name to the caller. The parser is a field, so the categories it fills
 * during the download are the same ones read when the feed arrives and when an item is tapped.
 * That keeps list positions aligned with parser.getCategories().
 */
package com.talredex.Mirivex.Directory.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talredex.Mirivex.Common.Activity.BaseRetrieveListActivity;
import com.talredex.Mirivex.Directory.Model.Category;
import com.talredex.Mirivex.Directory.Parser.DirectoryFeedParser;
import org.apache.http.message.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The directory's categories (extras "Title", "ModuleID", "username"); the one picked goes back
 * as "tagname" with the "username" given.
 */
public class DirectoryFilterActivity extends BaseRetrieveListActivity {
    private final DirectoryFeedParser parser = new DirectoryFeedParser();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setText(getIntent().getStringExtra("Title"));
        // Starts the download as soon as the screen is created. The list fills in later through
        // onFeedRetrevied.
        retreiveFeed();
    }

    @Override
    protected void retreiveFeed() {
        progressBar.setVisibility(View.VISIBLE);
        // The module id defaults to 15 when the extra is absent. It is also part of the cache key,
        // so each module caches its categories separately; for example, mid 15 caches as
        // DirectoryCategories_15.
        String mid = String.valueOf(getIntent().getIntExtra("ModuleID", 15));
        String url = Utils.buildFeedUrl(this, R.string.directoryCategoryFeed,
                Collections.singletonList(new BasicNameValuePair("mid", mid)));
        downloadTask = new DownloadOrRetreiveTask(this, "DirectoryCategories_" + mid, null, url, parser, true, this);
        downloadTask.execute();
    }

    @Override
    public void onFeedRetrevied(int status) {
        progressBar.setVisibility(View.GONE);
        // Shows the list only for status 200 with at least one category. Any other status, or an
        // empty feed, shows the no-data text instead.
        if (status == 200 && !parser.getCategories().isEmpty()) {
            List<String> names = new ArrayList<>();
            // Adds names in parser order, so an item's adapter position equals its index in
            // getCategories.
            for (Category category : parser.getCategories()) names.add(category.getTagname());
            listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        } else {
            TextView empty = findViewById(R.id.empty);
            empty.setText(R.string.nodata);
            empty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id) {
        // Looks up the category by position in the parser's list, which works because the adapter
        // was built from that list in the same order. The incoming "username" is passed back
        // unchanged.
        setResult(RESULT_OK, new Intent().putExtra("tagname", parser.getCategories().get(position).getTagname())
                .putExtra("username", getIntent().getStringExtra("username")));
        finish();
    }
}
