/*
 * Walks the Admissions module reached from the main screen. openModule starts the landing screen,
 * subModules() waits for its four rows and lays them out, and tap() sends a touch down and up to a
 * row and returns the activity it starts. That intent is then opened to check the counselor list
 * or the course list and the values they show.
 */
package com.talredex.Mirivex.Admissions;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talredex.Mirivex.Admissions.Activity.AdmissionsLanding;
import com.talredex.Mirivex.Admissions.Counselor.Activity.CustomListCounselor;
import com.talredex.Mirivex.Course.Activity.CourseList;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's Admissions module: its sub-modules and the counselor list. */
@RunWith(RobolectricTestRunner.class)
public class AdmissionsTest extends ServerTestBase {

    private static RecyclerView subModules(AdmissionsLanding landing) {
        RecyclerView rows = landing.findViewById(R.id.admission_recyclerview);
        // Exactly four sub-module rows must load before layout; any other count keeps the wait
        // going.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 4);
        // Measuring and laying out at a fixed 480 by 800 makes the RecyclerView create its row
        // views. Without this step getChildAt has no rows to return.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    /** Taps the row as a finger would: down and up on its middle. */
    private static Intent tap(AdmissionsLanding landing, RecyclerView rows, int position) {
        // getChildAt counts attached children, so the index matches the adapter position only
        // while the list sits at the top, as it does right after layout.
        View row = rows.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down at the row's centre and an up 50 ms later at the same point form a single tap,
        // reaching the row through normal touch dispatch rather than performClick.
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        return shadowOf(landing).getNextStartedActivity();
    }

    @Test
    public void landingListsTheSubModulesAndOpensTheCounselors() {
        AdmissionsLanding landing = openModule(22, "Admissions");
        RecyclerView rows = subModules(landing);
        assertEquals("Find Your Counselor", ((TextView) rows.getChildAt(0).findViewById(R.id.admission_row_title)).getText().toString());
        Intent find = tap(landing, rows, 0);
        assertEquals(CustomListCounselor.class.getName(), find.getComponent().getClassName());
        CustomListCounselor counselors = open(find);
        ListView list = counselors.findViewById(R.id.admissions_counselor_list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // getView with a null convertView inflates a fresh row, so the first counselor's name can
        // be read without laying out the ListView.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Maria Alvarez", ((TextView) first.findViewById(R.id.admissions_counselorlistadapter_row_counselorname)).getText().toString());
        assertEquals("Find Your Counselor", ((TextView) counselors.findViewById(R.id.common_topbar_title)).getText().toString());
    }

    @Test
    public void programsOpensTheCourseListOfItsSubModule() {
        AdmissionsLanding landing = openModule(22, "Admissions");
        Intent programs = tap(landing, subModules(landing), 1);
        assertEquals(CourseList.class.getName(), programs.getComponent().getClassName());
        // The second row must pass module 11 both as the int ModuleID and as the string Param,
        // with sub-module 2.
        assertEquals(11, programs.getIntExtra("ModuleID", 0));
        assertEquals("11", programs.getStringExtra("Param"));
        assertEquals(2, programs.getIntExtra("SubModuleID", 0));
        CourseList list = open(programs);
        ListView rows = list.findViewById(R.id.common_baseretreivelistactivity_list);
        waitFor(() -> rows.getAdapter() != null);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Nursing", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.courses_references_label)).getText().toString());
    }
}
