/*
 * Drives the PFT calculator screen under Robolectric, opened from the intent that ActivityPicker
 * returns, and checks event scoring, totals, exemptions, saving and the history screen. start sets
 * the shared pft and controller fields, so every helper except text must run after it. Values are
 * typed with setText, and the score labels are asserted straight away without calculate. Event
 * screens (EventsList) and saved entries are opened with the base class's open. Their results
 * reach the calculator through back or receiveResult in the order Android delivers them. Saved
 * scores are read back from CalculatorDB.
 */
package com.talredex.Mirivex.calculator;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.talredex.Mirivex.ActivityPicker;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.ServerTestBase;
import com.talredex.Mirivex.calculator.activity.EventsHistory;
import com.talredex.Mirivex.calculator.activity.EventsList;
import com.talredex.Mirivex.calculator.activity.PFT_Calculator;
import com.talredex.Mirivex.calculator.model.MyScore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The PFT calculator as the module list opens it, scoring from the shipped charts. */
@RunWith(RobolectricTestRunner.class)
public class PftCalculatorTest extends ServerTestBase {

    /**
     * The calculator under test, replaced by each call to start.
     */
    private PFT_Calculator pft;
    /**
     * Kept so back can pause and resume the same activity around a delivered result.
     */
    private ActivityController<PFT_Calculator> controller;

    /**
     * Builds and fully sets up the calculator. When gender is null, age and gender stay unset,
     * which valuesBeforeAgeAndGenderAreRefused relies on.
     */
    private PFT_Calculator start(String gender, String age) {
        controller = Robolectric.buildActivity(PFT_Calculator.class,
                ActivityPicker.pickActivity(RuntimeEnvironment.getApplication(), 60, 9999, null, "PFT", null)).setup();
        pft = controller.get();
        if (gender != null) {
            pft.findViewById(R.id.tv_calc_gender).performClick();
            ((AlertDialog) latestDialog()).getListView().performItemClick(null, gender.equals("Male") ? 0 : 1, 0);
            // Age is typed after gender, so the chart chosen for scoring has both values.
            type(R.id.et_age, age);
        }
        return pft;
    }

    /**
     * Plain setText runs the field's text watchers, which is how the score labels update before
     * calculate is clicked.
     */
    private void type(int id, String text) {
        ((EditText) pft.findViewById(id)).setText(text);
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Male 25: run 10:30 = 50/60, push-ups 35 = 15/20, sit-ups 45 = 16/20. */
    private void enterTest() {
        start("Male", "25");
        type(R.id.et_run_time, "10:30");
        type(R.id.et_push_ups, "35");
        type(R.id.et_sit_ups, "45");
    }

    private void calculate() {
        pft.findViewById(R.id.tv_calculate).performClick();
    }

    /** Back from an event screen: the calculator gets its result, then comes to the front again. */
    private void back(Intent request, EventsList events) {
        // Android hands a result to an activity after pausing it and before resuming it, so the
        // result is delivered between pause and resume in that order.
        controller.pause();
        shadowOf(pft).receiveResult(request, shadowOf(events).getResultCode(), shadowOf(events).getResultIntent());
        controller.resume();
    }

    @Test
    public void valuesScoreFromTheChartsAndCalculateTotals() {
        enterTest();
        // The run limit is labelled Max because it is the slowest time on the chart, while
        // push-ups show a Min count.
        assertEquals("Max: 13:36", text(pft, R.id.tv_max_run_time));
        assertEquals("Min: 30", text(pft, R.id.tv_min_push_ups));
        assertEquals("Score: 50.0/60", text(pft, R.id.tv_run_time_score));
        assertEquals("Score: 15.0/20", text(pft, R.id.tv_push_ups_score));
        assertEquals("Score: 16.0/20", text(pft, R.id.tv_sit_ups_score));
        calculate();
        assertEquals("10:30", text(pft, R.id.tv_total_run_time));
        // 50 + 15 + 16 = 81, the three event scores from enterTest.
        assertEquals("81", text(pft, R.id.tv_total_score));
        assertEquals(View.VISIBLE, pft.findViewById(R.id.tv_save).getVisibility());
    }

    @Test
    public void exemptingPushUpsLeavesThemOutOfTheTotal() {
        enterTest();
        // Clicking the push-ups field brings up the exemption bar instead of only focusing the
        // field.
        pft.findViewById(R.id.et_push_ups).performClick();
        assertEquals(View.VISIBLE, pft.findViewById(R.id.layout_pft_exempt_bottom_bar).getVisibility());
        pft.findViewById(R.id.tv_pft_bb_exempt).performClick();
        assertEquals(View.GONE, pft.findViewById(R.id.et_push_ups).getVisibility());
        assertEquals(View.VISIBLE, pft.findViewById(R.id.tv_push_ups_exemption).getVisibility());
        calculate();
        assertEquals("Ex", text(pft, R.id.tv_total_push_ups));
        // Without push-ups, 66 of the 80 points still possible remain: 66 / 80 × 100 = 82.5.
        assertEquals("82.5", text(pft, R.id.tv_total_score));
    }

    @Test
    public void eventScreenShowsTheChartAndAnExemptRunIsNotCounted() {
        enterTest();
        pft.findViewById(R.id.tv_run_time).performClick();
        Intent request = shadowOf(pft).getNextStartedActivity();
        // The run time goes to the event screen as a double in minutes.seconds, so "10:30" becomes
        // 10.30.
        assertEquals(10.30, request.getDoubleExtra("score", 0), 1e-9);
        EventsList events = open(request);
        String chart = text(events, R.id.pft_events_chart);
        // The chart text begins with the score for the value sent and then lists time bands with
        // their points.
        assertTrue(chart, chart.startsWith("Your score: 50.0") && chart.contains("9:23 - 10:05: 55.0"));
        events.findViewById(R.id.pft_events_exempt).performClick();
        events.findViewById(R.id.pft_events_done).performClick();
        back(request, events);
        assertEquals(View.VISIBLE, pft.findViewById(R.id.tv_run_time_exemption).getVisibility());
        calculate();
        // Without the run, push-ups 15 and sit-ups 16 give 31 of 40: 31 / 40 × 100 = 77.5.
        assertEquals("77.5", text(pft, R.id.tv_total_score));
    }

    @Test
    public void aPlankExemptOnItsScreenLetsCalculateRunAndClearOpensItAgain() {
        start("Male", "25");
        type(R.id.et_run_time, "10:30");
        type(R.id.et_push_ups, "35");
        pft.findViewById(R.id.tv_forearm_plank).performClick();
        Intent request = shadowOf(pft).getNextStartedActivity();
        EventsList events = open(request);
        events.findViewById(R.id.pft_events_exempt).performClick();
        events.findViewById(R.id.pft_events_done).performClick();
        back(request, events);
        assertEquals(View.VISIBLE, pft.findViewById(R.id.tv_forearm_plank_exemption).getVisibility());
        // Sit-ups are never typed. With the plank marked exempt, run time and push-ups are enough
        // to enable calculate.
        assertTrue(pft.findViewById(R.id.tv_calculate).isEnabled());
        calculate();
        // 50 + 15 = 65 of 80: 65 / 80 × 100 = 81.25.
        assertEquals("81.25", text(pft, R.id.tv_total_score));
        pft.findViewById(R.id.tv_clear).performClick();
        // Clearing drops the plank exemption, so its field can take input again.
        assertTrue(pft.findViewById(R.id.et_forearm_plank).isEnabled());
    }

    @Test
    public void hamrShuttlesChosenOnTheRunScreenAreScoredTotalledAndSaved() {
        start("Male", "25");
        pft.findViewById(R.id.tv_run_time).performClick();
        Intent request = shadowOf(pft).getNextStartedActivity();
        EventsList events = open(request);
        RadioGroup choice = events.findViewById(R.id.pft_events_choice);
        assertEquals("Run Time", ((TextView) choice.getChildAt(0)).getText().toString());
        // Child 1 of the choice group is the HAMR option, and its chart starts at 94 shuttles or
        // more for 60 points.
        choice.getChildAt(1).performClick();
        assertTrue(text(events, R.id.pft_events_chart).startsWith("94 - 200: 60.0"));
        events.findViewById(R.id.pft_events_done).performClick();
        back(request, events);
        assertEquals(View.GONE, pft.findViewById(R.id.layout_Run_Time).getVisibility());
        assertEquals(View.VISIBLE, pft.findViewById(R.id.layout_20M_HAMR_Shuttles).getVisibility());
        // For shuttles the threshold label reads Min, because more shuttles score higher.
        assertEquals("Min: 36", text(pft, R.id.tv_max_HAMR_Shuttles));
        type(R.id.et_HAMR_Shuttles, "60");
        type(R.id.et_push_ups, "35");
        type(R.id.et_sit_ups, "45");
        assertEquals("Score: 45.0/60", text(pft, R.id.tv_HAMR_Shuttles_score));
        calculate();
        assertEquals("60", text(pft, R.id.tv_total_run_time));
        // 45 + 15 + 16 = 76.
        assertEquals("76", text(pft, R.id.tv_total_score));
        pft.findViewById(R.id.tv_save).performClick();
        MyScore saved = new CalculatorDB(pft).getScores().get(0);
        assertEquals(60, saved.getHamrShuttles(), 0);
        // A saved result that used shuttles stores -1 as its run time.
        assertEquals(-1, saved.getRunTime(), 0);
        assertEquals(1, saved.getGroupId());
        assertEquals("76", saved.getTotal());
    }

    @Test
    public void valuesThatAllScoreZeroTotalZeroNotExempt() {
        start("Male", "25");
        type(R.id.et_run_time, "15:00");
        type(R.id.et_push_ups, "10");
        type(R.id.et_sit_ups, "10");
        calculate();
        // Every event scores 0, and the total shows "0" rather than being handled like an
        // all-exempt test.
        assertEquals("0", text(pft, R.id.tv_total_score));
    }

    /**
     * Saves the enterTest result, checks that saving clears the form, then opens the history
     * screen from the top bar arrow.
     */
    private EventsHistory saveAndOpenHistory() {
        enterTest();
        calculate();
        pft.findViewById(R.id.tv_save).performClick();
        assertEquals("Score saved", ShadowToast.getTextOfLatestToast());
        // After a save the run field is emptied.
        assertEquals("", text(pft, R.id.et_run_time));
        pft.findViewById(R.id.common_topbar_rightarrow).performClick();
        return open(shadowOf(pft).getNextStartedActivity());
    }

    @Test
    public void savedResultAppearsInHistory() {
        ListView list = saveAndOpenHistory().findViewById(R.id.pft_history_list);
        assertEquals(1, list.getAdapter().getCount());
        // A history row's text ends with its total, 81 here.
        assertTrue(list.getAdapter().getItem(0).toString().endsWith("Total: 81"));
    }

    @Test
    public void savedResultOpensReadOnlyAndTakeTestAgainKeepsAgeAndGender() {
        EventsHistory history = saveAndOpenHistory();
        ((ListView) history.findViewById(R.id.pft_history_list)).performItemClick(null, 0, 0);
        Intent request = shadowOf(history).getNextStartedActivity();
        // A saved entry reopens the calculator with its fields disabled and the calculate button
        // relabelled.
        PFT_Calculator saved = open(request);
        assertEquals("10:30", text(saved, R.id.et_run_time));
        assertFalse(saved.findViewById(R.id.et_run_time).isEnabled());
        assertEquals("81", text(saved, R.id.tv_total_score));
        assertEquals("Take Test Again", text(saved, R.id.tv_calculate));
        // On a saved entry, Take Test Again finishes the screen with age and gender in its result
        // intent.
        saved.findViewById(R.id.tv_calculate).performClick();
        // The history screen forwards that result as its own, so the age and gender read below
        // come from the history result.
        shadowOf(history).receiveResult(request, shadowOf(saved).getResultCode(), shadowOf(saved).getResultIntent());
        assertEquals("25", shadowOf(history).getResultIntent().getStringExtra("age"));
        assertEquals("Male", shadowOf(history).getResultIntent().getStringExtra("gender"));
    }

    @Test
    public void timesKeepTheirColonInACommaLocale() {
        Locale locale = Locale.getDefault();
        // German formats decimals with a comma, so times must not be built from locale-formatted
        // numbers.
        Locale.setDefault(Locale.GERMANY);
        try {
            EventsHistory history = saveAndOpenHistory();
            assertEquals("Max: 13:36", text(pft, R.id.tv_max_run_time));
            ((ListView) history.findViewById(R.id.pft_history_list)).performItemClick(null, 0, 0);
            assertEquals("10:30", text(open(shadowOf(history).getNextStartedActivity()), R.id.et_run_time));
        } finally {
            // Restores the default locale so later tests in the same JVM are unaffected.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void deletingASavedResultEmptiesTheHistory() {
        EventsHistory history = saveAndOpenHistory();
        ((ListView) history.findViewById(R.id.pft_history_list)).performItemClick(null, 0, 0);
        PFT_Calculator saved = open(shadowOf(history).getNextStartedActivity());
        saved.findViewById(R.id.common_topbar_righttext).performClick();
        // The top bar's right text asks for confirmation before deleting, and the positive button
        // confirms it.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(saved.isFinishing());
        assertTrue(new CalculatorDB(saved).getScores().isEmpty());
    }

    @Test
    public void impossibleValueScoresZeroInRedAndEmptyKeepsCalculateOff() {
        start("Male", "25");
        type(R.id.et_run_time, "15:00");
        TextView score = pft.findViewById(R.id.tv_run_time_score);
        assertEquals("Score: 0.0/60", score.getText().toString());
        // An impossible value still shows a score of 0.0, drawn in red.
        assertEquals(ContextCompat.getColor(pft, R.color.solid_red), score.getCurrentTextColor());
        type(R.id.et_push_ups, "35");
        // Sit-ups are still empty, so calculate stays disabled even though run time and push-ups
        // are filled.
        assertFalse(pft.findViewById(R.id.tv_calculate).isEnabled());
    }

    @Test
    public void valuesBeforeAgeAndGenderAreRefused() {
        start(null, null);
        // With no age or gender, typing into a value field opens a dialog and the text is cleared
        // again.
        type(R.id.et_push_ups, "35");
        assertEquals("Please Enter Your Age and Gender Before Entering Values",
                ((TextView) latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("", text(pft, R.id.et_push_ups));
    }

    @Test
    public void changingGenderAndAgeRescoresWithTheirChart() {
        enterTest();
        pft.findViewById(R.id.tv_calc_gender).performClick();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 1, 0);
        type(R.id.et_age, "35");
        // The same 10:30 run scores the full 60 on that chart.
        assertEquals("Score: 60.0/60", text(pft, R.id.tv_run_time_score));
    }

    @Test
    public void runTimeIsCompletedWhenTheFieldIsLeft() {
        start("Male", "25");
        EditText run = pft.findViewById(R.id.et_run_time);
        run.setText("10:3");
        // The listener is called directly because Robolectric does not move focus here. Losing
        // focus pads "10:3" to "10:30" and scores it.
        run.getOnFocusChangeListener().onFocusChange(run, false);
        assertEquals("10:30", run.getText().toString());
        assertEquals("Score: 50.0/60", text(pft, R.id.tv_run_time_score));
    }
}
