package com.mirivex.groupchat.ui.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.mirivex.groupchat.mvp.data.Group;
import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.utilities.Constants;
import com.mirivex.groupchat.utilities.NetworkUtils;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import com.talredex.Mirivex.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * A leader's review of what waits for approval in the group of extra key_group_members: a list
 * filled from a group feed, and answers posted as the group tabs post them, each followed by the
 * server's message and a reload. Pull to refresh reloads.
 */
public abstract class PendingReviewActivity extends BaseFrameActivity implements OnGsonRetreivedListener {
    protected GroupMember groupMember;
    private RecyclerView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.fragment_files_attachment);
        groupMember = getIntent().getParcelableExtra("key_group_members");
        list = findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.tv_add_item_button).setVisibility(View.GONE);
        ((SwipeRefreshLayout) inflatedView).setOnRefreshListener(this::load);
        load();
    }

    /** Asks the group feed for the items; the reply comes to onGsonReceived. */
    protected abstract void load();

    /** Asks the feed (uid, gid, tz) for the group's items, read into a model of the class. */
    protected void load(int feed, Class<?> model) {
        progressBar.setVisibility(View.VISIBLE);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("uid", Constants.GroupUID));
        params.add(new BasicNameValuePair("gid", groupMember.getGroupId()));
        params.add(new BasicNameValuePair("tz", TimeZone.getDefault().getID()));
        String url = Constants.buildFeedUrl(this, feed, params);
        new DownloadOrRetreiveTask(this, "pending", null, "pending_" + getString(feed), url, null, model, true, this).execute();
    }

    /** Shows the rows, or the text when there are none. */
    protected void show(RecyclerView.Adapter<?> rows, String none) {
        progressBar.setVisibility(View.GONE);
        ((SwipeRefreshLayout) inflatedView).setRefreshing(false);
        list.setAdapter(rows);
        ((TextView) findViewById(R.id.tv_no_data_text)).setText(none);
        findViewById(R.id.layout_no_data).setVisibility(rows.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /** Posts the fields and the user's uid to the feed; a toast of the server's message, then a reload. */
    protected void send(int feed, Map<String, String> fields) {
        fields.put("uid", Constants.GroupUID);
        String url = Constants.buildFeedUrl(this, feed);
        progressBar.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... none) {
                return NetworkUtils.getNetworkResponse(url, NetworkUtils.getEntity(fields));
            }

            @Override
            protected void onPostExecute(String response) {
                Group group = response == null ? null : new Gson().fromJson(response, Group.class);
                Toast.makeText(PendingReviewActivity.this, group == null ? "Please try again later." : group.getRm(),
                        Toast.LENGTH_SHORT).show();
                load();
            }
        }.execute();
    }
}
