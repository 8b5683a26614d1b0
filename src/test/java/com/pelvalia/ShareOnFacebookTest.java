/*
 * Exercises ShareOnFacebookActivity with Robolectric. Each test opens the screen with a Bundle of
 * extras, answers the LoginActivity it starts through login(), and then checks whether the post
 * button is enabled and which Request objects were published. The active Session and the static
 * Request.published list are shared by all tests, so signedOut() clears both before each one.
 * login() builds the started login screen, clicks Allow or Cancel, and passes its result code back
 * to the share screen, which is how the share screen receives a sign-in answer.
 */
package com.pelvalia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.LoginActivity;
import com.facebook.Request;
import com.facebook.Session;
import com.pelvalia.player.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Composing and posting through the Facebook share screen, signed in through the SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareOnFacebookTest {

    /**
     * Without this reset, a session or published request from an earlier test would carry into the
     * next one, since both are static.
     */
    @Before
    public void signedOut() {
        Session.setActiveSession(null);
        Request.published.clear();
    }

    private static ShareOnFacebookActivity open(Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareOnFacebookActivity.class).putExtras(extras);
        // setup() takes the activity through create, start and resume, so it has already started
        // its login screen when this returns.
        return Robolectric.buildActivity(ShareOnFacebookActivity.class, intent).setup().get();
    }

    /** The user answers the login screen the share screen started; true allows. Returns that screen's intent. */
    private static Intent login(ShareOnFacebookActivity share, boolean allow) {
        Intent login = shadowOf(share).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is built from the very intent the share screen sent, so it sees the
        // same permissions extra.
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText can match views other than buttons, so only matches that are Buttons
        // are clicked.
        screen.getWindow().getDecorView().findViewsWithText(views, allow ? "Allow" : "Cancel", View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) if (view instanceof Button) view.performClick();
        // The result code the login screen set is handed back with no data intent.
        shadowOf(share).receiveResult(login, shadowOf(screen).getResultCode(), null);
        return login;
    }

    private static Button post(ShareOnFacebookActivity share) {
        return share.findViewById(R.id.share_on_facebook_post);
    }

    @Test
    public void postStaysDisabledUntilPublishingIsAllowed() {
        Bundle extras = new Bundle();
        extras.putString("message", "Hello");
        ShareOnFacebookActivity share = open(extras);
        assertFalse(post(share).isEnabled());
        assertFalse(share.findViewById(R.id.share_on_facebook_message).isEnabled());
        // Cancelling must leave posting disabled and the active session closed.
        login(share, false);
        assertFalse(post(share).isEnabled());
        assertTrue(Session.getActiveSession().isClosed());
    }

    @Test
    public void withTheFacebookAppTheReadSignInThenAsksToPublish() {
        // With a text/plain ACTION_SEND handler in the com.facebook.katana package, sign-in takes
        // two steps. The first login carries an empty permission list, and the second asks for
        // publish_actions. Post is enabled only after the second.
        ResolveInfo katana = new ResolveInfo();
        katana.activityInfo = new ActivityInfo();
        katana.activityInfo.packageName = "com.facebook.katana";
        katana.activityInfo.name = "com.facebook.composer.shareintent.ImplicitShareIntentHandler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), katana);
        ShareOnFacebookActivity share = open(new Bundle());
        assertTrue(login(share, true).getStringArrayListExtra("permissions").isEmpty());
        assertFalse(post(share).isEnabled());
        assertEquals(Arrays.asList("publish_actions"), login(share, true).getStringArrayListExtra("permissions"));
        assertTrue(post(share).isEnabled());
    }

    @Test
    public void linkPostGoesToTheFeedWithTheTypedMessage() {
        Bundle extras = new Bundle();
        extras.putString("link", "http://127.0.0.1:8311/v1/links.html");
        extras.putString("title", "Links");
        ShareOnFacebookActivity share = open(extras);
        login(share, true);
        assertTrue(post(share).isEnabled());
        assertEquals(share.getString(R.string.share_on_facebook_share), post(share).getText().toString());
        ((EditText) share.findViewById(R.id.share_on_facebook_message)).setText("Our school links");
        post(share).performClick();
        // The screen finishes as soon as Post is clicked, while the posted toast appears only
        // after the main looper is idled.
        assertTrue(share.isFinishing());
        Request sent = Request.published.get(0);
        assertEquals("me/feed", sent.getGraphPath());
        assertEquals("Our school links", sent.getParameters().getString("message"));
        assertEquals("http://127.0.0.1:8311/v1/links.html", sent.getParameters().getString("link"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(share.getString(R.string.share_on_facebook_posted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLoginAnswerAfterTheProcessWasKilledLeavesPostingOff() {
        ShareOnFacebookActivity first = open(new Bundle());
        Intent login = shadowOf(first).getNextStartedActivity();
        // Clearing the session and rebuilding the screen with a saved-state Bundle models a
        // restart between starting login and receiving its answer. The late RESULT_OK must then
        // leave Post disabled.
        Session.setActiveSession(null);
        ShareOnFacebookActivity share = Robolectric.buildActivity(ShareOnFacebookActivity.class, first.getIntent()).setup(new Bundle()).get();
        shadowOf(share).receiveResult(login, Activity.RESULT_OK, null);
        assertFalse(post(share).isEnabled());
    }

    @Test
    public void photoPostUploadsTheImageWithTheMessage() throws Exception {
        File image = File.createTempFile("share", ".png");
        // Copies a PNG from the app's drawable resources to a temp file so the screen has a real
        // image. The photo request must carry it as a Bitmap under picture.
        Files.copy(Paths.get("src/main/res/drawable/faithservice_logo.png"), image.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Bundle extras = new Bundle();
        extras.putParcelable("image_uri", Uri.fromFile(image));
        ShareOnFacebookActivity share = open(extras);
        login(share, true);
        ((EditText) share.findViewById(R.id.share_on_facebook_message)).setText("Our chapel");
        post(share).performClick();
        Request sent = Request.published.get(0);
        assertEquals("me/photos", sent.getGraphPath());
        assertTrue(sent.getParameters().getParcelable("picture") instanceof Bitmap);
        assertEquals("Our chapel", sent.getParameters().getString("message"));
    }
}
