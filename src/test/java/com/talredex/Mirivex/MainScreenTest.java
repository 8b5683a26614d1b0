/*
 * Opens the main screens that the launcher starts and checks what they list, where taps lead and
 * how failures are shown, with the content server on port 8311 answering. Most tests first edit
 * the server's config.xml copy, because edit() asserts that the old text is present before
 * replacing it. They then run launch() to reach the started Intent and open() it as a real
 * activity. Helpers for the grid screen and for listing module names build on the base class's
 * launch, open, waitFor and press.
 */
package com.talredex.Mirivex;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mirivex.groupchat.ui.activities.group.GroupWelcome;
import com.talredex.Mirivex.Common.Activity.CommonLogin;
import com.talredex.Mirivex.Config.Model.Module;
import com.talredex.Mirivex.UI.CurveSlide.CurveSlide.CurveSlideUiMainScreen;
import com.talredex.Mirivex.UI.Grid.GridUI;
import com.talredex.Mirivex.WebView.Activity.URLWebView;

import com.talredex.Mirivex.ApplicationController.ApplicationController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import stubs.content.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screens the launcher opens, with the content server stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ServerTestBase {
    /**
     * The expected display names of the enabled modules in adapter order, each followed by a comma
     * as names() builds them, so the string ends with a comma.
     */
    private static final String ALL = "News,Athletics,Events,Bulletins,Directory,Links,Weather,Settings,Desire2Learn,"
            + "Courses,References,Campus Map,Admissions,Tip Line,Faith Services,PFT Calculator,";

    /**
     * Switches the config's primary UI from slide to grid before launching, so the launcher must
     * start GridUI. The assert fails fast if it starts another screen.
     */
    private GridUI openGrid() throws Exception {
        edit("config.xml", "primaryUI=\"slide\"", "primaryUI=\"grid\"");
        Intent main = launch();
        assertEquals(GridUI.class.getName(), main.getComponent().getClassName());
        return open(main);
    }

    /**
     * Casts every adapter item to Module, so an adapter holding any other item type fails here. An
     * empty adapter gives "".
     */
    private static String names(android.widget.Adapter adapter) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) s.append(((Module) adapter.getItem(i)).getDisplayName()).append(',');
        return s.toString();
    }

    @Test
    public void slideScreenShowsTheEnabledModules() {
        // No config edit, so the slide screen is the one launched.
        CurveSlideUiMainScreen screen = open(launch());
        TextView name = screen.findViewById(R.id.curve_ui_curvename);
        assertEquals("Events", name.getText().toString());
        // The module list is the first child of the slide list layout, not a view with its own id.
        ListView list = (ListView) ((android.view.ViewGroup) screen.findViewById(R.id.slide_list_listlayout)).getChildAt(0);
        assertEquals(ALL, names(list.getAdapter()));
    }

    @Test
    public void gridScreenOpensWhenTheConfigNamesIt() throws Exception {
        // The grid's adapter must hold the same modules in the same order as the slide list.
        GridView grid = openGrid().findViewById(R.id.grid_ui_gridview);
        assertEquals(ALL, names(grid.getAdapter()));
    }

    @Test
    public void tappingModulesOpensTheirScreens() throws Exception {
        GridUI grid = openGrid();
        GridView view = grid.findViewById(R.id.grid_ui_gridview);
        // Position 0 is News, which opens the in-app web view with the module's title and link as
        // extras. Position 4 is Directory, which opens CommonLogin instead.
        view.performItemClick(null, 0, 0);
        Intent news = shadowOf(grid).getNextStartedActivity();
        assertEquals("News", news.getStringExtra("Title"));
        assertEquals(URLWebView.class.getName(), news.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8311/v1/news.html", news.getStringExtra("Link"));
        view.performItemClick(null, 4, 0);
        Intent directory = shadowOf(grid).getNextStartedActivity();
        assertEquals(CommonLogin.class.getName(), directory.getComponent().getClassName());
    }

    @Test
    public void infoIconOpensTheSettingsModulesPage() throws Exception {
        GridUI grid = openGrid();
        grid.findViewById(R.id.grid_ui_infoView).performClick();
        // The started Intent is opened as a real activity so that its title view and loaded URL
        // can be checked.
        URLWebView info = open(shadowOf(grid).getNextStartedActivity());
        assertEquals("Settings", ((TextView) info.findViewById(R.id.url_webview_title)).getText().toString());
        assertEquals("http://127.0.0.1:8311/v1/settings.html",
                shadowOf((android.webkit.WebView) info.findViewById(R.id.url_webview_web)).getLastLoadedUrl());
    }

    @Test
    public void fiveTapsOnTheLogoOpenGroupChat() throws Exception {
        GridUI grid = openGrid();
        // Five logo clicks in a row must start GroupWelcome.
        for (int i = 0; i < 5; i++) grid.findViewById(R.id.grid_ui_logoView).performClick();
        assertEquals(GroupWelcome.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareMenuSendsTheAppByEmail() throws Exception {
        GridUI grid = openGrid();
        // A dialog is already showing once the grid opens; it is dismissed so that the dialog read
        // after the click is the share menu.
        latestDialog().dismiss();
        grid.findViewById(R.id.bottombar_mainapp_icon).performClick();
        // The share menu is a framework AlertDialog, not the androidx one, so it is cast to that
        // type to reach its list.
        ListView menu = ((android.app.AlertDialog) latestDialog()).getListView();
        assertEquals(5, menu.getCount());
        // The third of the five entries starts a chooser, and the Intent wrapped inside it has the
        // email MIME type.
        menu.performItemClick(null, 2, 0);
        Intent chooser = shadowOf(grid).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("message/rfc822", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void acceptingPushRegistersTheTokenWithTheServer() throws Exception {
        CurveSlideUiMainScreen screen = open(launch());
        // The latest dialog on the slide screen is taken to be the push prompt, and accepting it
        // sets isPushEnabled in u360prefs.
        press(AlertDialog.BUTTON_POSITIVE);
        SharedPreferences prefs = screen.getSharedPreferences("u360prefs", 0);
        assertTrue(prefs.getBoolean("isPushEnabled", false));
        // Registration reaches the server off the main thread, so the test polls until the server
        // has written its registration file in the data copy.
        waitFor(() -> Files.exists(data.resolve("pushregistrations.jsonl")));
        String stored = new String(Files.readAllBytes(data.resolve("pushregistrations.jsonl")), "UTF-8");
        // The stored line must carry a token field and the "i" value "demo". The whole file is the
        // assertion message, so it is shown if the check fails.
        assertTrue(stored, stored.contains("\"token\"") && stored.contains("\"i\":\"demo\""));
    }

    @Test
    public void reminderShowsBeforeItsDate() throws Exception {
        edit("config.xml", "hasReminder=\"false\"", "hasReminder=\"true\"");
        open(launch());
        boolean seen = false;
        // Every shown dialog is scanned, not just the latest, because another dialog may open
        // after the reminder. The |= keeps seen true once any dialog has the "Reminder" title.
        for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            View title = d.findViewById(androidx.appcompat.R.id.alertTitle);
            seen |= title != null && "Reminder".equals(((TextView) title).getText().toString());
        }
        assertTrue(seen);
    }

    @Test
    public void noEnabledModulesShowsTheNoDataDialog() throws Exception {
        // String.replace changes every enabled="true" in the config, so no module is left enabled.
        edit("config.xml", "enabled=\"true\"", "enabled=\"false\"");
        CurveSlideUiMainScreen screen = open(launch());
        // Waits for the no-data dialog by its message text, because the check runs after the feeds
        // arrive from worker threads.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing()
                && latestDialog().findViewById(android.R.id.message) != null
                && ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString().contains("active internet connection"));
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming the dialog starts the splash activity again.
        assertEquals(Mirivex.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backLeavesAScreenWithNoEnabledModules() throws Exception {
        edit("config.xml", "enabled=\"true\"", "enabled=\"false\"");
        CurveSlideUiMainScreen screen = open(launch());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void configClearedFromTheCacheIsFetchedAgainOnResume() throws Exception {
        // Built with an ActivityController instead of open(), so the same activity can be paused
        // and resumed.
        ActivityController<CurveSlideUiMainScreen> main = Robolectric.buildActivity(CurveSlideUiMainScreen.class, launch()).setup();
        File config = new File(ApplicationController.cacheDir, "Config");
        // Deleting the cached Config file forces the resume path to fetch it again.
        assertTrue(config.delete());
        main.pause().resume();
        waitFor(config::exists);
        // After the file reappears the test waits 300 ms and then idles the main looper, so
        // callbacks posted after the write run before the activity is checked for finishing.
        LockSupport.parkNanos(300_000_000L);
        ShadowLooper.idleMainLooper();
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void gridIntroLeavesTheGridAtItsMeasuredHeight() throws Exception {
        // Turns on GridUI's static intro animation flag, which the other grid tests leave at its
        // default.
        ReflectionHelpers.setStaticField(GridUI.class, "animate", true);
        GridView grid = openGrid().findViewById(R.id.grid_ui_gridview);
        int height = grid.getHeight();
        // Advances the looper clock three seconds so that the animation finishes. The layout
        // height must then end at the height measured when the grid opened.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(height, grid.getLayoutParams().height);
    }

    @Test
    public void serverDownOffersRetryWhichRepeatsTheFailedStep() throws Exception {
        server.stop();
        // With the server stopped the splash shows an error dialog instead of starting a screen,
        // so launch() returns null.
        assertNull(launch());
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Unable to retrieve data"));
        // A new server is started on the same data copy and port, and the field now holds it, so
        // the @After stop applies to this one.
        server = new ContentServer(data, 8311);
        server.start();
        // Retry repeats the failed step, which now succeeds and leads to the slide screen.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(CurveSlideUiMainScreen.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void inactiveConfigShowsRenewalAndNeverTheMainScreen() throws Exception {
        // With inActive set to true the launcher must stop at a renewal dialog and never start a
        // screen.
        edit("config.xml", "inActive=\"false\"", "inActive=\"true\"");
        assertNull(launch());
        Dialog renewal = latestDialog();
        assertTrue(((TextView) renewal.findViewById(android.R.id.message)).getText().toString().contains("no longer supported"));
        // The renewal dialog must have a window.
        assertFalse(renewal.getWindow() == null);
    }
}
