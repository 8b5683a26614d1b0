/*
 * Downloads the counselor feed in the background and lists it. onCreate picks the URL, shows the
 * progress bar and starts DownloadOrRetreiveTask with the CounselorFeedParser. The task then calls
 * onFeedRetrevied with the HTTP status, which hides the bar and binds the parser's counselors to
 * the list.
 */
package com.talredex.Mirivex.Admissions.Counselor.Activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talredex.Mirivex.Admissions.Counselor.CounselorListAdapter;
import com.talredex.Mirivex.Admissions.Counselor.Parser.CounselorFeedParser;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import org.apache.http.message.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnFeedRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.util.ArrayList;

/**
 * The counselors of an Admissions sub-module, from extra "Url" or else the counselor feed of
 * "ModuleID" and "SubModuleID".
 */
public class CustomListCounselor extends BaseFrameActivity implements OnFeedRetreivedListener {
    private final CounselorFeedParser parser = new CounselorFeedParser();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.admissions_counselor_list);
        String url = getIntent().getStringExtra("Url");
        // Without a "Url" extra, the URL is built from the counselorFeed string with mid (default
        // 22) and smid (default 0). For example, ModuleID 22 and SubModuleID 5 give mid=22 and
        // smid=5.
        if (TextUtils.isEmpty(url)) {
            ArrayList<BasicNameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("mid", String.valueOf(getIntent().getIntExtra("ModuleID", 22))));
            params.add(new BasicNameValuePair("smid", String.valueOf(getIntent().getIntExtra("SubModuleID", 0))));
            url = Utils.buildFeedUrl(this, R.string.counselorFeed, params);
        }
        progressBar.setVisibility(View.VISIBLE);
        new DownloadOrRetreiveTask(this, "Counselors", null, url, parser, true, this).execute();
    }

    @Override
    public void onFeedRetrevied(int statusCode) {
        progressBar.setVisibility(View.GONE);
        ListView list = findViewById(R.id.admissions_counselor_list);
        TextView empty = findViewById(R.id.admissions_counselor_empty);
        list.setEmptyView(empty);
        // Any status other than 200 opens dialog 1. The adapter is still set below with whatever
        // the parser holds, and the empty view shows when that list has no rows.
        if (statusCode != 200) {
            showDialog(1);
        } else if (parser.getCounselors().isEmpty()) {
            empty.setText(R.string.noresults);
        }
        list.setAdapter(new CounselorListAdapter(this, parser.getCounselors()));
    }
}
