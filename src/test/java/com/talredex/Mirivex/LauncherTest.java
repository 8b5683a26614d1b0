/*
 * Runs the launcher activity Mirivex under Robolectric, with the server setup and helpers
 * inherited from ServerTestBase. One test answers the splash's storage request with a denial and
 * expects the internal-storage flag and then the slide screen. The other seeds a stored time zone
 * and a group event timestamp, then runs launch() and checks that both were reset.
 */
package com.talredex.Mirivex;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;

import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.mvp.database.GroupDB;
import com.mirivex.groupchat.utilities.Constants;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.UI.CurveSlide.CurveSlide.CurveSlideUiMainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash's own steps before and around the feed chain. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends ServerTestBase {

    @Test
    public void deniedStorageFallsBackToInternalStorageAndStillLoads() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Built directly instead of through launch(), which grants storage permission first;
        // without that grant the splash has to ask for it.
        splash = Robolectric.buildActivity(Mirivex.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The request leaves a started activity behind; taking it here means the later next()
        // returns the screen the splash starts after the denial.
        shadowOf(splash).getNextStartedActivity(); // the system's permission prompt
        // The result uses the same request code and permission array as the request, so the
        // splash's result handler matches it.
        splash.onRequestPermissionsResult(102, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The denial is recorded as a preference that defaults to false, and loading still carries
        // on to the slide screen.
        assertTrue(ApplicationController.getPrefs().getBoolean("use_internal_storage", false));
        assertEquals(CurveSlideUiMainScreen.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void timeZoneChangeResetsTheGroupsEventTimestamps() {
        // GroupUID is static and shared across tests. It is set to the uid of the row inserted
        // below and cleared in the finally block, even if launch fails.
        Constants.GroupUID = "u1";
        DataManager.getInstance().setString("key_timezone", "Pacific/Chatham");
        ContentValues group = new ContentValues();
        group.put("groupId", "g7");
        group.put("uid", "u1");
        GroupDB.getInstance().getWritableDatabase().insert("group_list", null, group);
        GroupDB.getInstance().addEventTimestamp("g7", "1700000000");
        try {
            launch();
        } finally {
            Constants.GroupUID = "";
        }
        // After launch the stored zone must equal the JVM default zone, whatever value it was
        // seeded with.
        assertEquals(TimeZone.getDefault().getID(), DataManager.getInstance().getString("key_timezone", null));
        try (Cursor c = GroupDB.getInstance().getReadableDatabase().rawQuery(
                "SELECT timestamp FROM event_timestamp WHERE groupId=?", new String[]{"g7"})) {
            // The g7 row must still exist, with its timestamp reset to the string "0".
            assertTrue(c.moveToFirst());
            assertEquals("0", c.getString(0));
        }
    }
}
