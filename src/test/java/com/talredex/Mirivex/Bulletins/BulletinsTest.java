/*
 * Checks the bulletins screen reached from the grid main screen. openBulletins() switches
 * config.xml to the grid layout, clicks the fourth grid item and opens the Bulletins activity it
 * starts. titles() waits for the list adapter and joins every NewsItem title, and tap() clicks a
 * row and returns the started intent, which tests open to read details, categories or a web page.
 * Some tests edit the served files before opening the screen, and one stops the server to check
 * the empty state.
 */
package com.talredex.Mirivex.Bulletins;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talredex.Mirivex.Bulletins.Activity.Bulletins;
import com.talredex.Mirivex.Bulletins.Activity.BulletinsCategories;
import com.talredex.Mirivex.Bulletins.Activity.BulletinsDetails;
import com.talredex.Mirivex.NewsFeedParser.Model.NewsItem;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.ServerTestBase;
import com.talredex.Mirivex.UI.Grid.GridUI;
import com.talredex.Mirivex.WebView.Activity.URLWebViewAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The bulletins module opened from the main screen, with the content server stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class BulletinsTest extends ServerTestBase {

    private Bulletins openBulletins() throws Exception {
        // primaryUI is switched from slide to grid so the launched main screen is a GridUI whose
        // items can be clicked by position.
        edit("config.xml", "primaryUI=\"slide\"", "primaryUI=\"grid\"");
        GridUI grid = open(launch());
        ((GridView) grid.findViewById(R.id.grid_ui_gridview)).performItemClick(null, 3, 0);
        return open(shadowOf(grid).getNextStartedActivity());
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(R.id.common_baseretreivelistactivity_list);
    }

    private static String titles(ListView list) {
        waitFor(() -> list.getAdapter() != null);
        StringBuilder s = new StringBuilder();
        // Every title is followed by a comma, the last one included, so four bulletins give a
        // string that ends in a comma.
        for (int i = 0; i < list.getAdapter().getCount(); i++) s.append(((NewsItem) list.getAdapter().getItem(i)).getTitle()).append(',');
        return s.toString();
    }

    /** Taps row position and returns the screen it starts. */
    private static Intent tap(Activity screen, int position) {
        ListView list = list(screen);
        // A freshly inflated row is passed as the clicked view, and the position doubles as the
        // id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void listShowsTheModulesBulletins() throws Exception {
        Bulletins screen = openBulletins();
        assertEquals("Bulletins", ((TextView) screen.findViewById(R.id.common_topbar_title)).getText().toString());
        assertEquals("Soccer finals on Saturday,Science fair winners,Spring concert program,Track team tryouts,", titles(list(screen)));
        android.view.View row = list(screen).getAdapter().getView(0, null, list(screen));
        assertEquals("Cheer the Eagles on at the stadium.", ((TextView) row.findViewById(R.id.bulletins_row_desc)).getText().toString());
        assertEquals("May 06, 2024", ((TextView) row.findViewById(R.id.bulletins_row_date)).getText().toString());
        // Scrolled into a recycled row, an item without a short description shows none.
        row = list(screen).getAdapter().getView(3, row, list(screen));
        assertEquals("", ((TextView) row.findViewById(R.id.bulletins_row_desc)).getText().toString());
    }

    @Test
    public void openedBulletinIsMarkedReadAndStaysRead() throws Exception {
        Bulletins screen = openBulletins();
        titles(list(screen));
        // Opening row 1 must clear its unread dot, while row 0 keeps its dot.
        tap(screen, 1);
        ListView list = list(screen);
        assertNull(((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.bulletins_row_dot)).getDrawable());
        assertNotNull(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.bulletins_row_dot)).getDrawable());
        // Finishing and reopening from the same intent checks that the read state survives a new
        // screen and adapter, not just the old ones.
        screen.finish();
        Bulletins again = open(screen.getIntent());
        titles(list(again));
        assertNull(((ImageView) list(again).getAdapter().getView(1, null, list(again)).findViewById(R.id.bulletins_row_dot)).getDrawable());
    }

    @Test
    public void categoryFilterListsOneCategoryAndOpensTheTappedItem() throws Exception {
        Bulletins screen = openBulletins();
        titles(list(screen));
        assertEquals("Categories", ((TextView) screen.findViewById(R.id.common_topbar_righttext)).getText().toString());
        // The top bar's right arrow starts the categories screen. Its intent is kept so the result
        // can be delivered against it.
        screen.findViewById(R.id.common_topbar_rightarrow).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        BulletinsCategories categories = open(pick);
        assertEquals(4, list(categories).getAdapter().getCount());
        assertEquals("Sports", list(categories).getAdapter().getItem(1));
        // Clicking the second category, Sports, sets the categories screen's result, and
        // receiveResult then hands that result intent to the bulletins screen.
        list(categories).performItemClick(null, 1, 1);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(categories).getResultIntent());
        // Only the two Sports bulletins must remain. Tapping row 1 of the filtered list then opens
        // Track team tryouts, not the unfiltered list's second item.
        waitFor(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getCount() == 2);
        assertEquals("Soccer finals on Saturday,Track team tryouts,", titles(list(screen)));
        NewsItem opened = tap(screen, 1).getParcelableExtra("details");
        assertEquals("Track team tryouts", opened.getTitle());
    }

    @Test
    public void openingABulletinShowsItsTextOrItsAttachment() throws Exception {
        Bulletins screen = openBulletins();
        titles(list(screen));
        Intent details = tap(screen, 0);
        assertEquals(BulletinsDetails.class.getName(), details.getComponent().getClassName());
        BulletinsDetails page = open(details);
        assertEquals("Soccer finals on Saturday", ((TextView) page.findViewById(R.id.bulletins_details_title)).getText().toString());
        assertEquals("The varsity team plays the finals at 10 am. Buses leave at 8:30.",
                ((TextView) page.findViewById(R.id.bulletins_details_desc)).getText().toString().trim());
        // Row 2 must open URLWebViewAPI with its attachment URL instead of the details screen.
        Intent attachment = tap(screen, 2);
        assertEquals(URLWebViewAPI.class.getName(), attachment.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8311/v1/concert.pdf", attachment.getStringExtra("Url"));
    }

    @Test
    public void aBulletinWithoutTextOrAttachmentOpensItsLink() throws Exception {
        // Replaces the first bulletin's HTML text in bulletins.json with an empty string. Tapping
        // that bulletin must then open its link in URLWebViewAPI.
        edit("bulletins.json", "\"<p>The varsity team plays the finals at 10 am. Buses leave at 8:30.</p>\"", "\"\"");
        Bulletins screen = openBulletins();
        titles(list(screen));
        Intent link = tap(screen, 0);
        assertEquals(URLWebViewAPI.class.getName(), link.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8311/v1/links.html", link.getStringExtra("Url"));
    }

    @Test
    public void unreachableServerShowsNoBulletins() throws Exception {
        edit("config.xml", "primaryUI=\"slide\"", "primaryUI=\"grid\"");
        GridUI grid = open(launch());
        // The server stops after the main screen is up but before the bulletins screen loads, so
        // only the bulletin fetch meets an unreachable server.
        server.stop();
        ((GridView) grid.findViewById(R.id.grid_ui_gridview)).performItemClick(null, 3, 0);
        Bulletins screen = open(shadowOf(grid).getNextStartedActivity());
        TextView empty = screen.findViewById(R.id.empty);
        waitFor(() -> "No bulletins available".equals(empty.getText().toString()));
        server = null;
    }
}
