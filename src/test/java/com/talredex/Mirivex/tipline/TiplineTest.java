/*
 * Drives the tip line module through Robolectric against a local content server. Each test opens
 * the report form for one category row of the landing list, fills it in and submits it. It then
 * checks both the screen's reply, a dialog or a toast, and what the server stored, read back over
 * HTTP from its reports listing. openReport and submitAndWait are the shared path, and the base
 * class's edit changes server or config files before the screen next reads them.
 */
package com.talredex.Mirivex.tipline;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.talredex.Mirivex.ActivityPicker;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tip line: categories, the report form and the emergency numbers, with the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TiplineTest extends ServerTestBase {

    /** Opens the tip line module and the report form of the category at row. */
    private Activity_TipLine_Report openReport(int row) {
        Application app = RuntimeEnvironment.getApplication();
        // Builds the module's launch intent through ActivityPicker and starts it with the base
        // class's open.
        TiplineLanding landing = open(ActivityPicker.pickActivity(app, 26, 9999, null, "Tip Line", null));
        ListView list = landing.findViewById(R.id.tipline_landing_list);
        // The landing list gets its adapter only once the categories have loaded, so a row clicked
        // before that would reach nothing.
        waitFor(() -> list.getAdapter() != null);
        // The tests rely on row 0 being a category whose contact fields are optional, row 1 one
        // that opens the emergency prompt, and row 2 one whose contact fields are required.
        list.performItemClick(null, row, 0);
        // The landing screen only records the intent it started, so the test takes that intent
        // from the shadow and starts the report form itself.
        return open(shadowOf(landing).getNextStartedActivity());
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String dialogMessage() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The reports the server kept, as it lists them. */
    private static String reports() throws Exception {
        // Reads the server's listing over plain HTTP. An empty JSON array "[]" means no report was
        // kept, which the validation and failure tests check.
        try (InputStream in = new URL("http://127.0.0.1:8311/v1/tipline/reports").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void submitAndWait(Activity_TipLine_Report screen) {
        screen.findViewById(R.id.tv_tipline_submit).performClick();
        // Submission finishes later than the click, so the wait ends only when the submit button
        // is enabled again and the progress view is hidden. Assertions made before that would run
        // ahead of the reply dialog or toast.
        waitFor(() -> screen.findViewById(R.id.tv_tipline_submit).isEnabled()
                && screen.findViewById(R.id.common_baseframe_Progress).getVisibility() != android.view.View.VISIBLE);
    }

    @Test
    public void anonymousTextReportReachesTheServer() throws Exception {
        Activity_TipLine_Report screen = openReport(0);
        ((CheckBox) screen.findViewById(R.id.chk_anonymouos)).setChecked(true);
        type(screen, R.id.et_tipline_description, "Someone is picking on my brother");
        submitAndWait(screen);
        assertEquals("You have successfully submitted your information.", dialogMessage());
        String stored = reports();
        // With the anonymous box checked and no name typed, the stored report has emailtype
        // Public, issuecategory 1 for the first row, and no attachment key at all.
        assertTrue(stored, stored.contains("\"emailtype\":\"Public\",\"issuecategory\":\"1\"")
                && stored.contains("\"comments\":\"Someone is picking on my brother\"") && !stored.contains("attachment"));
        // Confirming the success dialog must also close the form.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void photoReportUploadsTheCameraPicture() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the camera permission and registers an activity that answers
        // ACTION_IMAGE_CAPTURE, so the form's capture intent has something to resolve to.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Activity_TipLine_Report screen = openReport(0);
        screen.findViewById(R.id.tv_tipline_photo).performClick();
        latestDialog().findViewById(R.id.alert_btn_camera).performClick();
        Intent capture = shadowOf(screen).getNextStartedActivity();
        // The form gives the camera a file in its external cache whose name ends in __tipLine.jpg.
        // The test finds that file and writes a 4x4 JPEG into it, as a camera app would, before
        // returning RESULT_OK with no data.
        File[] shots = screen.getExternalCacheDir().listFiles((dir, name) -> name.endsWith("__tipLine.jpg"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] jpeg = out.toByteArray();
        Files.write(shots[0].toPath(), jpeg);
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        type(screen, R.id.tipline_user_firstname, "Ann");
        type(screen, R.id.et_tipline_description, "Fights & threats = 100% real + more");
        submitAndWait(screen);
        assertEquals("You have successfully submitted your information.", dialogMessage());
        String stored = reports();
        assertTrue(stored, stored.contains("\"firstname\":\"Ann\"")
                && stored.contains("\"comments\":\"Fights \\u0026 threats \\u003d 100% real + more\"")
                && stored.contains("\"attachment\":\"photo\""));
        // The server keeps the upload under tipline/attachments as 1- followed by the camera
        // file's own name, and its bytes must equal the JPEG written above exactly.
        assertArrayEquals(jpeg, Files.readAllBytes(data.resolve("tipline/attachments/1-" + shots[0].getName())));
    }

    @Test
    public void emptyFormAsksForTheRequiredFields() throws Exception {
        Activity_TipLine_Report required = openReport(2);
        // A category with required contact fields shows the heading Contact Information in place
        // of the anonymous option.
        assertEquals("Contact Information", ((TextView) required.findViewById(R.id.tv_user_anonymous)).getText().toString());
        required.findViewById(R.id.tv_tipline_submit).performClick();
        // The fields are checked in turn: first name is reported first, and once first name, last
        // name and phone are filled, email is the next one missing.
        assertEquals("Please enter First Name", dialogMessage());
        type(required, R.id.tipline_user_firstname, "Ann");
        type(required, R.id.tipline_user_lastname, "Lee");
        type(required, R.id.tipline_user_phone, "2125550100");
        // The phone field formats digits as they are typed, so 2125550100 reads back as (212)
        // 555-0100.
        assertEquals("(212) 555-0100", ((EditText) required.findViewById(R.id.tipline_user_phone)).getText().toString());
        required.findViewById(R.id.tv_tipline_submit).performClick();
        assertEquals("Please enter Email", dialogMessage());

        Activity_TipLine_Report optional = openReport(0);
        optional.findViewById(R.id.tv_tipline_submit).performClick();
        // On the optional category, a missing description gives a toast rather than a dialog, and
        // nothing reaches the server.
        assertEquals("Please provide description first", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", reports());
    }

    @Test
    public void emergencyPromptDialsAndListsTheNumbers() throws Exception {
        // Adds an isd attribute of +1 to the app config and relaunches so that it is read. The
        // directory number below is then dialed with +1 in front.
        edit("config.xml", "instanceId=\"demo\"", "instanceId=\"demo\" isd=\"+1\"");
        launch();
        Activity_TipLine_Report screen = openReport(1);
        // Opening row 1 shows the emergency prompt. Its call button starts ACTION_DIAL, which only
        // fills in the dialer and places no call.
        latestDialog().findViewById(R.id.tv_call).performClick();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:911"), dial.getData());
        RecyclerView numbers = screen.findViewById(R.id.rv_tipline_emergency);
        waitFor(() -> numbers.getAdapter() != null);
        // Under Robolectric a RecyclerView creates no child rows until it is measured and laid
        // out. The 1000 by 2000 box leaves room for the first row.
        numbers.measure(0, 0);
        numbers.layout(0, 0, 1000, 2000);
        android.view.View first = numbers.getChildAt(0);
        assertEquals("Campus Police", ((TextView) first.findViewById(R.id.emergency_directory_row_tvTitle)).getText().toString());
        assertEquals("(212) 555-0100", ((TextView) first.findViewById(R.id.emergency_directory_row_tvNumber)).getText().toString());
        first.performClick();
        // Dialing strips the display formatting and puts the isd in front, so (212) 555-0100
        // becomes tel:+12125550100.
        assertEquals(Uri.parse("tel:+12125550100"), shadowOf(screen).getNextStartedActivity().getData());
    }

    @Test
    public void refusedOrUnsentReportSaysTheRequestFailed() throws Exception {
        Activity_TipLine_Report screen = openReport(0);
        // The category file is changed only after the form has loaded its categories, so the form
        // still sends id 1 while the server's file no longer lists it.
        edit("tipline/safecategory.json", "{\"id\": 1,", "{\"id\": 9,");
        type(screen, R.id.et_tipline_description, "Graffiti in the gym");
        submitAndWait(screen);
        assertEquals("Request failed, Please try again", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", reports());
        // Stopping the server turns the second attempt into a failed connection, which must give
        // the same message as the refused report.
        server.stop();
        // Clearing the recorded toasts makes the next assertion see the toast from the second
        // attempt, not the one left by the first.
        ShadowToast.reset();
        submitAndWait(screen);
        assertEquals("Request failed, Please try again", ShadowToast.getTextOfLatestToast());
        server = null;
    }

    @Test
    public void oversizedVideoLeavesTheAttachedPhotoFileAlone() throws Exception {
        Activity_TipLine_Report screen = openReport(0);
        File photo = File.createTempFile("gallery", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        File video = File.createTempFile("clip", ".mp4");
        // The video is 9 × 1048576 = 9437184 bytes, just above the 8MB limit named in the message.
        Files.write(video.toPath(), new byte[9 * 1048576]);
        screen.findViewById(R.id.tv_tipline_photo).performClick();
        latestDialog().findViewById(R.id.alert_btn_library).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        screen.findViewById(R.id.tv_tipline_video).performClick();
        latestDialog().findViewById(R.id.alert_btn_library).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(video)));
        assertEquals("File size more than 8MB not supported", dialogMessage());
        // Rejecting the oversized video must not delete the photo that was attached before it.
        assertTrue(photo.exists());
        video.delete();
    }
}
