/*
 * Shows one bulletin passed as a parcelled NewsItem in extra "details": its title and publish date
 * as plain text, and its description rendered from HTML in legacy mode.
 */
package com.talredex.Mirivex.Bulletins.Activity;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.NewsFeedParser.Model.NewsItem;
import com.talredex.Mirivex.R;

/** One bulletin (extra "details", a NewsItem): its title, date and description. */
public class BulletinsDetails extends BaseFrameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.bulletins_details);
        setActivityTitle(getString(R.string.bulletinsheading));
        // The caller must put a NewsItem under "details", since the lines below read it directly.
        NewsItem item = getIntent().getParcelableExtra("details");
        ((TextView) findViewById(R.id.bulletins_details_title)).setText(item.getTitle());
        ((TextView) findViewById(R.id.bulletins_details_date)).setText(item.getPubDate());
        ((TextView) findViewById(R.id.bulletins_details_desc)).setText(Html.fromHtml(item.getDescription(), Html.FROM_HTML_MODE_LEGACY));
    }
}
