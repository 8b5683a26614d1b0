/*
 * Base for landing screens that list one module's sub-modules. onCreate fixes the module id and
 * title. Each onResume starts a fresh download of the sub-module feed with a new parser. The
 * download callback then passes the parsed SubModuleData to the subclass's setList or shows the
 * error dialog. Subclasses also get helpers that test for PDF links and build a web-view intent
 * for a sub-module.
 */
package com.talredex.Mirivex.SubModuleConfig.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import org.apache.http.message.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnFeedRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.SubModuleConfig.Model.SubModuleData;
import com.talredex.Mirivex.SubModuleConfig.Parser.SubModuleFeedParser;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.WebView.Activity.URLWebViewAPI;

import java.util.ArrayList;

/**
 * A landing screen listing the sub-modules of module "ModuleID" (default getDefaultParam()): on
 * each resume it fetches the sub-module feed and hands it to setList; a failed fetch shows dialog 1.
 */
public abstract class AbstractFramedSubModule extends BaseFrameActivity implements OnFeedRetreivedListener {

    protected int moduleID;
    private SubModuleFeedParser parser;

    protected abstract String getDefaultParam();

    protected abstract String getDefaultTitle();

    protected abstract void setList(SubModuleData data);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getDefaultParam must return an integer string: it is parsed even when the extra is
        // present, and a non-number throws NumberFormatException.
        moduleID = getIntent().getIntExtra("ModuleID", Integer.parseInt(getDefaultParam()));
        if (getIntent().getStringExtra("Title") == null) setActivityTitle(getDefaultTitle());
    }

    @Override
    protected void onResume() {
        super.onResume();
        progressBar.setVisibility(View.VISIBLE);
        ArrayList<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mid", String.valueOf(moduleID)));
        // A new parser for each resume, so onFeedRetrevied reads this fetch's result. The cache
        // name is keyed by module id: module 12 uses "SubModule_12".
        parser = new SubModuleFeedParser();
        new DownloadOrRetreiveTask(this, "SubModule_" + moduleID, null,
                Utils.buildFeedUrl(this, R.string.subModuleFeed, params), parser, false, this).execute();
    }

    @Override
    public void onFeedRetrevied(int statusCode) {
        // On success the progress bar is not hidden here.
        if (statusCode == 200) {
            setList(parser.getData());
        } else {
            progressBar.setVisibility(View.GONE);
            showDialog(1);
        }
    }

    protected boolean isPdf(String url, boolean inQuery) {
        return Utils.isUrlFile(url, Utils.FileType.PDF, inQuery);
    }

    /** A sub-module with no screen of its own shows its feed URL as a page. */
    protected Intent parseItemClick(SubModuleData.SubModule subModule) {
        Intent intent = new Intent(this, URLWebViewAPI.class);
        intent.putExtra("Url", subModule.getFeedURL());
        intent.putExtra("Title", subModule.getTitle());
        return intent;
    }
}
