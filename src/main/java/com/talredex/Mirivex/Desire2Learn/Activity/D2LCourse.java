/*
 * Screen for one D2L course, given by extras orgId and courseTitle. A worker thread walks the
 * forums, then each forum's topics, then each topic's posts through signed GETs. It gathers the
 * topics in order with their posts and hands the last HTTP status and this map to the UI thread.
 * There the signing context judges the status, and on success the list is rebuilt: a members row,
 * then for each topic a compose row followed by one row per post. Coming back from any screen
 * started for a result reloads everything.
 */
package com.talredex.Mirivex.Desire2Learn.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alleria.idkeyauth.D2LOperationSecurity;
import com.google.gson.reflect.TypeToken;
import com.talredex.Mirivex.Desire2Learn.Model.Posts;
import com.talredex.Mirivex.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One course of extra "orgId": its members (D2LClasslist) and, for each discussion topic, a row to
 * compose a post and the topic's posts (D2LPostsDetails). The posts are read again when a post
 * screen returns.
 */
public class D2LCourse extends BaseDesire2Learn {

    /**
     * Gson targets; the field names match the JSON keys, which is why they keep their capitals.
     */
    static class Forum {
        int ForumId;
    }

    static class Topic {
        int ForumId;
        int TopicId;
        String Name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(getIntent().getStringExtra("courseTitle"));
        retreiveFeed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, cancel included, triggers a full reload, so posts made in the post screen
        // show up.
        retreiveFeed();
    }

    /** Reads the forums, their topics and the topics' posts, one call after the other. */
    private void retreiveFeed() {
        progressBar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            Object[] got = new Object[1];
            // A LinkedHashMap keeps topics in the order they were read, which is the row order.
            // Topic has no equals or hashCode, so each Topic object is its own key.
            final Map<Topic, List<Posts.Post>> topics = new LinkedHashMap<Topic, List<Posts.Post>>();
            String forumsUrl = getLeUrl("1.2", orgId) + "discussions/forums/";
            int status = getJson(forumsUrl, new TypeToken<ArrayList<Forum>>() {}.getType(), got);
            List<Forum> forums = status == 200 ? (List<Forum>) got[0] : new ArrayList<Forum>();
            Type topicList = new TypeToken<ArrayList<Topic>>() {}.getType();
            Type postList = new TypeToken<ArrayList<Posts.Post>>() {}.getType();
            // Both loops stop at the first non-200 status, which is then the one reported. A 200
            // at the end means every call succeeded. With no forums the status stays 200, and only
            // the members row shows.
            for (int f = 0; f < forums.size() && status == 200; f++) {
                String topicsUrl = forumsUrl + forums.get(f).ForumId + "/topics/";
                status = getJson(topicsUrl, topicList, got);
                List<Topic> forumTopics = status == 200 ? (List<Topic>) got[0] : new ArrayList<Topic>();
                for (int t = 0; t < forumTopics.size() && status == 200; t++) {
                    status = getJson(topicsUrl + forumTopics.get(t).TopicId + "/posts/", postList, got);
                    topics.put(forumTopics.get(t), (List<Posts.Post>) got[0]);
                }
            }
            // Copied to a final local because the lambda cannot capture status, which the loops
            // reassign.
            final int result = status;
            runOnUiThread(() -> setList(result, topics));
        }).start();
    }

    private void setList(int status, Map<Topic, List<Posts.Post>> topics) {
        progressBar.setVisibility(View.INVISIBLE);
        // Invalid keys sign the user out, missing permission only shows a toast, and any other
        // result that is not okay shows dialog 1. In each of these cases the earlier rows stay.
        int handleResult = userSecurity.handleResult(status, null, null);
        if (handleResult == D2LOperationSecurity.RESULT_INVALID_KEYS) {
            logout();
            return;
        } else if (handleResult == D2LOperationSecurity.RESULT_NO_PERMISSION) {
            Toast.makeText(context, R.string.d2lnopermission, Toast.LENGTH_SHORT).show();
            return;
        } else if (handleResult != D2LOperationSecurity.RESULT_OKAY) {
            showDialog(1);
            return;
        }
        // The list is cleared here rather than when a load starts, so a failed reload keeps the
        // earlier list.
        listLayout.removeAllViews();
        addRow(getString(R.string.d2lmembers), v -> {
            Intent members = new Intent(context, D2LClasslist.class);
            members.putExtra("orgId", orgId);
            members.putExtra("courseTitle", getIntent().getStringExtra("courseTitle"));
            startActivity(members);
        });
        for (final Map.Entry<Topic, List<Posts.Post>> topic : topics.entrySet()) {
            // The compose row passes the forum and topic ids with the compose flag; post rows pass
            // the Post itself as selPost.
            addRow(getString(R.string.d2lnewpost, topic.getKey().Name), v -> {
                Intent compose = new Intent(context, D2LPostsDetails.class);
                compose.putExtra("orgId", orgId);
                compose.putExtra("compose", true);
                compose.putExtra("forumId", topic.getKey().ForumId);
                compose.putExtra("topicId", topic.getKey().TopicId);
                startActivityForResult(compose, 0);
            });
            for (final Posts.Post post : topic.getValue()) {
                addRow(post.getSubject(), v -> {
                    Intent details = new Intent(context, D2LPostsDetails.class);
                    details.putExtra("orgId", orgId);
                    details.putExtra("selPost", post);
                    // Request code 0 is shared by both row kinds; onActivityResult ignores it and
                    // reloads.
                    startActivityForResult(details, 0);
                });
            }
        }
    }
}
