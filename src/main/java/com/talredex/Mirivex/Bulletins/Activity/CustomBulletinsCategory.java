/*
 * Fetches a bulletins module's categories as JSON before the user picks one. The parent's onCreate
 * shows nothing here unless a "categories" extra came; this onCreate then starts
 * DownloadOrRetreiveTask with BulletinFeedParser. onGsonReceived fills the list through show or
 * shows the no-data text. onCategoryPicked opens Bulletins with the module, sub-module and filter
 * instead of returning a result.
 */
package com.talredex.Mirivex.Bulletins.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talredex.Mirivex.Bulletins.Model.BulletinsData;
import com.talredex.Mirivex.Bulletins.Parser.BulletinFeedParser;
import org.apache.http.message.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.util.Arrays;

/**
 * The first category choice of a bulletins module (extras "ModuleID", "SubModuleID"): lists the
 * feed's categories and opens the bulletins filtered by the one picked.
 */
public class CustomBulletinsCategory extends BulletinsCategories implements OnGsonRetreivedListener {
    private int moduleId;
    private int smid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        moduleId = getIntent().getIntExtra("ModuleID", 12);
        smid = getIntent().getIntExtra("SubModuleID", 0);
        progressBar.setVisibility(View.VISIBLE);
        // For example, ModuleID 12 and SubModuleID 3 put mid=12, smid=3 and format=json in the
        // feed URL. Missing extras default to 12 and 0.
        String url = Utils.buildFeedUrl(this, R.string.bulletinsFeed, Arrays.asList(
                new BasicNameValuePair("mid", moduleId + ""), new BasicNameValuePair("smid", smid + ""),
                new BasicNameValuePair("format", "json")));
        downloadTask = new DownloadOrRetreiveTask(this, "bulletins_" + moduleId, null, "bulletins" + moduleId,
                url, null, BulletinsData.class, new BulletinFeedParser(this), false, this);
        downloadTask.execute();
    }

    @Override
    public void onGsonReceived(Object model, int status) {
        progressBar.setVisibility(View.GONE);
        // Success needs both status 200 and a parsed model; any other case shows noBulletinData in
        // the empty view.
        if (status == 200 && model != null) {
            show(((BulletinsData) model).getItem().getCategories());
        } else {
            TextView empty = findViewById(R.id.empty);
            empty.setText(R.string.noBulletinData);
            empty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCategoryPicked(String category) {
        startActivity(new Intent(this, Bulletins.class).putExtra("ModuleID", moduleId)
                .putExtra("SubModuleID", smid).putExtra("filterBy", category));
        // Finishing here means Back from Bulletins skips this chooser.
        finish();
    }
}
