/*
 * Drives the Calendar activity under Robolectric through its list, month, today, search and
 * category views, with the served calendar feed behind it, and checks what the screens show.
 * openCalendar routes module 3 through ActivityPicker and keeps the ActivityController in a field,
 * which the category, storage and paging tests use to pause, resume or destroy the screen. Helpers
 * turn views into values a test can compare: titles reads row titles once a list has rows, cell
 * and background find a month-grid day and its drawable id, and eventDays works out which of this
 * month's days have events in the data file. Tests that edit, delete or stop what the server
 * serves do so before the screen opens.
 */
package com.talredex.Mirivex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talredex.Mirivex.Calendar.Activity.Calendar;
import com.talredex.Mirivex.Calendar.Activity.CalendarCategories;
import com.talredex.Mirivex.Calendar.Activity.CalendarDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The calendar module (id 3) as the main screen opens it, with the content server's calendar feed answering. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest extends ServerTestBase {
    /**
     * Set by each openCalendar call, so it always refers to the most recently opened Calendar;
     * tests that pause, resume or destroy the screen go through it.
     */
    private ActivityController<Calendar> controller;

    /**
     * The district flag is static and outlives a test, so it is cleared after each one to start
     * the next as a non-district app.
     */
    @org.junit.After
    public void noDistrict() {
        com.talredex.Mirivex.ApplicationController.ApplicationController.isDistrictApp = false;
    }

    private Calendar openCalendar() {
        // Goes through the same picker the main screen uses, so routing is covered too: module id
        // 3 titled Events has to resolve to Calendar, checked before the activity is built.
        Intent intent = ActivityPicker.pickActivity(RuntimeEnvironment.getApplication(), 3, 9999, 3, null, "Events", null, false);
        assertEquals(Calendar.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so loading has begun when this returns; rows can
        // still arrive later, which is why callers read them through titles.
        controller = Robolectric.buildActivity(Calendar.class, intent).setup();
        return controller.get();
    }

    /** The titles the list's rows show, once it has rows. */
    private static List<String> titles(ListView list) {
        // The adapter is set only after the feed loads, so reading it before this wait would give
        // null or no rows.
        waitFor(() -> list.getAdapter() != null && !list.getAdapter().isEmpty());
        ListAdapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Null items are skipped, and so are rows without a title view, so the result holds
            // event titles only, in adapter order.
            if (adapter.getItem(i) == null) continue;
            TextView title = adapter.getView(i, null, list).findViewById(R.id.calendar_row_title);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    private static ListView eventList(Activity screen) {
        return screen.findViewById(R.id.lazyevents_calendarevent_list);
    }

    /** Opens the month tab and returns its grid once drawn. */
    private RecyclerView openMonth(Calendar calendar) {
        // Clicking the month tab builds the grid; idling the main looper another 100 ms lets
        // posted layout finish so the grid has child cells for cell() to search.
        calendar.findViewById(R.id.calendarevent_monthEvents).performClick();
        RecyclerView grid = calendar.findViewById(R.id.calendar_month_grid);
        waitFor(() -> grid.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return grid;
    }

    /** The grid's button for this month's day. */
    private static Button cell(RecyclerView grid, int day) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            Button b = (Button) ((ViewGroup) grid.getChildAt(i)).getChildAt(0);
            // A day number can appear more than once in the grid; only a cell with black text is
            // accepted, which is how this picks the current month's cell. With no match the
            // AssertionError names the day.
            if (b.getText().toString().equals("" + day) && b.getCurrentTextColor() == Color.BLACK) return b;
        }
        throw new AssertionError("no cell " + day);
    }

    private static int background(View view) {
        // Compares by the resource id the background drawable was created from, so tests can check
        // against R.drawable constants.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** This month's days with events in the data file (its days -3, 0, 2, 5, 9, 12 and 40 from today). */
    private static List<Integer> eventDays() {
        List<Integer> days = new ArrayList<>();
        LocalDate today = LocalDate.now();
        // Example: on the 28th of a 30-day month, offsets -3, 0 and 2 give days 25, 28 and 30,
        // while 5, 9, 12 and 40 fall in the next month and are dropped, giving [25, 28, 30].
        for (int offset : new int[]{-3, 0, 2, 5, 9, 12, 40}) {
            if (today.plusDays(offset).getMonth() == today.getMonth()) days.add(today.plusDays(offset).getDayOfMonth());
        }
        return days;
    }

    @Test
    public void listShowsTheEventsFromToday() {
        Calendar calendar = openCalendar();
        assertEquals("Events", calendar.getActivityTitle().toString());
        // Seven titles in list order; the first two are today's (see choosingADayListsItsEvents),
        // and Mid-term exams, which search finds, is not among them.
        assertEquals(Arrays.asList("Morning assembly", "Varsity soccer vs. Lincoln", "Winter concert",
                "Parent-teacher conferences", "Track meet", "Art show opening", "Spring break begins"),
                titles(eventList(calendar)));
    }

    @Test
    public void monthGridMarksTheDaysWithEvents() {
        RecyclerView grid = openMonth(openCalendar());
        LocalDate today = LocalDate.now();
        // Today's cell keeps the current-day drawable even though today has events; in the loop
        // event days get cell_bg1 and all others cell_bg.
        assertEquals(R.drawable.current_day1, background(cell(grid, today.getDayOfMonth())));
        List<Integer> eventDays = eventDays();
        for (int day = 1; day <= today.lengthOfMonth(); day++) {
            int expected = day == today.getDayOfMonth() ? R.drawable.current_day1
                    : eventDays.contains(day) ? R.drawable.cell_bg1 : R.drawable.cell_bg;
            assertEquals("day " + day, expected, background(cell(grid, day)));
        }
        // Today is one entry in eventDays but has two events, hence the + 1: with [25, 28, 30] the
        // month list is expected to hold four rows.
        assertEquals(eventDays.size() + 1, titles((ListView) grid.getRootView().findViewById(R.id.calendar_month_list)).size());
    }

    @Test
    public void choosingADayListsItsEvents() {
        Calendar calendar = openCalendar();
        RecyclerView grid = openMonth(calendar);
        cell(grid, LocalDate.now().getDayOfMonth()).performClick();
        assertEquals(Arrays.asList("Morning assembly", "Varsity soccer vs. Lincoln"),
                titles(calendar.findViewById(R.id.calendar_month_list)));
    }

    @Test
    public void aDayWithoutEventsSaysSo() {
        Calendar calendar = openCalendar();
        RecyclerView grid = openMonth(calendar);
        // eventDays holds at most seven days, so this stops at day 8 at the latest and always
        // lands on a real day of the month.
        int free = 1;
        while (eventDays().contains(free)) free++;
        cell(grid, free).performClick();
        TextView empty = calendar.findViewById(R.id.calendar_month_empty);
        // A day without events shows the empty-day text and leaves the month list's adapter with
        // zero rows.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No events on this day", empty.getText().toString());
        assertEquals(0, ((ListView) calendar.findViewById(R.id.calendar_month_list)).getAdapter().getCount());
    }

    @Test
    public void todayTabListsTodaysEvents() {
        Calendar calendar = openCalendar();
        // The today tab puts today's events in the month list and keeps the widget grid visible.
        calendar.findViewById(R.id.calendarevent_todayEvents).performClick();
        assertEquals(Arrays.asList("Morning assembly", "Varsity soccer vs. Lincoln"),
                titles(calendar.findViewById(R.id.calendar_month_list)));
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.calendar_widget_grid).getVisibility());
    }

    @Test
    public void categoryFilterShowsOnlyTheChosenCategory() {
        Calendar calendar = openCalendar();
        // Called only to wait until the list has loaded, so the category icon is in its final
        // state before it is checked.
        titles(eventList(calendar));
        View categoriesIcon = calendar.findViewById(R.id.common_event_categories);
        assertEquals(View.VISIBLE, categoriesIcon.getVisibility());
        categoriesIcon.performClick();
        Intent request = shadowOf(calendar).getNextStartedActivity();
        CalendarCategories categories = open(request);
        ListView choices = categories.findViewById(R.id.calendar_categories_list);
        // Three choices with Athletics at position 1; after choosing it the list holds only that
        // category's two events.
        assertEquals(3, choices.getCount());
        assertEquals("Athletics", choices.getAdapter().getItem(1));
        choices.performItemClick(null, 1, 1);
        categories.findViewById(R.id.calendar_categories_done).performClick();
        // The result is delivered between pause and resume, the order Android uses when a started
        // activity returns, so the screen's resume sees the new choice.
        controller.pause();
        shadowOf(calendar).receiveResult(request, Activity.RESULT_OK, shadowOf(categories).getResultIntent());
        controller.resume();
        // The list reloads after resume, so the check waits until it has shrunk to two rows.
        waitFor(() -> titles(eventList(calendar)).size() == 2);
        assertEquals(Arrays.asList("Varsity soccer vs. Lincoln", "Track meet"), titles(eventList(calendar)));
    }

    @Test
    public void tappingAnEventOpensItsDetails() {
        Calendar calendar = openCalendar();
        ListView list = eventList(calendar);
        titles(list);
        // Adapter position 1 is the soccer game; its details screen shows the location, the
        // formatted time range and the description.
        list.performItemClick(null, 1, 1);
        CalendarDetails details = open(shadowOf(calendar).getNextStartedActivity());
        assertEquals("Varsity soccer vs. Lincoln", ((TextView) details.findViewById(R.id.calendar_details_title)).getText().toString());
        assertEquals("North field", ((TextView) details.findViewById(R.id.calendar_details_location)).getText().toString());
        assertEquals("03:30 PM - 05:00 PM", ((TextView) details.findViewById(R.id.calendar_details_time)).getText().toString());
        assertEquals("Home game. Wear the school colours.", ((TextView) details.findViewById(R.id.calendar_details_desc)).getText().toString());
    }

    @Test
    public void serverDownShowsTheErrorDialog() {
        // Stopping the server before the screen opens makes the first feed load fail, which brings
        // up the frame_load_error dialog.
        server.stop();
        server = null;
        Calendar calendar = openCalendar();
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.frame_load_error),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        // The positive button only closes the dialog; the Calendar activity stays open.
        press(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE);
        assertTrue(!latestDialog().isShowing() && !calendar.isFinishing());
    }

    @Test
    public void aFeedWithoutTimesStillListsItsEvents() throws Exception {
        // Turning the feed's showtime flag off must not drop events: all seven still list.
        edit("calendar/3.xml", "showtime=\"true\"", "showtime=\"false\"");
        assertEquals(7, titles(eventList(openCalendar())).size());
    }

    @Test
    public void aDistrictCalendarWithNoSchoolChosenKeepsTheCalendarCategories() throws Exception {
        // These three config edits make a limited district app whose Events module has categories
        // and is marked district; they must be in place before launch reads the config.
        edit("config.xml", "appType=\"school\"", "appType=\"districtlimited\"");
        edit("config.xml", "hasCategory=\"false\"", "hasCategory=\"true\"");
        edit("config.xml", "name=\"Events\"", "name=\"Events\" districtApp=\"true\"");
        launch(); // the school chooser, left without a choice
        Activity home = open(shadowOf(splash).getNextStartedActivity());
        ListView modules = (ListView) ((ViewGroup) home.findViewById(R.id.slide_list_listlayout)).getChildAt(0);
        int row = 0;
        while (((com.talredex.Mirivex.Config.Model.Module) modules.getAdapter().getItem(row)).getId() != 3) row++;
        clickRow(modules, row);
        Calendar calendar = open(shadowOf(home).getNextStartedActivity());
        titles(eventList(calendar));
        // With no school chosen, the category ids stored for module 3 are still the calendar's
        // own, 1,2,3.
        assertEquals("1,2,3", com.talredex.Mirivex.District.Activity.SchoolDataReader.getAllCategorisId(calendar, "3"));
    }

    @Test
    public void moduleWithoutEventsSaysNoData() throws Exception {
        // With the module's data file deleted there is nothing to serve, and the screen shows the
        // No Data Available text.
        Files.delete(data.resolve("calendar/3.xml"));
        Calendar calendar = openCalendar();
        TextView empty = calendar.findViewById(R.id.tv_empty_text);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No Data Available", empty.getText().toString());
    }

    @Test
    public void storedEventsShowWhileTheServerIsDown() {
        // The first open stores the events; destroying that screen and stopping the server makes
        // the second open depend on what was stored, and it still lists all seven.
        titles(eventList(openCalendar()));
        controller.pause().stop().destroy();
        server.stop();
        server = null;
        assertEquals(7, titles(eventList(openCalendar())).size());
    }

    @Test
    public void searchListsTheMatchingEventsOfAnyDay() {
        Calendar calendar = openCalendar();
        titles(eventList(calendar));
        calendar.findViewById(R.id.calendarevent_searchevents).performClick();
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.lazyevents_calendarevent_linerlayout3).getVisibility());
        ((EditText) calendar.findViewById(R.id.lazyevents_calendarevent_searchText)).setText("GYM");
        // The one match is an event whose title does not contain GYM and which the opening list
        // does not show, so the search reaches past titles and past today.
        calendar.findViewById(R.id.lazyevents_calendarevent_searchicon).performClick();
        waitFor(() -> titles(eventList(calendar)).size() == 1);
        assertEquals(Arrays.asList("Mid-term exams"), titles(eventList(calendar)));
    }

    @Test
    public void reachingTheEndOfTheListLoadsTheNextPage() throws Exception {
        StringBuilder more = new StringBuilder();
        // Thirty extra events join the seven in the feed, 37 in all.
        for (int i = 0; i < 30; i++) {
            more.append("<event guid=\"extra").append(i).append("\" category=\"1\" day=\"1\" start=\"07:00\" title=\"Extra ")
                    .append(i).append("\" location=\"Room\">x</event>\n");
        }
        edit("calendar/3.xml", "</calendar>", more + "</calendar>");
        ListView list = eventList(openCalendar());
        // Only the first page of 25 titles loads at first.
        assertEquals(25, titles(list).size());
        // Back from an event's details, the list goes on from the page it shows.
        list.performItemClick(null, 1, 1);
        // Pause and resume after the item click match coming back from the details screen, which
        // must keep the loaded page.
        controller.pause().resume();
        // Asking for the view at position 25, one past the loaded page, is what scrolling to the
        // end does; it loads the next page, taking the count to 25 + 12 = 37.
        list.getAdapter().getView(25, null, list);
        waitFor(() -> list.getAdapter().getCount() == 37);
        // Spring break begins is still last, so the 30 added events are listed ahead of it.
        assertEquals("Spring break begins", titles(list).get(36));
    }
}
