/*
 * Loads the calendar categories of the saved schools for one module, caches each one, and hands
 * them with the active ids to the CalendarCategories screen. loadCategories starts the download,
 * and onFeedRetrevied consumes the parser's list. onDone stores the chosen ids and reopens the
 * calendar with the original extras.
 */
package com.talredex.Mirivex.Calendar.Activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.talredex.Mirivex.Calendar.Model.Category;
import com.talredex.Mirivex.Calendar.Parser.CalendarCategoryFeedParser;
import com.talredex.Mirivex.District.Activity.SchoolDataReader;
import org.apache.http.message.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnFeedRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * District calendars: the categories of the saved schools (calendar category feed) to tick, the
 * active ones ticked. Done makes the ticked ones active and opens the calendar again.
 */
public class EventCalanderListActivity extends CalendarCategories implements OnFeedRetreivedListener {
    /**
     * One parser per activity. The download task fills it, and onFeedRetrevied reads getFeed.
     */
    private final CalendarCategoryFeedParser parser = new CalendarCategoryFeedParser();
    private String moduleId;

    @Override
    protected void loadCategories() {
        // Set here and reused by onFeedRetrevied and onDone, so loadCategories must run before
        // either.
        moduleId = "" + getIntent().getIntExtra("ModuleID", 3);
        List<String> schools = new SchoolDataReader(this).getSchoolIds();
        ArrayList<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mid", moduleId));
        // With no saved schools "0" is sent instead of an empty value. Several schools are joined
        // as, e.g., "12,15".
        params.add(new BasicNameValuePair("schools", schools.isEmpty() ? "0" : TextUtils.join(",", schools)));
        progressBar.setVisibility(View.VISIBLE);
        // The cache key includes the module id, so each module's categories are kept apart.
        new DownloadOrRetreiveTask(this, "event_category_" + moduleId, null,
                Utils.buildFeedUrl(this, R.string.calendarCategoryFeed, params), parser, true, this).execute();
    }

    @Override
    public void onFeedRetrevied(int status) {
        progressBar.setVisibility(View.GONE);
        for (Category category : parser.getFeed()) {
            SchoolDataReader.cacheCategoryList(this, moduleId, category.getSchoolid(), category.getId(), category.getName());
        }
        String active = SchoolDataReader.getActiveCategorisId(this, moduleId);
        // The feed list is copied so the screen does not hold the parser's own list. A missing
        // active value becomes "".
        showCategories(new ArrayList<>(parser.getFeed()), active == null ? "" : active);
    }

    @Override
    protected void onDone(String ids) {
        SchoolDataReader.saveActiveCategories(this, moduleId, ids);
        // putExtras(getIntent()) passes ModuleID and any other extras back to the calendar. finish
        // takes this screen off the back stack.
        startActivity(new Intent(this, Calendar.class).putExtras(getIntent()));
        finish();
    }
}
