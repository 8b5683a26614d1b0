package com.talredex.Mirivex.Common.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.talredex.Mirivex.FeedDownloader.DownloadOrRetrieveTask;
import com.talredex.Mirivex.FeedDownloader.OnFeedRetreivedListener;
import com.talredex.Mirivex.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A framed screen holding one list (and an "empty" text) filled from a feed: the subclass
 * fetches in retreiveFeed and fills the list in setList; a row tap calls onListItemClick.
 */
public class BaseRetrieveListActivity extends BaseFrameActivity implements OnFeedRetreivedListener {

    protected ListView listView;
    protected DownloadOrRetrieveTask downloadTask;
    private int listPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.common_list);
        listView = findViewById(R.id.common_list_listview);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            listPosition = listView.getFirstVisiblePosition();
            onListItemClick(listView, view, position, id);
        });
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

    protected void onListItemClick(ListView listView, View view, int position, long id) {
    }

    /** Scrolls back to where the list was at the last row tap. */
    public void setListPositon() {
        listView.setSelection(listPosition);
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
