/*
 * Runs the D2L screens under Robolectric against a service the base class answers from editable
 * JSON files, covering sign-in, course and class lists, member profiles with grades, posts and
 * replies, and failures such as expired or refused keys. Most tests start from signInToCourse and
 * move on with tap, which takes a row's label and returns the next screen. Failure tests edit a
 * JSON file so a request fails, then restore it and call leaveAndReturn to check that the screen
 * asks again on resume. Posting tests read posts.json back through d2lFile to see what the service
 * stored, and key tests check the d2lUserKey preference.
 */
package com.talredex.Mirivex.Desire2Learn.Activity;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.CommonLogin;
import com.talredex.Mirivex.Config.Model.Module;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.UI.Grid.GridUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Desire2Learn screens with the D2L stand-in answering the signed calls. */
@RunWith(RobolectricTestRunner.class)
public class D2LTest extends D2LTestBase {

    /**
     * Reads a TextView's text by id under any parent view, whether a row or the window's decor
     * view.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Each child of the profile table gives one Header: value string, such as Nickname: Janie, in
     * table order.
     */
    private static List<String> profileRows(D2LProfile profile) {
        List<String> rows = new ArrayList<>();
        LinearLayout table = profile.findViewById(R.id.d2l_profiletable);
        for (int i = 0; i < table.getChildCount(); i++) {
            rows.add(text(table.getChildAt(i), R.id.d2l_profile_row_header) + ": " + text(table.getChildAt(i), R.id.d2l_profile_row_value));
        }
        return rows;
    }

    private static String write(D2LPostsDetails post, String subject, String message) {
        ((EditText) post.findViewById(R.id.d2l_post_subject_field)).setText(subject);
        ((EditText) post.findViewById(R.id.d2l_post_message_field)).setText(message);
        post.findViewById(R.id.d2l_post_postbtn).performClick();
        // Waits for the screen to close only when both fields are filled; an empty field keeps it
        // open, so waiting then would never end. The latest toast is returned either way.
        if (!subject.isEmpty() && !message.isEmpty()) waitFor(post::isFinishing);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The user leaves the screen and comes back to it. */
    private static void leaveAndReturn(Activity screen) {
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Pause then resume go through Instrumentation so the activity's own callbacks run; the
        // retry tests rely on the resume to repeat a failed request.
        system.callActivityOnPause(screen);
        system.callActivityOnResume(screen);
    }

    private static void waitForDialog() {
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
    }

    @Test
    public void aClassListThatFailedIsAskedForAgainOnReturn() throws Exception {
        D2LCourse course = signInToCourse("jdoe", "learn123", "Biology 101");
        // Changing the course Id in courses.json makes the class-list request fail with a dialog;
        // after restoring it and returning, the three members must load.
        editD2L("courses.json", "\"Id\": 6606", "\"Id\": 6699");
        D2LClasslist members = tap(course, "Members");
        waitForDialog();
        editD2L("courses.json", "\"Id\": 6699", "\"Id\": 6606");
        leaveAndReturn(members);
        waitFor(() -> rows(members).size() == 3);
    }

    @Test
    public void aProfileThatFailedIsAskedForAgainAndAnUngradedItemHasNoPercentage() throws Exception {
        D2LClasslist members = tap(signInToCourse("mreyes", "teach123", "Biology 101"), "Members");
        waitFor(() -> rows(members).contains("Jane Doe"));
        // The first edit breaks this member's profile request; the second adds an ungraded Final
        // item shown as - / 10.
        editD2L("users.json", "\"Pr1002\"", "\"Pr1002x\"");
        editD2L("courses.json", "\"2 / 3\"}", "\"2 / 3\"}, {\"GradeObjectName\": \"Final\", \"GradeObjectType\": 1, \"DisplayedGrade\": \"- / 10\"}");
        D2LProfile profile = tap(members, "Jane Doe");
        waitForDialog();
        editD2L("users.json", "\"Pr1002x\"", "\"Pr1002\"");
        leaveAndReturn(profile);
        waitFor(() -> profileRows(profile).contains("Nickname: Janie"));
        profile.findViewById(R.id.d2l_gradestab).performClick();
        // Child 3 is the fourth grade row, the added Final item; its grade label is empty, so the
        // joined text is Final + space + - / 10 + space + empty, ending in a space.
        View last = ((TableLayout) profile.findViewById(R.id.d2lgrades_table_layout)).getChildAt(3);
        assertEquals("Final - / 10 ", text(last, R.id.d2l_grades_gradeitemlabel) + " " + text(last, R.id.d2l_grades_pointslabel)
                + " " + text(last, R.id.d2l_grades_gradelabel));
    }

    @Test
    public void signInFromTheModuleAndOpenACoursesClassList() throws Exception {
        edit("config.xml", "primaryUI=\"slide\"", "primaryUI=\"grid\"");
        ApplicationController.d2lHostUrl = null;
        GridUI grid = open(launch());
        GridView modules = grid.findViewById(R.id.grid_ui_gridview);
        for (int i = 0; i < modules.getCount(); i++) {
            // Clicks the grid item whose module id is 54, which starts the login screen.
            if (((Module) modules.getAdapter().getItem(i)).getId() == 54) modules.performItemClick(null, i, 0);
        }
        CommonLogin login = open(shadowOf(grid).getNextStartedActivity());
        ((EditText) login.findViewById(R.id.common_login_username)).setText("jdoe");
        ((EditText) login.findViewById(R.id.common_login_password)).setText("learn123");
        login.findViewById(R.id.common_login_submit).performClick();
        D2LCourses courses = open(shadowOf(login).getNextStartedActivity());
        waitFor(() -> rows(courses).size() == 2);
        assertEquals(Arrays.asList("Biology 101", "Chemistry 110"), rows(courses));
        // A successful sign-in stores the user key in preferences; the expired-key and
        // wrong-password tests check that it is removed or never written.
        assertNotNull(ApplicationController.getPrefs().getString("d2lUserKey", null));

        D2LClasslist members = tap(tap(courses, "Biology 101"), "Members");
        waitFor(() -> rows(members).size() == 3);
        assertEquals(Arrays.asList("Maria Reyes", "Jane Doe", "Sam Lee"), rows(members));
        // The screen title lives in the window's decor view, so it is read from there.
        assertEquals("Members", text(members.getWindow().getDecorView(), R.id.d2l_main_title));
    }

    @Test
    public void aMembersProfileAndGradesShowOnTheirTwoTabs() {
        D2LProfile profile = tap(tap(signInToCourse("mreyes", "teach123", "Biology 101"), "Members"), "Jane Doe");
        // Waits for at least one profile row before the email and rows are read.
        waitFor(() -> profileRows(profile).size() > 0);
        assertEquals("jane.doe@school.example", text(profile.getWindow().getDecorView(), R.id.d2l_profile_email));
        List<String> rows = profileRows(profile);
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Nickname: Janie", "HomeTown: Springfield",
                "Hobbies: Chess, rowing", "Twitter: https://twitter.com/janedoe")));
        // No row mentions HighSchool, so that field is left off the profile.
        assertFalse(rows.toString(), rows.toString().contains("HighSchool"));

        profile.findViewById(R.id.d2l_gradestab).performClick();
        TableLayout grades = profile.findViewById(R.id.d2lgrades_table_layout);
        waitFor(() -> grades.getChildCount() > 0);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < grades.getChildCount(); i++) {
            // Only TableRow children are grade rows; other children are skipped.
            if (grades.getChildAt(i) instanceof TableRow) {
                View row = grades.getChildAt(i);
                shown.add(text(row, R.id.d2l_grades_gradeitemlabel) + " | " + text(row, R.id.d2l_grades_pointslabel)
                        + " | " + text(row, R.id.d2l_grades_gradelabel));
            }
        }
        // Each entry joins item, points and grade: 8 / 10 shows as 80%, 2 / 3 as 66%, and the
        // pass/fail item shows Pass instead of a percentage.
        assertEquals(Arrays.asList("Quiz 1 | 8 / 10 | 80%", "Lab Safety | 1 / 1 | Pass", "Midterm | 2 / 3 | 66%"), shown);
        // The grades tab takes the profile table out of the view tree, and the profile tab puts it
        // back.
        assertNull(profile.findViewById(R.id.d2l_profiletable));
        profile.findViewById(R.id.d2l_profiletab).performClick();
        assertNotNull(profile.findViewById(R.id.d2l_profiletable));
    }

    @Test
    public void readAPostAndReplyAndTheReplyIsListed() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The publish date is formatted in the default time zone, so it is pinned for a fixed
        // expected string and restored in finally for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            D2LCourse course = signInToCourse("jdoe", "learn123", "Biology 101");
            D2LPostsDetails post = tap(course, "Welcome to Biology 101");
            View screen = post.getWindow().getDecorView();
            assertEquals("Welcome to Biology 101", text(screen, R.id.d2l_post_title));
            assertEquals("Tue. May 07, 2013 08:05:00 AM", text(screen, R.id.d2l_post_publishdate));
            assertEquals("Please introduce yourself to the class.", text(screen, R.id.d2l_post_message).trim());

            post.findViewById(R.id.d2l_post_replybtn).performClick();
            // The reply button fills the subject with Re: and the post title.
            assertEquals("Re: Welcome to Biology 101", text(screen, R.id.d2l_post_subject_field));
            assertEquals("Reply Successfull", write(post, "Re: Welcome to Biology 101", "Hi, I am Jane."));
            assertTrue(post.isFinishing());
            // The screen finishes with result code 1, the code the course screen is handed below
            // to reload.
            assertEquals(1, shadowOf(post).getResultCode());
            String stored = d2lFile("posts.json");
            // The stored reply points at the original post with ParentPostId 100 and carries
            // PostingUserId 1002.
            assertTrue(stored, stored.contains("\"ParentPostId\": 100") && stored.contains("\"PostingUserId\": 1002"));

            // Delivering result code 1 to the course screen makes it fetch the posts again, and
            // the reply appears in its rows.
            shadowOf(course).receiveResult(new Intent(course, D2LPostsDetails.class), 1, new Intent());
            waitFor(() -> rows(course).contains("Re: Welcome to Biology 101"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void composeANewPost() throws Exception {
        D2LPostsDetails compose = tap(signInToCourse("jdoe", "learn123", "Biology 101"), "New post in Introductions");
        assertEquals("Compose", text(compose.getWindow().getDecorView(), R.id.d2l_main_title));
        // A new post has no original to show, so the post layout is hidden.
        assertEquals(View.GONE, compose.findViewById(R.id.d2l_post_layout).getVisibility());
        assertEquals("Reply Successfull", write(compose, "Lab partners?", "Anyone free on Friday? ✓"));
        String stored = d2lFile("posts.json");
        // The stored post has a null parent and keeps the check mark intact.
        assertTrue(stored, stored.contains("\"Subject\": \"Lab partners?\"") && stored.contains("\"ParentPostId\": null")
                && stored.contains("Anyone free on Friday? ✓"));
    }

    @Test
    public void anExpiredKeyLogsOut() throws Exception {
        D2LCourse course = signInToCourse("jdoe", "learn123", "Biology 101");
        // A lifetime of -1 seconds makes the stored key already expired: the next call closes the
        // class list, starts CommonLogin with activity_name set to D2LCourses and removes the key.
        editD2L("app.json", "\"KeyLifetimeSeconds\": 2592000", "\"KeyLifetimeSeconds\": -1");
        D2LClasslist members = tap(course, "Members");
        waitFor(members::isFinishing);
        Intent login = shadowOf(members).getNextStartedActivity();
        assertEquals(CommonLogin.class.getName(), login.getComponent().getClassName());
        assertEquals(D2LCourses.class.getName(), login.getStringExtra("activity_name"));
        assertNull(ApplicationController.getPrefs().getString("d2lUserKey", null));
    }

    @Test
    public void aRefusedKeyShowsNoPermission() {
        D2LCourse course = signInToCourse("jdoe", "learn123", "Biology 101");
        // A key the service refuses gives the permission toast instead; unlike the expired case,
        // the screen stays open with no rows.
        ApplicationController.getPrefs().edit().putString("d2lUserKey", "not-the-key").commit();
        D2LClasslist members = tap(course, "Members");
        waitFor(() -> "No Permission For This Operation".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(rows(members).isEmpty());
        assertFalse(members.isFinishing());
    }

    @Test
    public void aWrongPasswordStoresNoKeysAndAsksAgain() {
        // With a wrong password the course screen closes after a Login failed toast, starts
        // CommonLogin again and stores no key.
        D2LCourses courses = open(signIn("jdoe", "wrong"));
        waitFor(courses::isFinishing);
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        assertEquals(CommonLogin.class.getName(), shadowOf(courses).getNextStartedActivity().getComponent().getClassName());
        assertNull(ApplicationController.getPrefs().getString("d2lUserKey", null));
    }

    @Test
    public void aStudentGetsNoGradesOfAClassmate() {
        D2LProfile profile = tap(tap(signInToCourse("jdoe", "learn123", "Biology 101"), "Members"), "Sam Lee");
        waitFor(() -> profileRows(profile).contains("Nickname: Sam"));
        profile.findViewById(R.id.d2l_gradestab).performClick();
        // The no-grades label fills after the request returns, so the check waits for any text
        // first; the grade table stays empty.
        waitFor(() -> text(profile.getWindow().getDecorView(), R.id.d2l_grades_nogradeslabel).length() > 0);
        assertEquals("No Grades Associated With this User", text(profile.getWindow().getDecorView(), R.id.d2l_grades_nogradeslabel));
        assertEquals(0, ((TableLayout) profile.findViewById(R.id.d2lgrades_table_layout)).getChildCount());
    }

    @Test
    public void aPostWithoutSubjectIsNotSent() throws Exception {
        D2LPostsDetails compose = tap(signInToCourse("jdoe", "learn123", "Biology 101"), "New post in Introductions");
        // An empty subject is refused with a toast before anything is sent: the screen stays open
        // and posts.json never gets the message.
        assertEquals("Subject Empty", write(compose, "", "No subject here"));
        assertFalse(compose.isFinishing());
        assertFalse(d2lFile("posts.json").contains("No subject here"));
    }
}
