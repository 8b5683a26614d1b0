/*
 * Drives the directory module end to end under Robolectric, with each test signing in first.
 * signIn switches the config to the grid layout and taps the tile. It fills the shared login
 * prompt, then builds the directory from the intent the login starts, keeping its controller so a
 * test can pause and resume it. rows waits until the list is visible and flattens the adapter into
 * one comma-joined string, with section labels as their own items and contacts by full name.
 * search types into the search box and fires the keyboard's search action.
 */
package com.talredex.Mirivex.Directory;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talredex.Mirivex.Common.Activity.CommonLogin;
import com.talredex.Mirivex.Directory.Activity.ContactDetails;
import com.talredex.Mirivex.Directory.Activity.Directory;
import com.talredex.Mirivex.Directory.Model.Contact;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.ServerTestBase;
import com.talredex.Mirivex.UI.Grid.GridUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The protected directory module opened from the main screen, with the content server stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest extends ServerTestBase {
    /**
     * Kept in a field so the category test can pause and resume the directory after handing it the
     * filter's result.
     */
    private ActivityController<Directory> controller;
    private Directory screen;

    /** Main screen, Directory tile, the sign-in prompt, then the directory. */
    private Directory signIn(String password) throws Exception {
        // The grid main screen lets the tile be clicked by position, whereas the config as served
        // names the slide layout.
        edit("config.xml", "primaryUI=\"slide\"", "primaryUI=\"grid\"");
        GridUI grid = open(launch());
        ((GridView) grid.findViewById(R.id.grid_ui_gridview)).performItemClick(null, 4, 0);
        CommonLogin login = open(shadowOf(grid).getNextStartedActivity());
        ((EditText) login.findViewById(R.id.common_login_username)).setText("parent");
        ((EditText) login.findViewById(R.id.common_login_password)).setText(password);
        login.findViewById(R.id.common_login_submit).performClick();
        // Built through a controller rather than open, since setup runs the create, start and
        // resume steps and leaves the controller for later pause and resume.
        controller = Robolectric.buildActivity(Directory.class, shadowOf(login).getNextStartedActivity()).setup();
        return screen = controller.get();
    }

    private ListView list() {
        return screen.findViewById(R.id.directory_main_listview);
    }

    /** The rows shown once the list is up: section letters and names. */
    private String rows() {
        waitFor(() -> list().getVisibility() == View.VISIBLE);
        StringBuilder s = new StringBuilder();
        // Each adapter item is either a section label or a Contact, and labels are appended
        // through their string form. Every item gets a trailing comma, the last one included.
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            Object item = list().getAdapter().getItem(i);
            s.append(item instanceof Contact ? ((Contact) item).getFullName() : item).append(',');
        }
        return s.toString();
    }

    private void search(String text) {
        EditText box = screen.findViewById(R.id.directory_main_searchText);
        box.setText(text);
        // Firing IME_ACTION_SEARCH on the box runs the search as the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void signingInShowsTheContactsBySection() throws Exception {
        signIn("eagles2024");
        // Letter sections come first in order, and the name that starts with a digit falls under
        // "#" at the end.
        assertEquals("A,Ann Baker,B,Bea Allen,C,Carl Diaz,D,Dora Evans,E,Eli Brooks,#,4th Grade Office,", rows());
        // The sign-in is kept until the directory's logout.
        SharedPreferences prefs = screen.getSharedPreferences("", 0);
        assertEquals("parent", prefs.getString("directory_username", null));
        assertEquals("eagles2024", prefs.getString("directory_password", null));
        // The password went in the form, not in the feed URL that names the kept feed file.
        assertFalse(java.util.Arrays.toString(screen.getCacheDir().list()).contains("eagles2024"));
        // The topbar grid button opens a menu dialog; its logout entry must remove both stored
        // sign-in keys.
        screen.findViewById(R.id.common_topbar_gridbutton).performClick();
        latestDialog().findViewById(R.id.tv_logout).performClick();
        assertFalse(prefs.contains("directory_username") || prefs.contains("directory_password"));
    }

    @Test
    public void wrongPasswordShowsNoDirectory() throws Exception {
        signIn("guess");
        TextView message = screen.findViewById(R.id.directory_main_searchDirectory);
        // A refused sign-in puts the error text in the search message view and leaves the list
        // invisible; waiting on both guards against the message's default text.
        waitFor(() -> message.getVisibility() == View.VISIBLE && "Unable to load the directory".equals(message.getText().toString()));
        assertEquals(View.INVISIBLE, list().getVisibility());
        assertFalse(screen.getSharedPreferences("", 0).contains("directory_username"));
    }

    @Test
    public void pickingACategoryShowsItsContacts() throws Exception {
        signIn("eagles2024");
        rows();
        screen.findViewById(R.id.common_topbar_gridbutton).performClick();
        latestDialog().findViewById(R.id.tv_filters).performClick();
        Intent filter = shadowOf(screen).getNextStartedActivity();
        Activity filters = open(filter);
        ListView categories = filters.findViewById(R.id.common_baseretreivelistactivity_list);
        waitFor(() -> categories.getAdapter() != null);
        assertEquals("Faculty", categories.getAdapter().getItem(0));
        categories.performItemClick(null, 0, 0);
        // The filter's result intent is handed back to the directory with receiveResult, and the
        // pause and resume that follow let it reload with the chosen category.
        shadowOf(screen).receiveResult(filter, Activity.RESULT_OK, shadowOf(filters).getResultIntent());
        controller.pause().resume();
        // Four items are two section labels plus the two Faculty contacts that the next assertion
        // spells out.
        waitFor(() -> list().getAdapter().getCount() == 4);
        assertEquals("A,Ann Baker,D,Dora Evans,", rows());
    }

    @Test
    public void searchShowsMatchesOrSaysNothingMatched() throws Exception {
        signIn("eagles2024");
        rows();
        search("coach");
        // Two items are one section label and the single contact matching "coach".
        waitFor(() -> list().getAdapter().getCount() == 2);
        assertEquals("B,Bea Allen,", rows());
        search("zzz");
        // With no match, the screen shows a toast and hides the list instead of showing an empty
        // one.
        waitFor(() -> "No Results Found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, list().getVisibility());
    }

    @Test
    public void shortSearchIsRefused() throws Exception {
        signIn("eagles2024");
        rows();
        // Two characters fall below the three-character minimum, so the toast is checked at once
        // with no wait for the server.
        search("ab");
        assertEquals("Please enter 3 or more characters to search", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingASearchBringsBackTheWholeDirectory() throws Exception {
        signIn("eagles2024");
        rows();
        search("coach");
        waitFor(() -> list().getAdapter().getCount() == 2);
        screen.findViewById(R.id.directory_main_imgDelete).performClick();
        // Twelve items is the whole directory from the first test: six section labels and six
        // contacts.
        waitFor(() -> list().getAdapter().getCount() == 12);
    }

    @Test
    public void contactDetailsCallAndWrite() throws Exception {
        signIn("eagles2024");
        rows();
        // Position 1 is Ann Baker, the first contact after the "A" label at position 0.
        list().performItemClick(null, 1, 1);
        ContactDetails details = open(shadowOf(screen).getNextStartedActivity());
        TextView phone = details.findViewById(R.id.contact_details_phone);
        assertEquals("(312) 555-0101", phone.getText().toString());
        phone.performClick();
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI keeps only the digits of the displayed number, dropping the parentheses,
        // space and dash.
        assertEquals("tel:3125550101", dial.getDataString());
        details.findViewById(R.id.contact_details_email).performClick();
        Intent mail = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The actual mailto URI is passed as the failure message so a mismatch shows what was
        // sent.
        assertTrue(mail.getDataString(), mail.getDataString().equals("mailto:abaker@school.example"));
    }
}
