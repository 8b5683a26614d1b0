package com.talredex.Mirivex.Common.Activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.talredex.Mirivex.Bulletins.Model.BulletinsData;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.NewsFeedParser.Model.NewsItem;
import com.talredex.Mirivex.R;

/**
 * A news item opened from a notification: extras TitleBarName (the screen's title), feedURL (the
 * news feed, {"item":{"newsItems":[...]}}) and guid (the item's iServGUID in it). Shows the item's
 * title, date and text; an item the feed no longer holds gives the "could not be loaded" dialog.
 */
public class NewsDetails extends BaseFrameActivity implements OnGsonRetreivedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(getLayout());
        setActivityTitle(getIntent().getStringExtra("TitleBarName"));
        progressBar.setVisibility(View.VISIBLE);
        new DownloadOrRetreiveTask(this, "News", null, "news_details", getIntent().getStringExtra("feedURL"),
                null, BulletinsData.class, true, this).execute();
    }

    protected int getLayout() {
        return R.layout.bulletins_details;
    }

    @Override
    public void onGsonReceived(Object data, int status) {
        progressBar.setVisibility(View.GONE);
        String guid = getIntent().getStringExtra("guid");
        if (data instanceof BulletinsData) {
            for (NewsItem item : ((BulletinsData) data).getItem().getNewsItems()) {
                if (item.getiServGUID().equals(guid)) {
                    show(item);
                    return;
                }
            }
        }
        if (!isFinishing()) showDialog(0);
    }

    protected void show(NewsItem item) {
        ((TextView) findViewById(R.id.bulletins_details_title)).setText(item.getTitle());
        ((TextView) findViewById(R.id.bulletins_details_date)).setText(item.getPubDate());
        ((TextView) findViewById(R.id.bulletins_details_desc)).setText(Html.fromHtml(item.getDescription(), Html.FROM_HTML_MODE_LEGACY));
    }
}
