package com.talredex.Mirivex.SubModuleConfig.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.SubModuleConfig.Model.SubModuleData;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.WebView.Activity.URLWebView;

import java.util.Collections;

/**
 * A framed screen listing a module's sub-modules: it loads the sub-module feed of extra
 * "ModuleID" (else getDefaultParam()) under extra "Title" (else getDefaultTitle()) and hands it
 * to setList.
 */
public abstract class AbstractFramedSubModule extends BaseFrameActivity implements OnGsonRetreivedListener {

    protected int moduleID;

    protected abstract String getDefaultParam();

    protected abstract String getDefaultTitle();

    protected abstract void setList(SubModuleData subModuleData);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("Title");
        setActivityTitle(title != null ? title : getDefaultTitle());
        moduleID = getIntent().getIntExtra("ModuleID", Integer.parseInt(getDefaultParam()));
        progressBar.setVisibility(View.VISIBLE);
        String url = Utils.buildFeedUrl(this, R.string.subModuleFeed, Collections.singletonMap("mid", String.valueOf(moduleID)));
        new DownloadOrRetreiveTask(this, "submodule_" + moduleID, null, "submodule_" + moduleID, url, null,
                SubModuleData.class, false, this).execute();
    }

    @Override
    public void onGsonReceived(Object modelData, int statusCode) {
        progressBar.setVisibility(View.GONE);
        if (statusCode == 200 && modelData != null) {
            setList((SubModuleData) modelData);
        } else {
            showDialog(1);
        }
    }

    /** True when the url's path ends in ".pdf". */
    protected boolean isPdf(String url, boolean isLocal) {
        return url != null && url.split("\\?")[0].toLowerCase().endsWith(".pdf");
    }

    /** Opens the sub-module's page. */
    protected Intent parseItemClick(SubModuleData.SubModule subModule) {
        return new Intent(this, URLWebView.class).putExtra("Title", subModule.getTitle())
                .putExtra("Link", subModule.getFeedURL());
    }
}
