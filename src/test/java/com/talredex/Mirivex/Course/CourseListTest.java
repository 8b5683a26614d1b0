/*
 * Exercises the CourseList screens of module 11 under Robolectric with the content server
 * answering: walking folders down to a PDF and its download hand-off, sharing a link by long
 * press, the district school flow, a dial link, an unknown module's error, and a resource-flag
 * gate that needs a USB key. list waits for a screen's list to reach an expected row count, label
 * reads a row's text, and tap clicks a row and returns the intent it started, so each step opens
 * the next screen from the previous intent. The gate tests swap the activity's Resources before
 * setup and register a shadow USB device to control the flag and the key's presence.
 */
package com.talredex.Mirivex.Course;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.ListView;
import android.widget.TextView;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Config.Model.Module;
import com.talredex.Mirivex.Course.Activity.CourseList;
import com.talredex.Mirivex.District.Activity.DistrictCategoryActivity;
import com.talredex.Mirivex.District.Activity.SchoolCategoryListActivity;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.ServerTestBase;
import com.talredex.Mirivex.UI.UIActivity;
import com.talredex.Mirivex.WebView.Activity.URLWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Course folders from the main screen's Courses module, with the content server answering. */
@RunWith(RobolectricTestRunner.class)
public class CourseListTest extends ServerTestBase {

    /**
     * Both district flags are static and outlive a test, so they are cleared after each one to
     * start the next as a plain school app.
     */
    @After
    public void noDistrict() {
        ApplicationController.isDistrictApp = false;
        ApplicationController.isSchoolsSaved = false;
    }

    private static ListView list(CourseList screen, int rows) {
        ListView list = screen.findViewById(R.id.common_baseretreivelistactivity_list);
        // Waits until the adapter exists and has exactly the given number of rows, so the count
        // doubles as a check that the folder loaded the right entries.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    private static String label(ListView list, int position) {
        // Builds the row's view from the adapter to read its label, so the text is checked as the
        // row would show it.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.courses_references_label)).getText().toString();
    }

    private static Intent tap(CourseList screen, ListView list, int position) {
        clickRow(list, position);
        // Returns the intent the click started, or null when it started none.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void browsingTheFolderTreeReachesAPdfAndOpensIt() throws Exception {
        CourseList courses = openModule(11, "Courses");
        ListView root = list(courses, 4);
        assertEquals("Mathematics", label(root, 2));
        Intent math = tap(courses, root, 2);
        // A folder row's intent carries the folder's guid under iservguid; that extra selects what
        // the next CourseList loads.
        assertEquals("math", math.getStringExtra("iservguid"));
        CourseList mathScreen = open(math);
        ListView mathList = list(mathScreen, 3);
        assertEquals("Geometry", label(mathList, 2));
        CourseList geometry = open(tap(mathScreen, mathList, 2));
        ListView pdfs = list(geometry, 1);
        assertEquals("Geometry Syllabus", label(pdfs, 0));
        Intent pdf = tap(geometry, pdfs, 0);
        // A PDF row opens URLWebView instead of another CourseList, and the viewer loads the
        // file's URL from the served course folder.
        assertEquals(URLWebView.class.getName(), pdf.getComponent().getClassName());
        URLWebView viewer = open(pdf);
        String url = "http://127.0.0.1:8311/v1/course/geometry-syllabus.pdf";
        android.webkit.WebView web = viewer.findViewById(R.id.url_webview_web);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The web view cannot show a PDF: it hands the response to its download listener.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 0);
        // A one-element array holds the intent because the lambda cannot assign a local; the wait
        // ends when the viewer starts its next activity.
        Intent[] reader = new Intent[1];
        waitFor(() -> (reader[0] = shadowOf(viewer).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, reader[0].getAction());
        assertEquals("application/pdf", reader[0].getType());
        // The started intent points at a local file whose bytes equal the served PDF, so the whole
        // file was downloaded before being handed on.
        assertArrayEquals(Files.readAllBytes(data.resolve("course/geometry-syllabus.pdf")),
                Files.readAllBytes(Paths.get(reader[0].getData().getPath())));
    }

    @Test
    public void longPressOnAPdfSharesItsLinkByEmail() {
        // Opens the Mathematics folder directly by its guid instead of walking from the root.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseList.class)
                .putExtra("ModuleID", 11).putExtra("Title", "Mathematics").putExtra("iservguid", "math");
        CourseList math = open(intent);
        ListView list = list(math, 3);
        // Calls the long-click listener itself with row 1's view; the dialog it opens has the
        // email choice first, picked by the next line.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);
        ((android.app.AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);
        Intent chooser = shadowOf(math).getNextStartedActivity();
        // The started intent is a chooser; the mail intent sits inside it under EXTRA_INTENT, with
        // the row title as subject and the PDF link in the body.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Algebra I Syllabus", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1:8311/v1/course/algebra-syllabus.pdf"));
    }

    @Test
    public void aSchoolChosenOverTheMainScreenShowsTheDistrictCoursesWithTheSchoolsButton() throws Exception {
        // These config edits must come before launch: they make a limited district app with
        // categories and mark Courses as district.
        edit("config.xml", "appType=\"school\"", "appType=\"districtlimited\"");
        edit("config.xml", "hasCategory=\"false\"", "hasCategory=\"true\"");
        edit("config.xml", "name=\"Courses\"", "name=\"Courses\" districtApp=\"true\"");
        // The splash starts the main screen, then the school chooser over it.
        Intent choose = launch();
        assertEquals(DistrictCategoryActivity.class.getName(), choose.getComponent().getClassName());
        UIActivity home = open(shadowOf(splash).getNextStartedActivity());
        // The main screen's config is in before the user chooses, so it found no school saved.
        shadowOf(home).clearNextStartedActivities();
        DistrictCategoryActivity chooser = open(choose);
        // Choosing the first school closes the chooser.
        clickRow(chooser.findViewById(R.id.district_category_list), 0);
        assertTrue(chooser.isFinishing());
        ListView modules = (ListView) ((android.view.ViewGroup) home.findViewById(R.id.slide_list_listlayout)).getChildAt(0);
        int row = 0;
        while (((Module) modules.getAdapter().getItem(row)).getId() != 11) row++;
        clickRow(modules, row);
        CourseList courses = open(shadowOf(home).getNextStartedActivity());
        // With a school chosen the module opens the district's course list, whose first row is
        // Course Catalog.
        assertEquals("Course Catalog", label(list(courses, 4), 0));
        TextView forward = courses.findViewById(R.id.common_topbar_righttext);
        assertEquals("Schools", forward.getText().toString());
        forward.performClick();
        Intent schools = shadowOf(courses).getNextStartedActivity();
        assertEquals(SchoolCategoryListActivity.class.getName(), schools.getComponent().getClassName());
        // The Schools button starts the school list for the same module id.
        assertEquals(11, schools.getIntExtra("ModuleID", 0));
    }

    /** Opens the Courses module of a white-label app that puts its lists behind a YubiKey. */
    private static CourseList openWithYubiKeyGate() {
        // Built without setup so the activity's Resources can be replaced before onCreate reads
        // any flag.
        ActivityController<CourseList> controller = Robolectric.buildActivity(CourseList.class,
                new Intent(RuntimeEnvironment.getApplication(), CourseList.class).putExtra("ModuleID", 11));
        Resources real = RuntimeEnvironment.getApplication().getResources();
        // The replacement reports true for isYubiKeyPopUpEnabled and defers to the real values for
        // every other boolean.
        ReflectionHelpers.setField(controller.get(), "mResources",
                new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id == R.bool.isYubiKeyPopUpEnabled || super.getBoolean(id);
                    }
                });
        return controller.setup().get();
    }

    /** The key itself: a USB device with Yubico's vendor id, plugged in and allowed. */
    private static void plugInYubiKey() {
        // A bare UsbDevice comes from the shadow framework, and its name and ids are set by
        // reflection.
        UsbDevice key = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(key, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(key, "mVendorId", 0x1050);
        ReflectionHelpers.setField(key, "mProductId", 0x0407);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Passing true grants permission for the device, so the screen finds a key it may use.
        shadowOf(usb).addOrUpdateUsbDevice(key, true);
    }

    @Test
    public void yubiKeyGateKeepsTheListUntilAKeyIsPresent() {
        CourseList gated = openWithYubiKeyGate();
        TextView empty = gated.findViewById(R.id.empty);
        // Without a key the empty view shows the insert prompt.
        waitFor(() -> "Insert or tap your YubiKey".equals(empty.getText().toString()));
        // The list never gets an adapter, so no rows are shown while the gate is closed.
        assertNull(((ListView) gated.findViewById(R.id.common_baseretreivelistactivity_list)).getAdapter());
    }

    @Test
    public void yubiKeyGateShowsTheListWithAKey() {
        // The key is registered before the screen opens, so the gate's first check already finds
        // it.
        plugInYubiKey();
        CourseList gated = openWithYubiKeyGate();
        assertEquals("Course Catalog", label(list(gated, 4), 0));
    }

    @Test
    public void aTelLinkDialsFromItsTelPart() {
        CourseList courses = openModule(11, "Courses");
        // Root row 1 is a tel link; tapping it starts ACTION_DIAL with a URI of tel: and the
        // digits alone.
        Intent dial = tap(courses, list(courses, 4), 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234567", dial.getData().toString());
    }

    @Test
    public void aModuleTheServerDoesNotKnowShowsTheNetworkError() {
        // The server has no data for module 99, so the request fails: an error dialog appears and
        // the list gets no adapter.
        CourseList courses = open(new Intent(RuntimeEnvironment.getApplication(), CourseList.class).putExtra("ModuleID", 99));
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Unable to retrieve data"));
        assertNull(((ListView) courses.findViewById(R.id.common_baseretreivelistactivity_list)).getAdapter());
    }
}
