/*
 * Entry screen of the D2L module. With no stored keys it needs extras username and password: a
 * worker thread signs in, and on success the new session is restored and the courses are loaded. A
 * missing user name or a failed sign-in sends the user back to the sign-in screen. With stored
 * keys, onResume loads the enrollments once. Each enrollment becomes a row that opens D2LCourse
 * with its org unit id and name.
 */
package com.talredex.Mirivex.Desire2Learn.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alleria.idkeyauth.D2LOperationSecurity;
import com.talredex.Mirivex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Desire2Learn module: signs in with the user name and password of the module's sign-in
 * screen unless D2L keys are stored, then lists the user's courses. A course opens D2LCourse.
 */
public class D2LCourses extends BaseDesire2Learn {

    /** The enrollments call's answer, as far as it is read. */
    static class Enrollments {
        /**
         * Starts empty, so an answer without an Items key leaves an empty list.
         */
        List<Item> Items = new ArrayList<Item>();

        static class Item {
            OrgUnit OrgUnit;
        }

        static class OrgUnit {
            int Id;
            String Name;
        }
    }

    /**
     * Set when a load starts, so onResume loads only once and returning from a course does not
     * fetch again.
     */
    private boolean loaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("Title");
        setActivityTitle(title != null ? title : getString(R.string.d2lcourses));
        if (userSecurity == null) {
            final String userName = getIntent().getStringExtra("username");
            final String password = getIntent().getStringExtra("password");
            // With no user name there is nothing to sign in with, so the user goes back to the
            // sign-in screen.
            if (userName == null) {
                logout();
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
            new Thread(() -> {
                final boolean signedIn = signIn(context, userName, password);
                runOnUiThread(() -> {
                    if (!signedIn) {
                        Toast.makeText(context, R.string.d2lloginfailed, Toast.LENGTH_SHORT).show();
                        logout();
                        return;
                    }
                    // Builds the signing context from the keys signIn has just stored, before the
                    // first call is made.
                    userSecurity = restoreSession();
                    retreiveFeed();
                });
            }).start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the sign-in path userSecurity is still null here, so the sign-in callback starts the
        // load instead.
        if (userSecurity != null && !loaded) {
            retreiveFeed();
        }
    }

    private void retreiveFeed() {
        loaded = true;
        progressBar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            final Object[] enrollments = new Object[1];
            // The path comes from a string resource. Status 0 means no answer came, and
            // enrollments[0] is set only on a 200.
            final int status = getJson(getString(R.string.d2lenrollments), Enrollments.class, enrollments);
            runOnUiThread(() -> setList(status, (Enrollments) enrollments[0]));
        }).start();
    }

    private void setList(int status, Enrollments enrollments) {
        progressBar.setVisibility(View.INVISIBLE);
        int handleResult = userSecurity.handleResult(status, null, null);
        if (handleResult == D2LOperationSecurity.RESULT_INVALID_KEYS) {
            logout();
        } else if (handleResult == D2LOperationSecurity.RESULT_NO_PERMISSION) {
            Toast.makeText(context, R.string.d2lnopermission, Toast.LENGTH_SHORT).show();
        } else if (handleResult != D2LOperationSecurity.RESULT_OKAY) {
            showDialog(1);
        } else if (enrollments.Items.isEmpty()) {
            showDialog(0);
        } else {
            listLayout.removeAllViews();
            for (final Enrollments.Item item : enrollments.Items) {
                addRow(item.OrgUnit.Name, v -> {
                    Intent course = new Intent(context, D2LCourse.class);
                    // The id is passed as a string because the base class reads orgId with
                    // getStringExtra.
                    course.putExtra("orgId", String.valueOf(item.OrgUnit.Id));
                    course.putExtra("courseTitle", item.OrgUnit.Name);
                    addTrackEvent("Desire2Learn", "Course Selected", item.OrgUnit.Name, 0);
                    startActivity(course);
                });
            }
        }
    }
}
