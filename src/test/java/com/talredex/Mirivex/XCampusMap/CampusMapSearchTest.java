/*
 * Opens the campus map module (module id 7) through ActivityPicker, as the main screen does, and
 * checks its building search, with the content server providing the buildings. The search list
 * fills from a worker thread, so each test polls for the adapter and the row count. Choosing a
 * building, pressing the GPS button or choosing a campus starts the map or another search screen.
 * The started Intent is then opened with open(), and mapOf() waits until the map has markers.
 */
package com.talredex.Mirivex.XCampusMap;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.ServerTestBase;
import com.talredex.Mirivex.XCampusMap.Activity.CampusMap;
import com.talredex.Mirivex.XCampusMap.Activity.CampusMapLocationChooser;
import com.talredex.Mirivex.XCampusMap.Activity.CampusMapSearch;
import com.talredex.Mirivex.XCampusMap.Model.Building;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Building search of the main screen's campus map module, with the content server answering. */
@RunWith(RobolectricTestRunner.class)
public class CampusMapSearchTest extends ServerTestBase {

    /**
     * Lists the adapter's items: a Building by its name, and any other item, such as a section
     * header, by its string form in brackets.
     */
    private static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // For example, a header followed by the Library building gives "[L],Library,".
            s.append(item instanceof Building ? ((Building) item).getName() : "[" + item + "]").append(',');
        }
        return s.toString();
    }

    /**
     * Waits for the adapter before typing, because the buildings are loaded asynchronously. The
     * row count to wait for includes header rows, so "lib" gives 2: one header and one building.
     */
    private static ListView search(CampusMapSearch screen, String text, int rows) {
        ListView list = screen.findViewById(R.id.xcampusmap_search_list);
        waitFor(() -> list.getAdapter() != null);
        ((EditText) screen.findViewById(R.id.xcampusmap_search_searchText)).setText(text);
        waitFor(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void searchFindsABuildingAndOpensItOnTheMap() {
        CampusMapSearch screen = openModule(7, "Campus Map");
        ListView list = search(screen, "lib", 2);
        assertEquals("[L],Library,", rows(list));
        // Row 1 is the Library building under the [L] header at row 0.
        list.performItemClick(null, 1, 1);
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(CampusMap.class.getName(), map.getComponent().getClassName());
        // The Intent opens the map in mode 1 with the campus id and building id as extras. The
        // "BuidingID" key is spelled as the screen reads it.
        assertEquals(1, map.getIntExtra("MapMode", 0));
        assertEquals("main", map.getStringExtra("CampusID"));
        assertEquals("b2", map.getStringExtra("BuidingID"));
        CampusMap mapScreen = open(map);
        GoogleMap shown = mapOf(mapScreen);
        assertEquals("Campus Map", ((TextView) mapScreen.findViewById(R.id.common_topbar_title)).getText().toString());
        // Only the chosen building is marked, and the camera target has its longitude.
        assertEquals(1, shown.getMarkers().size());
        assertEquals("Library", shown.getMarkers().get(0).getTitle());
        assertEquals(39.9527, shown.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(-75.1939, shown.getTarget().longitude, 1e-9);
    }

    /** The module's search, with its buildings listed. */
    private static CampusMapSearch loaded() {
        // Same module as the search tests, but no text is typed, so every building stays listed.
        CampusMapSearch screen = openModule(7, "Campus Map");
        ListView list = screen.findViewById(R.id.xcampusmap_search_list);
        waitFor(() -> list.getAdapter() != null);
        return screen;
    }

    /** The map the screen shows, once it has its markers. */
    private static GoogleMap mapOf(CampusMap screen) {
        // The callback from getMapAsync can run later, so the map is kept in a one-element array
        // and polled.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.xcampusmap_map)).getMapAsync(m -> map[0] = m);
        // Markers are added after the map is ready, so the test waits for at least one marker and
        // not just for the map.
        waitFor(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        return map[0];
    }

    @Test
    public void nearMeShowsTheUsersLocationAndWithoutOneTheCampus() {
        CampusMapSearch screen = loaded();
        screen.findViewById(R.id.xcampusmap_header_gps).performClick();
        Intent nearMe = shadowOf(screen).getNextStartedActivity();
        // Without a known location the screen shows all five campus markers centred on the campus
        // and shows the gps_message toast.
        GoogleMap campus = mapOf(open(nearMe));
        assertEquals(5, campus.getMarkers().size());
        assertEquals(39.95218, campus.getTarget().latitude, 1e-9);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.gps_message), ShadowToast.getTextOfLatestToast());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9515);
        here.setLongitude(-75.1930);
        // The fix is stamped with the current time.
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Once the GPS provider is enabled and has a last known location, reopening the same
        // Intent centres the map on that fix, and the first marker is at the user's position.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        GoogleMap shown = mapOf(open(nearMe));
        assertEquals(39.9515, shown.getTarget().latitude, 1e-9);
        assertEquals(-75.1930, shown.getMarkers().get(0).getPosition().longitude, 1e-9);
    }

    @Test
    public void theLocationButtonListsTheCampusesAndSearchesTheChosenOne() {
        CampusMapSearch screen = loaded();
        // The top bar's right text opens the campus chooser.
        screen.findViewById(R.id.common_topbar_righttext).performClick();
        CampusMapLocationChooser chooser = open(shadowOf(screen).getNextStartedActivity());
        ListView campuses = chooser.findViewById(R.id.xcampusmap_locationchooser_list);
        assertEquals(2, campuses.getAdapter().getCount());
        assertEquals("North Campus", campuses.getAdapter().getItem(1));
        // clickRow builds the row through the adapter, so the click listener gets a real row view
        // for "North Campus".
        clickRow(campuses, 1);
        CampusMapSearch north = open(shadowOf(chooser).getNextStartedActivity());
        ListView list = north.findViewById(R.id.xcampusmap_search_list);
        assertEquals("[N],North Library,", rows(list));
        // The chosen campus's search lists only North Library and hides the Location button, so
        // the campus cannot be changed again from there.
        assertEquals(View.GONE, north.findViewById(R.id.common_topbar_righttext).getVisibility());
    }

    @Test
    public void searchWithNoMatchShowsNoRows() {
        CampusMapSearch screen = openModule(7, "Campus Map");
        // A term matching no building leaves the adapter empty, and no header rows remain either.
        assertEquals("", rows(search(screen, "gym", 0)));
    }

    @Test
    public void buildingsAreSortedUnderLetterHeadersWithNumbersLast() {
        CampusMapSearch screen = openModule(7, "Campus Map");
        ListView list = screen.findViewById(R.id.xcampusmap_search_list);
        waitFor(() -> list.getAdapter() != null);
        // Buildings are grouped under their first letter in alphabetical order, and names starting
        // with a digit come last under their own header.
        assertEquals("[A],Athletic Center,[L],Library,[S],Science Hall,Student Center,[1],1st Street Garage,", rows(list));
        assertEquals("Location", ((TextView) screen.findViewById(R.id.common_topbar_righttext)).getText().toString());
    }

    @Test
    public void serverDownShowsTheNetworkErrorAndOkCloses() {
        server.stop();
        CampusMapSearch screen = openModule(7, "Campus Map");
        // With the server stopped the screen shows the network error dialog instead of a list.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Unable to retrieve data"));
        ((android.app.AlertDialog) latestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's listener runs from the main looper, so the looper is idled before checking
        // that the screen is finishing.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }
}
