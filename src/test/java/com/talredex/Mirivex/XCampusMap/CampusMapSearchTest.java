package com.talredex.Mirivex.XCampusMap;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talredex.Mirivex.R;
import com.talredex.Mirivex.ServerTestBase;
import com.talredex.Mirivex.XCampusMap.Activity.CampusMap;
import com.talredex.Mirivex.XCampusMap.Activity.CampusMapSearch;
import com.talredex.Mirivex.XCampusMap.Model.Building;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Building search of the main screen's campus map module, with the content server answering. */
@RunWith(RobolectricTestRunner.class)
public class CampusMapSearchTest extends ServerTestBase {

    private static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            s.append(item instanceof Building ? ((Building) item).getName() : "[" + item + "]").append(',');
        }
        return s.toString();
    }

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
        list.performItemClick(null, 1, 1);
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(CampusMap.class.getName(), map.getComponent().getClassName());
        assertEquals(1, map.getIntExtra("MapMode", 0));
        assertEquals("main", map.getStringExtra("CampusID"));
        assertEquals("b2", map.getStringExtra("BuidingID"));
    }

    @Test
    public void searchWithNoMatchShowsNoRows() {
        CampusMapSearch screen = openModule(7, "Campus Map");
        assertEquals("", rows(search(screen, "gym", 0)));
    }

    @Test
    public void buildingsAreSortedUnderLetterHeadersWithNumbersLast() {
        CampusMapSearch screen = openModule(7, "Campus Map");
        ListView list = screen.findViewById(R.id.xcampusmap_search_list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("[A],Athletic Center,[L],Library,[S],Science Hall,Student Center,[1],1st Street Garage,", rows(list));
        assertEquals("Location", ((TextView) screen.findViewById(R.id.common_topbar_righttext)).getText().toString());
    }

    @Test
    public void serverDownShowsTheNetworkErrorAndOkCloses() {
        server.stop();
        CampusMapSearch screen = openModule(7, "Campus Map");
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Unable to retrieve data"));
        ((android.app.AlertDialog) latestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }
}
