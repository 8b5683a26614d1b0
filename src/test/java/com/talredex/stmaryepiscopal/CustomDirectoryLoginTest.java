/*
 * Checks this white label's directory login, which signs in by filling in the school portal's own
 * login page inside a web view. Each test types credentials into the native form and submits them.
 * portalShows then plays the browser's part by reporting each page the portal would reach: the
 * login page first, then either a directory page or a failure page.
 */
package com.talredex.stmaryepiscopal;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.talredex.Mirivex.ActivityPicker;
import com.talredex.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * This white label's directory module: the school portal's login page in a web view. The web
 * view under Robolectric loads no pages, so the test reports each page the portal would show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationController.class)
public class CustomDirectoryLoginTest {
    private static final String LOGIN = "https://www.school-portal.example/quicklinks/directory";
    private CustomDirectoryLogin screen;
    private WebView web;

    private void openAndSubmit(String user, String password) {
        Intent intent = ActivityPicker.pickActivity(RuntimeEnvironment.getApplication(), 15, 9999, null, "Directory", null, false);
        screen = Robolectric.buildActivity(CustomDirectoryLogin.class, intent).setup().get();
        web = screen.findViewById(R.id.webview);
        ((EditText) screen.findViewById(R.id.common_login_username)).setText(user);
        ((EditText) screen.findViewById(R.id.common_login_password)).setText(password);
        screen.findViewById(R.id.tv_common_login_submit).performClick();
    }

    private void portalShows(String url) {
        // Calls the client that the screen installed on its web view, as the browser would after a
        // page finishes loading.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    @Test
    public void loginPageIsFilledInAndSuccessShowsTheDirectory() {
        openAndSubmit("parent", "eagles\"2024");
        // Submitting loads the portal's login page first; the credentials are not sent with that
        // load.
        assertEquals(LOGIN, shadowOf(web).getLastLoadedUrl());
        portalShows(LOGIN);
        String script = shadowOf(web).getLastLoadedUrl();
        // Once the login page has finished, the screen loads a javascript: URL that holds both
        // credentials as quoted string literals. The quote inside the password arrives escaped as
        // \", so it stays inside its literal.
        assertTrue(script, script.startsWith("javascript:") && script.contains("\"parent\"") && script.contains("\"eagles\\\"2024\""));
        portalShows(LOGIN + "/staff");
        // A following page under the login URL counts as success: the form is hidden, the web view
        // is shown, and the username is saved in u360prefs.
        assertEquals(View.GONE, screen.findViewById(R.id.common_login_scroll_view).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("parent", screen.getSharedPreferences("u360prefs", 0).getString("login_username", null));
    }

    @Test
    public void refusedLoginSaysSoAndShowsTheFormAgain() {
        openAndSubmit("parent", "guess");
        portalShows(LOGIN);
        // When the portal ends on its failed-login page, the screen shows a toast, brings the form
        // back and saves no username.
        portalShows("https://www.school-portal.example/login?failed=1");
        assertEquals("Login Failed. Please try again", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.common_login_scroll_view).getVisibility());
        assertNull(screen.getSharedPreferences("u360prefs", 0).getString("login_username", null));
    }

    @Test
    public void emptyFieldsAskForCredentials() {
        openAndSubmit("parent", "");
        assertEquals("Please Enter Credentials", ShadowToast.getTextOfLatestToast());
        // An empty password stops the submission before the web view loads any page.
        assertNull(shadowOf(web).getLastLoadedUrl());
    }
}
