package com.talredex.Mirivex.Common.Activity;

import android.os.Bundle;
import android.widget.ListView;

import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnFeedRetreivedListener;
import com.talredex.Mirivex.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A frame screen showing one list fetched from a feed: subclasses fetch in retreiveFeed, fill the
 * list in setList, and get row clicks and long clicks. The scroll position is kept across pauses.
 */
public class BaseRetrieveListActivity extends BaseFrameActivity implements OnFeedRetreivedListener {

    protected ListView listView;
    protected DownloadOrRetreiveTask downloadTask;
    private int listPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.common_baseretreivelistactivity);
        listView = findViewById(R.id.common_baseretreivelistactivity_list);
        listView.setOnItemClickListener((parent, view, position, id) -> onListItemClick(listView, view, position, id));
        listView.setOnItemLongClickListener((parent, view, position, id) -> onLongItemClick(listView, view, position, id));
    }

    @Override
    protected void onPause() {
        super.onPause();
        listPosition = listView.getFirstVisiblePosition();
    }

    public void setText(int title) {
        setActivityTitle(getString(title));
    }

    public void setText(String title) {
        setActivityTitle(title);
    }

    protected void retreiveFeed() {
    }

    protected void setList() {
    }

    /** Scrolls back to where the list was when the screen was left. */
    public void setListPositon() {
        listView.setSelection(listPosition);
    }

    protected void onListItemClick(ListView l, android.view.View v, int position, long id) {
    }

    protected boolean onLongItemClick(ListView l, android.view.View v, int position, long id) {
        return false;
    }

    /** An RFC 822 feed date ("Wed, 01 May 2024 08:00:00 -0500") as "May 01, 2024"; other text as given. */
    public String getDateString(String pubDate) {
        if (pubDate == null) return "";
        try {
            return new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(
                    new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(pubDate));
        } catch (ParseException e) {
            return pubDate;
        }
    }

    @Override
    public void onFeedRetrevied(int status) {
    }
}
