package com.talredex.Mirivex.XAthletics.Activity;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.talredex.Mirivex.Common.Activity.NewsDetails;
import com.talredex.Mirivex.NewsFeedParser.Model.NewsItem;
import com.talredex.Mirivex.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An athletics schedule entry opened from a notification: extras TitleBarName (the screen's
 * title), feedURL (the athletics feed) and guid (the entry in it). Shows its title, day and time
 * (from its date), place and text.
 */
public class ScheduleEvent extends NewsDetails {

    @Override
    protected int getLayout() {
        return R.layout.calendar_details;
    }

    @Override
    protected void show(NewsItem item) {
        String day = item.getPubDate(), time = "";
        try {
            Date date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(item.getPubDate());
            day = new SimpleDateFormat("EEEE, MMM dd yyyy", Locale.US).format(date);
            time = new SimpleDateFormat("hh:mm aa", Locale.US).format(date);
        } catch (ParseException e) {
            // A date the feed gives in another form is shown as given.
        }
        ((TextView) findViewById(R.id.calendar_details_title)).setText(item.getTitle());
        ((TextView) findViewById(R.id.calendar_details_date)).setText(day);
        ((TextView) findViewById(R.id.calendar_details_time)).setText(time);
        ((TextView) findViewById(R.id.calendar_details_location)).setText(item.getLocation());
        ((TextView) findViewById(R.id.calendar_details_desc)).setText(Html.fromHtml(item.getDescription(), Html.FROM_HTML_MODE_LEGACY));
        findViewById(R.id.calendar_details_link).setVisibility(View.GONE);
    }
}
