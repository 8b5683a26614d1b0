package com.talredex.Mirivex.FaithService;

import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixrizo.AirliftWing439.CustomFaithBible;
import com.ixrizo.AirliftWing439.CustomFaithServiceLanding;
import com.ixrizo.AirliftWing439.R;
import com.talredex.Mirivex.FaithService.Activity.DailyReadings;
import com.talredex.Mirivex.FaithService.Activity.FaithContact;
import com.talredex.Mirivex.FaithService.Activity.FaithPrayer;
import com.talredex.Mirivex.FaithService.Activity.FaithSaintLanding;
import com.talredex.Mirivex.FaithService.Activity.FaithSchedule;
import com.talredex.Mirivex.FaithService.Model.Bible;
import com.talredex.Mirivex.ActivityPicker;
import com.talredex.Mirivex.ServerTestBase;
import com.talredex.Mirivex.WebView.Activity.URLWebView;
import com.talredex.Mirivex.WebView.Activity.URLWebViewAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.content.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The faith services landing (module 35), its sub-modules and the Bible picker. */
@RunWith(RobolectricTestRunner.class)
public class FaithTest extends ServerTestBase {

    private CustomFaithServiceLanding openLanding() {
        CustomFaithServiceLanding landing = openModule(35, "Faith Services");
        // Rows appear only after the landing's feed loads, so the helper waits until at least one
        // is drawn.
        waitFor(() -> rows(landing).getChildCount() > 0);
        return landing;
    }

    private static ViewGroup rows(CustomFaithServiceLanding landing) {
        ViewGroup container = landing.findViewById(R.id.faithservice_landing_listlayout);
        // Before loading, the empty container itself is returned so callers see zero children;
        // afterwards the rows sit inside its first child.
        return container.getChildCount() == 0 ? container : (ViewGroup) container.getChildAt(0);
    }

    private static List<String> quotes(View screen) {
        ViewFlipper flipper = screen.findViewById(R.id.faithservice_quote_flipper);
        List<String> quotes = new ArrayList<>();
        // Each flipper child is cast to TextView and read as one quote.
        for (int i = 0; i < flipper.getChildCount(); i++) quotes.add(((TextView) flipper.getChildAt(i)).getText().toString());
        return quotes;
    }

    @Test
    public void landingListsTheEnabledSubModulesAndOpensEach() {
        CustomFaithServiceLanding landing = openLanding();
        ViewGroup rows = rows(landing);
        // The two arrays run in parallel: index i pairs a row title with the activity class its
        // tap must start.
        Class<?>[] screens = {FaithPrayer.class, FaithSaintLanding.class, DailyReadings.class, CustomFaithBible.class,
                FaithSchedule.class, FaithContact.class, URLWebViewAPI.class};
        String[] titles = {"Prayers", "Saint of the Day", "Daily Readings", "The Bible", "Mass Schedule",
                "Campus Ministry", "Resources"};
        assertEquals(titles.length, rows.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            View row = rows.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.ui_curvedlist_title)).getText().toString());
            // Each click queues one started intent, read at once so the next iteration sees only
            // its own.
            row.performClick();
            Intent next = shadowOf(landing).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        // Each expected quote is its text and reference, ending with a space as the landing
        // renders it.
        assertEquals("[Be still, and know that I am God. Psalm 46:10 , The LORD is my shepherd; I shall not want. Psalm 23:1 ]",
                quotes(landing.getWindow().getDecorView()).toString());

        // Tapping Prayers again, this time opening it, checks that the web view loads the server's
        // prayers page under the row's title.
        rows.getChildAt(0).performClick();
        URLWebView prayers = open(shadowOf(landing).getNextStartedActivity());
        assertEquals("http://127.0.0.1:8311/v1/faith/prayers.html",
                shadowOf((android.webkit.WebView) prayers.findViewById(com.talredex.Mirivex.R.id.url_webview_web)).getLastLoadedUrl());
        assertEquals("Prayers", ((TextView) prayers.findViewById(com.talredex.Mirivex.R.id.url_webview_title)).getText().toString());
    }

    @Test
    public void bibleOpensTheChosenBookAndChapter() throws Exception {
        CustomFaithServiceLanding landing = openLanding();
        // Row 3 is The Bible, as in the titles array above.
        rows(landing).getChildAt(3).performClick();
        CustomFaithBible bible = open(shadowOf(landing).getNextStartedActivity());
        Spinner books = bible.findViewById(R.id.faithservice_biblepicker_bookSpinner);
        waitFor(() -> books.getAdapter() != null);
        assertEquals(2, quotes(bible.getWindow().getDecorView()).size());
        // Item 3 compares equal to a plain String while item 4 is read as a Bible.Book, so the
        // adapter mixes section headings with books.
        assertEquals("New Testament : Gospels", books.getAdapter().getItem(3));
        Spinner chapters = bible.findViewById(R.id.faithservice_biblepicker_chapterSpinner);
        books.setSelection(4);
        // Idling the main looper lets the selection listener run and refill the chapter spinner
        // before it is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("John", ((Bible.Book) books.getSelectedItem()).getTitle());
        assertEquals(1, chapters.getAdapter().getCount());
        // Checking the spinner's own count as well as its adapter's shows the spinner took the new
        // data.
        assertEquals(1, chapters.getCount());
        // Book position 1 is Genesis with two chapters; chapter index 1 then picks chapter 2, as
        // the expected link shows.
        books.setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, chapters.getAdapter().getCount());
        assertEquals(2, chapters.getCount());
        chapters.setSelection(1);
        bible.findViewById(R.id.faithservice_biblepicker_submitImage).performClick();
        URLWebView chapter = open(shadowOf(bible).getNextStartedActivity());
        String link = shadowOf((android.webkit.WebView) chapter.findViewById(com.talredex.Mirivex.R.id.url_webview_web)).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:8311/v1/biblechapter?book=Genesis&chapter=2", link);
        try (InputStream page = new URL(link).openStream()) {
            String text = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text, text.contains("<h1>Genesis 2</h1>") && text.contains("And on the seventh day God ended his work"));
        }
    }

    @Test
    public void returningToTheLandingKeepsEachQuoteOnce() {
        // Built through a controller rather than openModule so the landing can be paused and
        // resumed.
        ActivityController<CustomFaithServiceLanding> controller = Robolectric.buildActivity(CustomFaithServiceLanding.class,
                ActivityPicker.pickActivity(RuntimeEnvironment.getApplication(), 35, 9999, null, "Faith Services", null)).setup();
        CustomFaithServiceLanding landing = controller.get();
        waitFor(() -> rows(landing).getChildCount() > 0);
        ViewGroup first = rows(landing);
        controller.pause().resume();
        // Resuming rebuilds the list, so the wait asks for a new first child to tell the refreshed
        // rows from the old ones.
        waitFor(() -> rows(landing) != first && rows(landing).getChildCount() > 0);
        // Reloading must not add the quotes a second time; the flipper still holds two.
        assertEquals(2, quotes(landing.getWindow().getDecorView()).size());
        rows(landing).getChildAt(3).performClick();
        // The Bible row hands the quotes on as a string-list extra, which also holds just two.
        assertEquals(2, shadowOf(landing).getNextStartedActivity().getStringArrayListExtra("quotes").size());
    }

    @Test
    public void bibleShowsWhenOnlyTheFirstTryFails() {
        boolean[] failed = {false};
        List<ContentServer.Feed> feeds = ReflectionHelpers.getField(server, "feeds");
        feeds.add(0, (exchange, path, query, dir) -> {
            // Only the first faithbible.json request is answered, with a 503 and an empty body;
            // returning false passes every other request to the normal handlers.
            if (failed[0] || !path.endsWith("faithbible.json")) return false;
            failed[0] = true;
            ContentServer.send(exchange, 503, "text/plain", new byte[0]);
            return true;
        });
        CustomFaithBible bible = open(new Intent(RuntimeEnvironment.getApplication(), CustomFaithBible.class)
                .putStringArrayListExtra("quotes", new ArrayList<>()));
        Spinner books = bible.findViewById(R.id.faithservice_biblepicker_bookSpinner);
        // The wait also ends if an error dialog shows, in which case the adapter check below fails
        // instead of the wait timing out.
        waitFor(() -> books.getAdapter() != null || latestDialog() != null);
        assertTrue(failed[0]);
        assertEquals("New Testament : Gospels", books.getAdapter().getItem(3));
    }

    @Test
    public void emptyBibleFeedSaysSoAndOkCloses() throws Exception {
        // Overwriting bible.json gives the feed valid JSON with no testaments, which the screen
        // must treat as a load error.
        java.nio.file.Files.write(data.resolve("bible.json"), "{\"testaments\": []}".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomFaithBible.class)
                .putStringArrayListExtra("quotes", new ArrayList<>());
        CustomFaithBible bible = open(intent);
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(bible.getString(R.string.frame_load_error),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        // Pressing the dialog's positive button must finish the Bible screen, not just dismiss the
        // dialog.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(bible.isFinishing());
    }
}
