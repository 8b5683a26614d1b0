/*
 * Shows the members of one group, drawing first on rows cached in GroupDB and fetching the members
 * feed only when that cache is empty, on pull-to-refresh, or after a change. Feed replies come
 * back through onGsonReceived, which stores the server timestamp, badge counts and members before
 * setView redraws from the database. A "new_member" broadcast receiver, registered in onResume and
 * unregistered in onPause, and role changes sent by AcceptRejectTask both start
 * BackgroundUpdateIntentService and refetch. The service answers through
 * BackgroundUpdateResultReceiver. groupMember must arrive in the arguments before onCreate,
 * because nearly every path reads its ids.
 */
package com.mirivex.groupchat.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.mirivex.groupchat.listeners.OnMemberRoleChangeListener;
import com.mirivex.groupchat.mvp.data.Group;
import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.mvp.data.Members;
import com.mirivex.groupchat.mvp.data.MembersList;
import com.mirivex.groupchat.mvp.database.GroupDB;
import com.mirivex.groupchat.services.BackgroundUpdateIntentService;
import com.mirivex.groupchat.ui.activities.TabActivity;
import com.mirivex.groupchat.ui.adapters.MembersAdapter;
import com.mirivex.groupchat.ui.custom.DividerItemDecoration;
import com.mirivex.groupchat.utilities.Constants;
import com.mirivex.groupchat.utilities.NetworkUtils;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import com.talredex.Mirivex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements three callbacks: the feed reply from DownloadOrRetreiveTask, role buttons pressed in
 * MembersAdapter, and clicks on the invite link.
 */
public class MembersFragment extends Fragment implements OnGsonRetreivedListener, OnMemberRoleChangeListener, View.OnClickListener {

    /**
     * Last reply parsed from the members feed, set only in onGsonReceived.
     */
    private MembersList membersList;
    /**
     * The group on screen, read from the arguments in onCreate and replaced by the service's copy
     * on an update of type 2; it is also sent to the service and to MembersInviteFragment.
     */
    private GroupMember groupMember;
    private GroupDB db;
    /**
     * Reloaded from GroupDB by loadData and setView, so the database, not the feed reply, decides
     * what is drawn.
     */
    private List<Members> members;
    private LinearLayout layoutMemberContent;
    private RecyclerView rvMembers;
    private ProgressBar progressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * 0 shows the centre progress bar and 1 shows the swipe indicator; pull-to-refresh sets 1 and
     * hideProgress puts it back to 0, so only that one load uses the swipe spinner.
     */
    private int progressType = 0;
    /**
     * Built in onCreate with a Handler on the calling thread, so service results are delivered on
     * the main thread where views can be touched.
     */
    private BackgroundUpdateResultReceiver mResultReceiver;
    private TextView tvAddMembers,tvInviteMembers;
    private View viewDivider;
    private LinearLayoutManager linearLayoutManager;

    /**
     * Reacts only when the broadcast's "gid" matches this group's identifier, ignoring case; each
     * match raises the unread count by one, for example 3 to 4, asks the service for a type 2
     * update and makes a non-refresh fetch from the stored timestamp.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String gid = intent.getStringExtra("gid");
            if(groupMember.getGroupIdentifier().equalsIgnoreCase(gid)) {
                int unreadCount = groupMember.getUnreadCount();
                unreadCount++;
                groupMember.setUnreadCount(unreadCount);
                startBackgroundUpdateService(2);
                getGroupMembers(false);
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.groupchat_members,  null);
        tvAddMembers = (TextView) view.findViewById(R.id.tv_add_member);
        viewDivider = view.findViewById(R.id.view_divider);
        progressBar  = (ProgressBar) view.findViewById(R.id.common_baseframe_Progress);
        // Stays hidden until a load calls showProgress.
        progressBar.setVisibility(View.GONE);

        tvInviteMembers = (TextView) view.findViewById(R.id.tv_invite_members);
        tvInviteMembers.setOnClickListener(this);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.layout_swipe_refresh);
        mSwipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(requireActivity(), R.color.orange),
                ContextCompat.getColor(requireActivity(), R.color.green),
                ContextCompat.getColor(requireActivity(), R.color.blue));

            // progressType is set before the fetch so showProgress picks the swipe indicator; true
            // makes the request send ts 0 and ask for the full list.
            mSwipeRefreshLayout.setOnRefreshListener(() -> {
                progressType = 1;
                getGroupMembers(true);
            });

        // Replaces this fragment in fragment_container with MembersInviteFragment, handing over
        // the same group under "key_group_members"; without a back stack entry, Back does not
        // return here, and executePendingTransactions applies the swap at once.
        tvAddMembers.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putParcelable("key_group_members",groupMember);

            FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.disallowAddToBackStack();

            Fragment fragment = new MembersInviteFragment();
            fragment.setArguments(bundle);

            fragmentTransaction.replace(R.id.fragment_container,fragment);
            fragmentTransaction.commitAllowingStateLoss();

            requireActivity().getSupportFragmentManager().executePendingTransactions();

        });

        layoutMemberContent = (LinearLayout) view.findViewById(R.id.layout_members_content);

        rvMembers = (RecyclerView) view.findViewById(R.id.rv_members);
        linearLayoutManager = new LinearLayoutManager(requireActivity().getBaseContext());
        rvMembers.setLayoutManager(linearLayoutManager);

        rvMembers.addItemDecoration(new DividerItemDecoration(requireActivity()));
        rvMembers.setHasFixedSize(true);
        // The analytics screen name is only sent when both group id and name are non-empty, since
        // both are formatted into it.
        if (groupMember != null && !TextUtils.isEmpty(groupMember.getGroupId()) && !TextUtils.isEmpty(groupMember.getName())) {
            ApplicationController.sendTrackerAppScreen(requireActivity(), String.format(Constants.GA_GROUP_HOME_SCREEN_MEMBERS, groupMember.getGroupId(), groupMember.getName()));
        }
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the arguments without a null check, so the fragment must always be created with a
        // bundle holding "key_group_members".
        groupMember = getArguments().getParcelable("key_group_members");
        db = GroupDB.getInstance();
        mResultReceiver = new BackgroundUpdateResultReceiver(new Handler());
    }



    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("new_member");
        if(receiver != null) {
            requireActivity().registerReceiver(receiver, intentFilter);
        }

        // The static membersGroupId marks this group as open while the fragment is resumed;
        // onPause clears it.
        if(groupMember != null && !TextUtils.isEmpty(groupMember.getGroupIdentifier())) {
            ApplicationController.membersGroupId = groupMember.getGroupIdentifier();
            loadData();
        }
        else{
            // Without a group identifier nothing is loaded and only this message is shown.
            Toast.makeText(requireActivity(), "Something went wrong. Try later.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        requireActivity().unregisterReceiver(receiver);
        ApplicationController.membersGroupId = null;
        if(mSwipeRefreshLayout !=null)
        {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.destroyDrawingCache();
            mSwipeRefreshLayout.clearAnimation();
        }
    }


    /**
     * With a non-empty cache the list is drawn at once and the service is asked for a type 6
     * update instead of a network fetch; with an empty cache and no connection, only a toast
     * appears.
     */
    private void loadData() {
        members = db.getMembers(groupMember.getGroupId());
        if (members != null && !members.isEmpty()) {
            hideProgress();
            setView();
            startBackgroundUpdateService(6);
            return;
        }
        if (Constants.isInternetAvailable()) {
            getGroupMembers(false);
        } else {
            Toast.makeText(requireActivity(), "No internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A non-refresh request sends the stored member timestamp as ts so the server can return only
     * changes; a refresh sends 0. Errors while building the URL or starting the task show a toast
     * and stop the progress indicator.
     */
    private void getGroupMembers(boolean isRefresh) {
        showProgress();
        try {
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("uid", Constants.GroupUID));
            params.add(new BasicNameValuePair("gid", groupMember.getGroupId()));
            params.add(new BasicNameValuePair("t", "0"));
            params.add(new BasicNameValuePair("tz", TimeZone.getDefault().getID()));
            if (isRefresh) {
                params.add(new BasicNameValuePair("ts", String.valueOf(0)));
            } else {
                params.add(new BasicNameValuePair("ts", GroupDB.getInstance().getMemberTimestamp(groupMember.getGroupId())));
            }
            String url = Constants.buildFeedUrl(requireActivity(), R.string.group_members_feed, params);
            // Passes this as listener, so the parsed MembersList comes back in onGsonReceived.
            DownloadOrRetreiveTask task = new DownloadOrRetreiveTask(requireActivity(), "group_members", null,"group_members", url, new MembersList(), MembersList.class, true, this);
            task.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(requireActivity(), "Something went wrong, please try later", Toast.LENGTH_SHORT).show();
            hideProgress();
        }
    }

    /**
     * Stores the server timestamp and badge counts for any non-null reply, but saves members and
     * redraws only when rc is 0 and the list is non-empty, so an empty change set leaves the
     * current list on screen; a wrong reply type fails the cast and lands in the catch.
     */
    @Override
    public void onGsonReceived(Object object, int requestId) {
        hideProgress();
        try {
            membersList = (MembersList) object;
            if (membersList != null) {
                GroupDB.getInstance().addMemberTimestamp(groupMember.getGroupId(), String.valueOf(membersList.getServer_timestamp()));
                TabActivity.BadgeCount badgeCount = new TabActivity.BadgeCount();
                badgeCount.eventCount = membersList.getEventsCount();
                badgeCount.messageCount = membersList.getMessagesCount();
                badgeCount.photosCount = membersList.getPhotosCount();
                badgeCount.membersCount = membersList.getMembersCount();
                // The reply can arrive after the user has left the tab, when there is no activity.
                if (isAdded())
                    TabActivity.updateBadgeCounts(requireActivity(), badgeCount, R.id.tv_members_badge_count);
                if (membersList.getRc() == 0 && membersList.getMembers() != null && !membersList.getMembers().isEmpty()) {
                    db.addMembers(groupMember.getGroupId(), membersList.getMembers());
                    setView();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (isAdded())
                Toast.makeText(requireActivity(), "Something went wrong, try later.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Re-reads the members from GroupDB and shows the list only when it holds more than one entry;
     * a single member gives the empty state with the add-members button.
     */
    private void setView() {
        if(!isAdded())
            return;
        members = db.getMembers(groupMember.getGroupId());
        if (members != null && !members.isEmpty() && members.size() > 1) {
            if(isAdded())
            {
                layoutMemberContent.setVisibility(View.GONE);
                rvMembers.setVisibility(View.VISIBLE);
                tvInviteMembers.setVisibility(View.VISIBLE);
                tvAddMembers.setVisibility(View.GONE);
                viewDivider.setVisibility(View.VISIBLE);
                // A fresh adapter is built on each redraw, with this fragment as the role-change
                // listener.
                MembersAdapter membersAdapter = new MembersAdapter(requireActivity(), groupMember, members, this);
                rvMembers.setAdapter(membersAdapter);
                membersAdapter.notifyDataSetChanged();
            }
        } else {
            viewDivider.setVisibility(View.GONE);
            layoutMemberContent.setVisibility(View.VISIBLE);
            rvMembers.setVisibility(View.GONE);
            tvInviteMembers.setVisibility(View.GONE);
            tvAddMembers.setVisibility(View.VISIBLE);

            // In the empty state the add button is restyled as a full-width blue button.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Side margin is twice the pixel value that Utils.dipConverter gives for 35dp; the
            // vertical margins of 20 are raw pixels.
            int padding = Utils.dipConverter(requireActivity(), 35.0f)*2;
            lp.setMargins(padding,20,padding,20);
            tvAddMembers.setLayoutParams(lp);
            tvAddMembers.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
            tvAddMembers.setBackgroundResource(R.drawable.rectangle_blue);
        }
    }



    /**
     * Only a RESULT_OK reply to request 200 is handled: a non-empty "group_code" extra becomes the
     * group identifier that the broadcast receiver matches against.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 200:
                        String gCode = data.getStringExtra("group_code");
                        if (gCode != null && !gCode.isEmpty()) {
                            groupMember.setGroupIdentifier(gCode);
                        }
                        break;
                }
                break;
        }
    }

    //This is a common place to perform showProgress() ...
    private void showProgress(){
        // progressType decides which indicator a load shows; hideProgress must undo the same one.
        if(progressType==0) {
            progressBar.setVisibility(View.VISIBLE);
        }
        else{
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

    //This is a common place to perform hideProgress() ...
    private void hideProgress(){
        // Resetting progressType after a swipe load makes later automatic loads use the progress
        // bar again.
        if(progressType==0) {
            progressBar.setVisibility(View.GONE);
        }
        else{
            progressType = 0;
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }


    /**
     * Role comes first and id second, matching the order doInBackground reads them.
     */
    @Override
    public void onButtonClicked(String role, String id) {
        new AcceptRejectTask().execute(role, id);
    }


    /**
     * Sends one role change per run: the progress bar shows before the call, the request runs off
     * the main thread, and the JSON reply is parsed as a Group on the main thread.
     */
    class AcceptRejectTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            return submitRequest(strings[0], strings[1]);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            progressBar.setVisibility(View.GONE);
            // The change is done on the server; a fragment the user has left has nothing to show.
            if (!isAdded())
                return;
            try {
                Gson gson = new Gson();
                Group group = gson.fromJson(response, Group.class);
                if (group != null) {
                    if (group.getRc() == 0) {
                        if (Constants.isInternetAvailable()) {
                            startBackgroundUpdateService(2);
                            getGroupMembers(false);
                        } else {
                            Toast.makeText(requireActivity(), "No internet Connection.", Toast.LENGTH_SHORT).show();
                            setView();
                        }

                    } else {
                        Toast.makeText(requireActivity(), group.getRm(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(requireActivity(), "Please try again later.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(requireActivity(), "Something went wrong.", Toast.LENGTH_SHORT).show();
            }

        }


        /**
         * The id from the adapter is sent under "gid" and the role under "rt", together with the
         * user id, as the body posted to the role update feed.
         */
        private String submitRequest(String role, String id) {
            HashMap<String, String> valuePairs = new HashMap<>();

            valuePairs.put("gid", id);
            valuePairs.put("uid", Constants.GroupUID);
            valuePairs.put("rt", role);

            String url = Constants.buildFeedUrl(requireActivity(), R.string.group_member_role_update_feed);
            return NetworkUtils.getNetworkResponse(url, NetworkUtils.getEntity(valuePairs));
        }
    }

    /**
     * Handles only resultCode 0; the update type defaults to -1 when the key is missing, so such
     * results match neither branch.
     */
    class BackgroundUpdateResultReceiver extends ResultReceiver {

        public BackgroundUpdateResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 0) {
                if (6 == resultData.getInt("key_update_type", -1)) {
                    if (resultData.containsKey("msgCount")) {
                        // The shared TabActivity.badgeCount is replaced only when the result
                        // carries "msgCount"; setView still runs for every type 6 result.
                        TabActivity.badgeCount = new TabActivity.BadgeCount();
                        TabActivity.badgeCount.eventCount = resultData.getInt("eCount");
                        TabActivity.badgeCount.messageCount = resultData.getInt("msgCount");
                        TabActivity.badgeCount.photosCount = resultData.getInt("pCount");
                        TabActivity.badgeCount.membersCount = resultData.getInt("mbrCount");
                        if (isAdded())
                            TabActivity.updateBadgeCounts(requireActivity(), TabActivity.badgeCount, R.id.tv_members_badge_count);
                    }
                    setView();
                }
                else if(2 == resultData.getInt("key_update_type", -1)){
                    // The service's copy replaces groupMember; when it is non-null it is saved
                    // under the current user id, and isGroupUpdated is raised before the redraw.
                    groupMember = resultData.getParcelable("key_group_members");
                    if(groupMember != null) {
                        ApplicationController.isGroupUpdated = true;
                        GroupDB.getInstance().addGroup(Constants.GroupUID, groupMember);
                        setView();
                    }
                }
            }
        }
    }

    /**
     * Sends the update type, the result receiver under "androidx.multidex.RECEIVER" and the
     * current group; any exception, including requireActivity failing after the fragment is
     * detached, is only printed.
     */
    private void startBackgroundUpdateService(int updatetype) {

        try {
            Intent intent = new Intent(requireActivity(), BackgroundUpdateIntentService.class);
            intent.putExtra("key_update_type", updatetype);
            intent.putExtra("androidx.multidex.RECEIVER", mResultReceiver);
            intent.putExtra("key_group_members", groupMember);
            requireActivity().startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens MembersInviteFragment the same way the add-members button does, so a change to one of
     * the two paths should be made in both.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tv_invite_members)
        {
                Bundle bundle = new Bundle();
                bundle.putParcelable("key_group_members",groupMember);

                FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.disallowAddToBackStack();

                Fragment fragment = new MembersInviteFragment();
                fragment.setArguments(bundle);

                fragmentTransaction.replace(R.id.fragment_container,fragment);
                fragmentTransaction.commitAllowingStateLoss();

                requireActivity().getSupportFragmentManager().executePendingTransactions();

        }
    }
}
