/*
 * Opens URLWebViewAPI, the in-app browser, from an Intent carrying a Url and a Title. The tests
 * check the page it loads and its title. They also check how its WebViewClient hands mailto and
 * tel links to other apps, how its WebChromeClient waits for the user before granting a page the
 * location, and that the useBrowser extra sends the page to an outside browser instead.
 */
package com.talredex.Mirivex.WebView;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.talredex.Mirivex.R;
import com.talredex.Mirivex.ServerTestBase;
import com.talredex.Mirivex.WebView.Activity.URLWebViewAPI;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-app browser, as a bulletin or a notification opens it. */
@RunWith(RobolectricTestRunner.class)
public class URLWebViewAPITest extends ServerTestBase {

    /**
     * Builds the Intent the browser expects, with the page in "Url" and a fixed "Links" title.
     */
    private static Intent page(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), URLWebViewAPI.class).putExtra("Url", url).putExtra("Title", "Links");
    }

    @Test
    public void loadsThePageAndHandsMailtoAndTelLinksOn() {
        URLWebViewAPI browser = open(page("http://127.0.0.1:8311/v1/links.html"));
        WebView web = browser.findViewById(R.id.webview_main_webview);
        // The page loads after the activity is set up, so the test polls until the WebView's last
        // loaded URL is the page.
        waitFor(() -> "http://127.0.0.1:8311/v1/links.html".equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals("Links", ((TextView) browser.findViewById(R.id.common_topbar_title)).getText().toString());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning true means the browser handled the link itself, here by starting an
        // ACTION_VIEW Intent whose data is the mailto address.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:admissions@example.edu"));
        Intent mail = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:admissions@example.edu", mail.getData().toString());
        // A tel link is handed off the same way, as the next started activity's data.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:5551234567"));
        assertEquals("tel:5551234567", shadowOf(browser).getNextStartedActivity().getData().toString());
    }

    @Test
    public void aPageGetsTheLocationOnlyWhenTheUserAllows() {
        URLWebViewAPI browser = open(page("http://127.0.0.1:8311/v1/weather.html"));
        WebView web = browser.findViewById(R.id.webview_main_webview);
        // A one-element array, because the lambda can only capture an effectively final variable.
        // It stays null until the callback runs.
        Boolean[] allowed = {null};
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1:8311",
                (origin, allow, retain) -> allowed[0] = allow);
        // The prompt only shows a dialog, and the page gets no answer until the user presses a
        // button.
        assertNull(allowed[0]);
        // The positive button passes allow = true to the geolocation callback.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Boolean.TRUE, allowed[0]);
    }

    @Test
    public void aLinkForTheBrowserLeavesTheApp() {
        // With useBrowser set, the activity starts ACTION_VIEW for the page's URL and finishes
        // instead of showing the page itself.
        URLWebViewAPI browser = open(page("http://127.0.0.1:8311/v1/links.html").putExtra("useBrowser", true));
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:8311/v1/links.html", view.getData().toString());
        assertTrue(browser.isFinishing());
    }
}
