/*
 * Scores a fitness test. The user picks a gender and enters an age, then a result for each event.
 * Each change to an event field looks that result up through CalculatorDB and stores the points as
 * a Double tag on the event's score label. Calculate reads those tags for one event from each of
 * three groups, chosen by DataManager flags: run time or HAMR shuttles (worth 60), push-ups or HR
 * push-ups (20), and sit-ups, CLR crunch or plank (20). It shows the sum as a percentage of the
 * points still in play. Events are marked exempt through an EventsList screen or, for push-ups and
 * sit-ups, a checkbox bar; the flags live in currentScore, and the "history" extra turns the
 * screen into a read-only view of a saved MyScore with a delete action.
 */
package com.talredex.Mirivex.calculator.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.mirivex.groupchat.mvp.DataManager;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.Common.Listeners.KeyboardVisibilityEvent;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.calculator.CalculatorDB;
import com.talredex.Mirivex.calculator.model.MyScore;
import com.talredex.Mirivex.calculator.model.ScoreData;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single onClick serves labels, buttons and the bottom bar by view id. Event and exemption
 * labels fall through to launch EventsList, while gender, calculate, clear, save and the bar
 * controls return early.
 */
public class PFT_Calculator extends BaseFrameActivity implements View.OnClickListener {

    /**
     * Request codes for EventsList launches, one per event, so onActivityResult knows which
     * field's exemption to update. REQUEST_HISTORY marks the EventsHistory launch, whose result
     * carries age and gender instead.
     */
    final int REQUEST_RUN_TIME = 401;
    final int REQUEST_HAMR_SHUTTLES = 402;
    final int REQUEST_PUSH_UP = 403;
    final int REQUEST_HR_PUSH_UP = 404;
    final int REQUEST_SIT_UP = 405;
    final int REQUEST_CLR_CRUNCH = 406;
    final int REQUEST_FORE_ARM_PLANK = 407;
    final int REQUEST_HISTORY = 410;
    /**
     * Marker for a stored event with no value. Together with empty (0.0), it makes history mode
     * treat that event as exempt.
     */
    final int NA = -1;
    Context context;
    TextView tvHistorytext;
    /**
     * Event name labels. Tapping one in editable mode opens EventsList for that event, and run
     * time's label text is set back to "Run Time" when its result returns.
     */
    View infoRunTime = null;
    View infoHAMRShuttles = null;
    View infoPushUps = null;
    View infoHRPushUps = null;
    View infoSitUps = null;
    View infoCLRCrunch = null;
    View infoForeARMPlank = null;

    TextView tvClear = null;
    TextView tvSave = null;
    TextView tvCalculate = null;
    TextView tvGender = null;
    EditText etAge = null;

    EditText etRunTime = null;
    EditText etHAMRShuttles = null;
    EditText etPushUps = null;
    EditText etHRPushUps = null;
    EditText etSitUps = null;
    EditText etCLRCrunch = null;
    EditText etForeARMPlank = null;

    TextView tvRunTimeScore;
    TextView tvHAMRShuttlesScore;
    TextView tvPushUpScore;
    TextView tvHRPushUpsScore;
    TextView tvSitUpScore;
    TextView tvCLRCrunchScore;
    TextView tvForeARMPlankScore;

    /**
     * Shown in place of an event's field and score label while that event is exempt. Tapping one
     * reopens EventsList for the same event.
     */
    TextView tvRunTimeExemption = null;
    TextView tvHAMRShuttlesExemption = null;
    TextView tvPushUpsExemption = null;
    TextView tvHRPushUpsExemption = null;
    TextView tvSitUpsExemption = null;
    TextView tvCLRCrunchExemption = null;
    TextView tvForeARMPlankExemption = null;

    /**
     * Per-event limit labels, refilled from db.getEventsMinMax each time the age text changes.
     */
    TextView tvMaxRunTimeScore;
    TextView tvMaxHAMRShuttles;
    TextView tvMinPushUps;
    TextView tvMinHRPushUps;
    TextView tvMinSitUps;
    TextView tvMinCLRCrunch;
    TextView tvMinForeARMPlank;

    /**
     * Bar shown while an event field has focus. It holds either the exempt checkbox (push-ups,
     * sit-ups) or a settings icon (run time).
     */
    View bottomExemptLayout;
    TextView tvBottomExempt;
    CheckBox checkBoxExempt;

    View ivExemptSettings;
    View tvExemptDoneButton;

    TextView tvTotalRunTimeScore;
    TextView tvTotalPushUpScore;
    TextView tvTotalSitUpScore;
    TextView tvTotalScore;

    CalculatorDB db = null;
    /**
     * The saved score passed in the "score" extra. It is only read in history mode, where its id
     * is also what gets deleted.
     */
    MyScore myScore = null;

    boolean historyMode;
    /**
     * Age and gender returned from EventsHistory, parked here by onActivityResult until onResume
     * writes them into the form and clears them. Both must be non-empty to be applied.
     */
    String age = "";
    String gender = "";
    /**
     * Working entry for the form. Its exemption flags decide which events are scored and counted,
     * and its group id comes from the run time EventsList result and is saved with the record.
     */
    MyScore currentScore = new MyScore();
    /**
     * Compared against stored event values in history mode, so a stored 0.0 counts as exempt just
     * like NA.
     */
    final double empty = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.activity_main);

        context = this;

        // The "history" extra picks the mode: true shows a stored score read-only, false keeps the
        // form editable and restores the last age and gender from preferences.
        historyMode = getIntent().getBooleanExtra("history", false);
        // If no "score" extra is present this is null. The fill-in block below is then skipped,
        // but the screen still switches to read-only history mode.
        myScore = (MyScore) getIntent().getSerializableExtra("score");
        db = new CalculatorDB(this);

        bottomExemptLayout = findViewById(R.id.layout_pft_exempt_bottom_bar);
        ivExemptSettings = findViewById(R.id.iv_pft_exempt_bb_settings);
        tvBottomExempt = findViewById(R.id.tv_pft_bb_exempt);
        checkBoxExempt = findViewById(R.id.checkbox_pft_bb_exception);
        tvExemptDoneButton = findViewById(R.id.tv_pft_exempt_done);

        tvExemptDoneButton.setOnClickListener(this);

        tvBottomExempt.setOnClickListener(this);
        ivExemptSettings.setOnClickListener(this);

        tvHistorytext = findViewById(R.id.common_topbar_righttexts);

        infoRunTime = findViewById(R.id.tv_run_time);
        infoHAMRShuttles = findViewById(R.id.tv_HAMR_Shuttles);
        infoPushUps = findViewById(R.id.tv_push_up);
        infoHRPushUps = findViewById(R.id.tv_hr_push_up);
        infoSitUps = findViewById(R.id.tv_sit_ups);
        infoCLRCrunch = findViewById(R.id.tv_clr_crunch);
        infoForeARMPlank = findViewById(R.id.tv_forearm_plank);

        tvGender = findViewById(R.id.tv_calc_gender);
        tvCalculate = findViewById(R.id.tv_calculate);
        tvSave = findViewById(R.id.tv_save);
        tvClear = findViewById(R.id.tv_clear);

        tvSave.setOnClickListener(this);
        tvClear.setOnClickListener(this);

        tvTotalRunTimeScore = findViewById(R.id.tv_total_run_time);
        tvTotalPushUpScore = findViewById(R.id.tv_total_push_ups);
        tvTotalSitUpScore = findViewById(R.id.tv_total_sit_ups);
        tvTotalScore = findViewById(R.id.tv_total_score);

        etAge = findViewById(R.id.et_age);
        etRunTime = findViewById(R.id.et_run_time);
        etHAMRShuttles = findViewById(R.id.et_HAMR_Shuttles);
        etPushUps = findViewById(R.id.et_push_ups);
        etHRPushUps = findViewById(R.id.et_hr_push_up);
        etSitUps = findViewById(R.id.et_sit_ups);
        etCLRCrunch = findViewById(R.id.et_clr_crunch);
        etForeARMPlank = findViewById(R.id.et_forearm_plank);

        tvRunTimeExemption = findViewById(R.id.tv_run_time_exemption);
        tvHAMRShuttlesExemption = findViewById(R.id.tv_HAMR_Shuttles_exemption);
        tvPushUpsExemption = findViewById(R.id.tv_push_ups_exemption);
        tvHRPushUpsExemption = findViewById(R.id.tv_hr_push_up_exemption);
        tvSitUpsExemption = findViewById(R.id.tv_sit_ups_exemption);
        tvCLRCrunchExemption = findViewById(R.id.tv_clr_crunch_exemption);
        tvForeARMPlankExemption = findViewById(R.id.tv_forearm_plank_exemption);

        // Every field, age included, gets its own TextChangeListener, so scores and the Calculate
        // button's state update on each edit.
        etAge.addTextChangedListener(new TextChangeListener(etAge));
        etRunTime.addTextChangedListener(new TextChangeListener(etRunTime));
        etHAMRShuttles.addTextChangedListener(new TextChangeListener(etHAMRShuttles));
        etPushUps.addTextChangedListener(new TextChangeListener(etPushUps));
        etHRPushUps.addTextChangedListener(new TextChangeListener(etHRPushUps));
        etSitUps.addTextChangedListener(new TextChangeListener(etSitUps));
        etCLRCrunch.addTextChangedListener(new TextChangeListener(etCLRCrunch));
        etForeARMPlank.addTextChangedListener(new TextChangeListener(etForeARMPlank));

        // The exemption bar is wired only outside history mode and when the showExemptionPFT
        // resource flag is true.
        if (!historyMode && getResources().getBoolean(R.bool.showExemptionPFT)) {
            etForeARMPlank.setOnFocusChangeListener(new FocusChangeListener());
            etCLRCrunch.setOnFocusChangeListener(new FocusChangeListener());
            etSitUps.setOnFocusChangeListener(new FocusChangeListener());
            etHRPushUps.setOnFocusChangeListener(new FocusChangeListener());
            etPushUps.setOnFocusChangeListener(new FocusChangeListener());
            etHAMRShuttles.setOnFocusChangeListener(new FocusChangeListener());
            etRunTime.setOnFocusChangeListener(new FocusChangeListener());

            // Clicks are handled too because tapping a field that already has focus fires no focus
            // change. A click is passed on as gaining focus.
            etForeARMPlank.setOnClickListener(new FocusChangeListener());
            etCLRCrunch.setOnClickListener(new FocusChangeListener());
            etSitUps.setOnClickListener(new FocusChangeListener());
            etHRPushUps.setOnClickListener(new FocusChangeListener());
            etPushUps.setOnClickListener(new FocusChangeListener());
            etHAMRShuttles.setOnClickListener(new FocusChangeListener());
            etRunTime.setOnClickListener(new FocusChangeListener());

            checkBoxExempt.setOnCheckedChangeListener(exemption_check_listener);

            // When the keyboard closes the bar is hidden. It returns only on a new focus change or
            // click on an event field.
            KeyboardVisibilityEvent.setEventListener(this, isOpen -> {
                if (!isOpen) {
                    bottomExemptLayout.setVisibility(View.GONE);
                }
            });

        }

        // Only the two time fields get the mm:ss filter; the count fields have no filter set here.
        etRunTime.setFilters(new InputFilter[]{new InputTimeFilter()});
        etForeARMPlank.setFilters(new InputFilter[]{new InputTimeFilter()});

        tvCalculate.setOnClickListener(this);
        tvRunTimeScore = findViewById(R.id.tv_run_time_score);
        tvHAMRShuttlesScore = findViewById(R.id.tv_HAMR_Shuttles_score);
        tvPushUpScore = findViewById(R.id.tv_push_ups_score);
        tvHRPushUpsScore = findViewById(R.id.tv_hr_push_up_score);
        tvSitUpScore = findViewById(R.id.tv_sit_ups_score);
        tvCLRCrunchScore = findViewById(R.id.tv_clr_crunch_score);
        tvForeARMPlankScore = findViewById(R.id.tv_forearm_plank_score);

        tvMaxRunTimeScore = findViewById(R.id.tv_max_run_time);
        tvMaxHAMRShuttles = findViewById(R.id.tv_max_HAMR_Shuttles);
        tvMinPushUps = findViewById(R.id.tv_min_push_ups);
        tvMinHRPushUps = findViewById(R.id.tv_min_hr_push_up);
        tvMinSitUps = findViewById(R.id.tv_min_sit_ups);
        tvMinCLRCrunch = findViewById(R.id.tv_min_clr_crunch);
        tvMinForeARMPlank = findViewById(R.id.tv_min_forearm_plank);


        // History mode strips the field backgrounds, fills the form from myScore and turns
        // Calculate into a button that closes the screen.
        if (historyMode) {
            etAge.setBackground(null);
            tvGender.setBackground(null);
            findViewById(R.id.run_time_layout).setBackground(null);
            findViewById(R.id.HAMR_Shuttles_layout).setBackground(null);
            findViewById(R.id.push_up_layout).setBackground(null);
            findViewById(R.id.hr_push_up_layout).setBackground(null);
            findViewById(R.id.sit_up_layout).setBackground(null);
            findViewById(R.id.clr_crunch_layout).setBackground(null);
            findViewById(R.id.forearm_plank_layout).setBackground(null);

            tvCalculate.setBackgroundColor(ContextCompat.getColor(context, R.color.mirivex_blue));
            tvCalculate.setTextColor(ContextCompat.getColor(context, R.color.white));
            tvCalculate.setText("Take Test Again");

            if (myScore != null) {
                // Gender is set before age on purpose. Setting the age fires its listener, which
                // loads limits for the current gender, and the event fields below are only scored
                // once both are set.
                tvGender.setText(myScore.getGender());
                etAge.setText("" + myScore.getAge());

                // NA (-1) or 0 in a stored event means it was exempt. Times are stored as
                // minutes.seconds decimals, so 12.3 formats as "12.30" (in any device locale) and is
                // shown as "12:30".
                if (myScore.getRunTime() != NA && myScore.getRunTime() != empty) {
                    setViewVisibility(etRunTime, tvRunTimeExemption, tvRunTimeScore, false);
                    etRunTime.setText(String.format(Locale.US, "%.2f", myScore.getRunTime()).replace(".", ":"));
                } else {
                    // The flag is set before the text so that field's TextChangeListener skips the
                    // score lookup for the exempt event.
                    currentScore.setExRunTime(true);
                    etRunTime.setText("Exempt");
                    setViewVisibility(etRunTime, tvRunTimeExemption, tvRunTimeScore, true);
                }

                if (myScore.getHamrShuttles() != NA && myScore.getHamrShuttles() != empty) {
                    setViewVisibility(etHAMRShuttles, tvHAMRShuttlesExemption, tvHAMRShuttlesScore, false);
                    // Count events are stored as doubles and shown as whole numbers, so 25.0 shows
                    // as "25".
                    etHAMRShuttles.setText("" + (int) myScore.getHamrShuttles());
                } else {
                    currentScore.setExHAMRShuttles(true);
                    etHAMRShuttles.setText("Exempt");
                    setViewVisibility(etHAMRShuttles, tvHAMRShuttlesExemption, tvHAMRShuttlesScore, true);
                }

                if (myScore.getPushUps() != NA && myScore.getPushUps() != empty) {
                    setViewVisibility(etPushUps, tvPushUpsExemption, tvPushUpScore, false);
                    etPushUps.setText("" + (int) myScore.getPushUps());
                } else {
                    currentScore.setExPushUps(true);
                    etPushUps.setText("Exempt");
                    setViewVisibility(etPushUps, tvPushUpsExemption, tvPushUpScore, true);
                }

                if (myScore.getHrPushUps() != NA && myScore.getHrPushUps() != empty) {
                    setViewVisibility(etHRPushUps, tvHRPushUpsExemption, tvHRPushUpsScore, false);
                    etHRPushUps.setText("" + (int) myScore.getHrPushUps());
                } else {
                    currentScore.setExHRPushUps(true);
                    etHRPushUps.setText("Exempt");
                    setViewVisibility(etHRPushUps, tvHRPushUpsExemption, tvHRPushUpsScore, true);
                }

                if (myScore.getSitUps() != NA && myScore.getSitUps() != empty) {
                    setViewVisibility(etSitUps, tvSitUpsExemption, tvSitUpScore, false);
                    etSitUps.setText("" + (int) myScore.getSitUps());
                } else {
                    currentScore.setExSitUps(true);
                    etSitUps.setText("Exempt");
                    setViewVisibility(etSitUps, tvSitUpsExemption, tvSitUpScore, true);
                }

                if (myScore.getClrCrunch() != NA && myScore.getClrCrunch() != empty) {
                    setViewVisibility(etCLRCrunch, tvCLRCrunchExemption, tvCLRCrunchScore, false);
                    etCLRCrunch.setText("" + (int) myScore.getClrCrunch());
                } else {
                    currentScore.setExCLRCrunch(true);
                    etCLRCrunch.setText("Exempt");
                    setViewVisibility(etCLRCrunch, tvCLRCrunchExemption, tvCLRCrunchScore, true);
                }

                if (myScore.getForeARMPlank() != NA && myScore.getForeARMPlank() != empty) {
                    setViewVisibility(etForeARMPlank, tvForeARMPlankExemption, tvForeARMPlankScore, false);
                    etForeARMPlank.setText(String.format(Locale.US, "%.2f", myScore.getForeARMPlank()).replace(".", ":"));
                } else {
                    currentScore.setExForeARMPlank(true);
                    etForeARMPlank.setText("Exempt");
                    setViewVisibility(etForeARMPlank, tvForeARMPlankExemption, tvForeARMPlankScore, true);
                }
                // The stored entry's date becomes the screen title.
                setActivityTitle(myScore.getDated());
                // Runs the calculate branch of onClick while this activity is still Calculate's
                // listener, using the tags just set by the text listeners. The listener is
                // replaced on the next statement, so this call must stay before it.
                tvCalculate.performClick();
            }
            // From here on, Calculate (labelled "Take Test Again") only returns RESULT_OK and
            // closes the screen.
            tvCalculate.setOnClickListener(view -> {
                setResult(RESULT_OK);
                finish();
            });

            // Every input is disabled so the stored values cannot be edited, and Calculate stays
            // enabled as the way out.
            etAge.setEnabled(false);
            etRunTime.setEnabled(false);
            etHAMRShuttles.setEnabled(false);
            etPushUps.setEnabled(false);
            etHRPushUps.setEnabled(false);
            etSitUps.setEnabled(false);
            etCLRCrunch.setEnabled(false);
            etForeARMPlank.setEnabled(false);
            tvGender.setEnabled(false);
            tvCalculate.setEnabled(true);

            tvCalculate.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangle_blue));
            tvCalculate.setTextColor(ContextCompat.getColor(context, R.color.white));
            // The top bar's text action becomes Delete, which onForwardButtonPressed handles in
            // history mode.
            forwardTextView.setText("Delete");

            forwardTextView.setVisibility(View.VISIBLE);
            forwardButton.setVisibility(View.GONE);
            tvHistorytext.setVisibility(View.GONE);

        } else {
            // Only editable mode makes the event labels, exemption labels and gender label
            // clickable.
            infoRunTime.setOnClickListener(this);
            infoHAMRShuttles.setOnClickListener(this);
            infoPushUps.setOnClickListener(this);
            infoHRPushUps.setOnClickListener(this);
            infoSitUps.setOnClickListener(this);
            infoCLRCrunch.setOnClickListener(this);
            infoForeARMPlank.setOnClickListener(this);
            tvGender.setOnClickListener(this);

            tvRunTimeExemption.setOnClickListener(this);
            tvHAMRShuttlesExemption.setOnClickListener(this);
            tvPushUpsExemption.setOnClickListener(this);
            tvHRPushUpsExemption.setOnClickListener(this);
            tvSitUpsExemption.setOnClickListener(this);
            tvCLRCrunchExemption.setOnClickListener(this);
            tvForeARMPlankExemption.setOnClickListener(this);

            // Restores what onPause saved. "Select" is the placeholder gender that blocks event
            // entry until a real one is chosen.
            tvGender.setText(mPrefs.getString("pft_gender", "Select"));
            etAge.setText(mPrefs.getString("pft_age", ""));
            // The age cursor stays hidden until any watched field has text, at which point
            // TextChangeListener turns it back on.
            etAge.setCursorVisible(false);
            forwardButton.setVisibility(View.VISIBLE);
            tvHistorytext.setVisibility(View.VISIBLE);
            forwardButton.setImageResource(R.drawable.history_icon);

            setActivityTitle(getResources().getString(R.string.pfttitle));
        }
    }




    @Override
    protected void onPause() {
        super.onPause();
        // Runs in both modes, so in history mode the shown entry's age and gender are what get
        // stored for the next editable session.
        mPrefs.edit().putString("pft_age", etAge.getText().toString()).apply();
        mPrefs.edit().putString("pft_gender", tvGender.getText().toString()).apply();
    }

    @Override
    protected void onForwardButtonPressed(View view) {
        super.onForwardButtonPressed(view);

        // In editable mode the forward button opens EventsHistory; in history mode it asks before
        // deleting the shown score.
        if (!historyMode) {
            Intent history = new Intent(context, EventsHistory.class);
            startActivityForResult(history, REQUEST_HISTORY);
        } else {
            new AlertDialog.Builder(view.getContext()).setTitle("Delete").setMessage("Are you sure you want to delete this score.").setPositiveButton("OK", (dialog, which) -> {
                // Deletes by the stored score's id and closes the screen without setting a result.
                db.deleteScore("" + myScore.getId());
                PFT_Calculator.this.finish();
            }).setNegativeButton("Cancel", (dialog, which) -> {
            }).create().show();
        }
    }

    @Override
    public void onClick(View view) {
        // result, code and isExempted are filled by whichever event branch matches and are used at
        // the end to launch EventsList. Branches that handle the click themselves return before
        // that point.
        String result = "";
        int code = 0;
        boolean isExempted = false;

        Intent intent = new Intent(this, EventsList.class);
        // The gender label's current text is passed as is, which may still be the "Select"
        // placeholder.
        intent.putExtra("gender", tvGender.getText());

        // Tapping the bar's text flips the checkbox, which fires exemption_check_listener when
        // that listener is attached.
        if (view.getId() == R.id.tv_pft_bb_exempt) {
            checkBoxExempt.setChecked(!checkBoxExempt.isChecked());
            return;
        }

        // Done clears the checkbox tag so a later check change does nothing, then hides the
        // keyboard. getCurrentFocus must return a view here.
        if (view.getId() == R.id.tv_pft_exempt_done) {
            checkBoxExempt.setTag("");
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            return;
        }

        // The settings icon only shows while run time has focus, so it opens the run time
        // EventsList just like the label does.
        if ((view.getId() == R.id.iv_pft_exempt_bb_settings) || (view.getId() == R.id.tv_run_time) || (view.getId() == R.id.tv_run_time_exemption)) {
            intent.putExtra("event", "Run Time");
            // The colon becomes a dot so the mm:ss text parses as a double; for example, "12:30"
            // is sent as 12.3.
            result = etRunTime.getText().toString().replace(":", ".");
            code = REQUEST_RUN_TIME;
            isExempted = currentScore.isExRunTime();
            if (isExempted) {
                result = "Exempt";
            }
        } else if ((view.getId() == R.id.tv_HAMR_Shuttles) || (view.getId() == R.id.tv_HAMR_Shuttles_exemption)) {
            intent.putExtra("event", "HAMR Shuttles");
            result = etHAMRShuttles.getText().toString().replace(":", ".");
            code = REQUEST_HAMR_SHUTTLES;
            isExempted = currentScore.isExHAMRShuttles();
            if (isExempted) {
                result = "Exempt";
            }
        } else if ((view.getId() == R.id.tv_push_up) || (view.getId() == R.id.tv_push_ups_exemption)) {
            intent.putExtra("event", "Push-ups");
            result = etPushUps.getText().toString();
            code = REQUEST_PUSH_UP;
            isExempted = currentScore.isExPushUps();
            if (isExempted) {
                result = "Exempt";
            }
        } else if ((view.getId() == R.id.tv_hr_push_up) || (view.getId() == R.id.tv_hr_push_up_exemption)) {
            intent.putExtra("event", "HR Push-ups");
            result = etHRPushUps.getText().toString();
            code = REQUEST_HR_PUSH_UP;
            isExempted = currentScore.isExHRPushUps();
            if (isExempted) {
                result = "Exempt";
            }
        } else if ((view.getId() == R.id.tv_sit_ups) || (view.getId() == R.id.tv_sit_ups_exemption)) {
            intent.putExtra("event", "Sit-ups");
            result = etSitUps.getText().toString();
            code = REQUEST_SIT_UP;
            isExempted = currentScore.isExSitUps();
            if (isExempted) {
                result = "Exempt";
            }
        } else if ((view.getId() == R.id.tv_clr_crunch) || (view.getId() == R.id.tv_clr_crunch_exemption)) {
            intent.putExtra("event", "CLR Crunch");
            result = etCLRCrunch.getText().toString();
            code = REQUEST_CLR_CRUNCH;
            isExempted = currentScore.isExCLRCrunch();
            if (isExempted) {
                result = "Exempt";
            }
        } else if ((view.getId() == R.id.tv_forearm_plank) || (view.getId() == R.id.tv_forearm_plank_exemption)) {
            intent.putExtra("event", "Plank");
            result = etForeARMPlank.getText().toString().replace(":", ".");
            code = REQUEST_FORE_ARM_PLANK;
            isExempted = currentScore.isExForeARMPlank();
            if (isExempted) {
                result = "Exempt";
            }
        } else if (view.getId() == R.id.tv_calc_gender) {
            // Gender is picked from a two-item list where index 0 is Male and 1 is Female.
            new AlertDialog.Builder(this).setTitle("Select").setItems(new String[]{"Male", "Female"}, (dialog, which) -> {
                dialog.dismiss();
                switch (which) {
                    case 0:
                        tvGender.setText("Male");
                        if (etAge.getText() != null) {
                            // Setting the age to its own text fires its TextChangeListener, which
                            // reloads limits for the new gender and rescores every event field.
                            etAge.setText(etAge.getText());
                        }
                        break;
                    case 1:
                        tvGender.setText("Female");
                        if (etAge.getText() != null) {
                            etAge.setText(etAge.getText());
                        }
                        break;
                }
            }).create().show();
            return;
        } else if (view.getId() == R.id.tv_calculate) {
            // The three summary cells show the raw entry of the selected event in each group, or
            // "Ex" when that field is hidden as exempt.
            if (DataManager.getInstance().getBoolean("isHAMRShuttles")) {
                if (etHAMRShuttles.getVisibility() == View.GONE) {
                    tvTotalRunTimeScore.setText("Ex");
                } else {
                    tvTotalRunTimeScore.setText(etHAMRShuttles.getText());
                }
            } else {
                if (etRunTime.getVisibility() == View.GONE) {
                    tvTotalRunTimeScore.setText("Ex");
                } else {
                    tvTotalRunTimeScore.setText(etRunTime.getText());
                }
            }

            if (DataManager.getInstance().getBoolean("isHRPushUps")) {
                if (etHRPushUps.getVisibility() == View.GONE) {
                    tvTotalPushUpScore.setText("Ex");
                } else {
                    tvTotalPushUpScore.setText(etHRPushUps.getText());
                }
            } else {
                if (etPushUps.getVisibility() == View.GONE) {
                    tvTotalPushUpScore.setText("Ex");
                } else {
                    tvTotalPushUpScore.setText(etPushUps.getText());
                }
            }

            if (DataManager.getInstance().getBoolean("isCLRCrunch")) {
                if (etCLRCrunch.getVisibility() == View.GONE) {
                    tvTotalSitUpScore.setText("Ex");
                } else {
                    tvTotalSitUpScore.setText(etCLRCrunch.getText());
                }
            } else if (DataManager.getInstance().getBoolean("isForeARMPlank")) {
                if (etForeARMPlank.getVisibility() == View.GONE) {
                    tvTotalSitUpScore.setText("Ex");
                } else {
                    tvTotalSitUpScore.setText(etForeARMPlank.getText());
                }
            } else {
                if (etSitUps.getVisibility() == View.GONE) {
                    tvTotalSitUpScore.setText("Ex");
                } else {
                    tvTotalSitUpScore.setText(etSitUps.getText());
                }
            }

            // Points come from the Double tags on the score labels, and an event adds its maximum
            // to maxTotal only when it is not exempt. For example, 45 run + 15 push-ups + 20
            // sit-ups gives 80 of 100 = 80; with run time exempt the same scores give 35 of 40 =
            // 87.5.
            double total = 0;
            double maxTotal = 0;

            if (DataManager.getInstance().getBoolean("isHAMRShuttles")) {
                if (!currentScore.isExHAMRShuttles()) {
                    // The tag must already hold a Double, set either by TextChangeListener or by
                    // the exemption branch of onActivityResult.
                    total += (double) tvHAMRShuttlesScore.getTag();
                    maxTotal += 60;
                }
            } else {
                // Run time is counted unless it is exempt.
                if (!currentScore.isExRunTime()) {
                    total += (double) tvRunTimeScore.getTag();
                    maxTotal += 60;
                }
            }
            if (DataManager.getInstance().getBoolean("isHRPushUps")) {
                if (!currentScore.isExHRPushUps()) {
                    total += (double) tvHRPushUpsScore.getTag();
                    maxTotal += 20;
                }
            } else {
                if (!currentScore.isExPushUps()) {
                    total += (double) tvPushUpScore.getTag();
                    maxTotal += 20;
                }
            }
            if (DataManager.getInstance().getBoolean("isCLRCrunch")) {
                if (!currentScore.isExCLRCrunch()) {
                    total += (double) tvCLRCrunchScore.getTag();
                    maxTotal += 20;
                }
            } else if (DataManager.getInstance().getBoolean("isForeARMPlank")) {
                if (!currentScore.isExForeARMPlank()) {
                    total += (double) tvForeARMPlankScore.getTag();
                    maxTotal += 20;
                }
            } else {
                if (!currentScore.isExSitUps()) {
                    total += (double) tvSitUpScore.getTag();
                    maxTotal += 20;
                }
            }

            // Only every event being exempt shows "Ex": maxTotal is then 0 and the division would
            // give NaN. Values that all score 0 show 0.
            if (maxTotal > 0) {
                // Uses the device locale with at most two decimals, so 2 points of 3 shows as
                // 66.67, with a comma in locales that use one.
                NumberFormat format = DecimalFormat.getInstance();
                format.setMaximumFractionDigits(2);
                tvTotalScore.setText(format.format((total / maxTotal) * 100));
            } else {
                tvTotalScore.setText("Ex");
            }

            // After a calculation the editable form shows Clear and Save, and hides the keyboard
            // if a view has focus.
            if (!historyMode) {
                tvClear.setVisibility(View.VISIBLE);
                tvSave.setVisibility(View.VISIBLE);
                tvCalculate.setBackground(ContextCompat.getDrawable(context, R.drawable.calc_rectangle_blue));
                tvCalculate.setTextColor(ContextCompat.getColor(context, R.color.mirivex_blue));
                final View focused = getCurrentFocus();
                if (focused != null) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
            }
            return;
        } else if (view.getId() == R.id.tv_clear) {
            // Swaps in a fresh MyScore, replacing the previous entry's exemption flags and group
            // id.
            currentScore = new MyScore();

            setViewVisibility(etRunTime, tvRunTimeExemption, tvRunTimeScore, false);
            setViewVisibility(etHAMRShuttles, tvHAMRShuttlesExemption, tvHAMRShuttlesScore, false);
            setViewVisibility(etPushUps, tvPushUpsExemption, tvPushUpScore, false);
            setViewVisibility(etHRPushUps, tvHRPushUpsExemption, tvHRPushUpsScore, false);
            setViewVisibility(etSitUps, tvSitUpsExemption, tvSitUpScore, false);
            setViewVisibility(etCLRCrunch, tvCLRCrunchExemption, tvCLRCrunchScore, false);
            setViewVisibility(etForeARMPlank, tvForeARMPlankExemption, tvForeARMPlankScore, false);

            // Emptying each field fires its TextChangeListener, which rescores it from empty input
            // and leaves Calculate disabled. Age and gender are kept, so the age-and-gender alert
            // does not fire.
            etCLRCrunch.setText("");
            etForeARMPlank.setText("");
            etHRPushUps.setText("");
            etPushUps.setText("");
            etSitUps.setText("");
            etHAMRShuttles.setText("");
            etRunTime.setText("");

            tvTotalRunTimeScore.setText("");
            tvTotalPushUpScore.setText("");
            tvTotalSitUpScore.setText("");

            tvTotalScore.setText("   ");
            // An empty tag makes the checkbox do nothing until a field sets the tag again.
            checkBoxExempt.setTag("");
            etAge.setEnabled(true);
            etRunTime.setEnabled(true);
            etHAMRShuttles.setEnabled(true);
            etPushUps.setEnabled(true);
            etHRPushUps.setEnabled(true);
            etSitUps.setEnabled(true);
            etCLRCrunch.setEnabled(true);
            etForeARMPlank.setEnabled(true);
            tvGender.setEnabled(true);

            tvClear.setVisibility(View.INVISIBLE);
            tvSave.setVisibility(View.INVISIBLE);
            return;
        } else if (view.getId() == R.id.tv_save) {
            // Saves age, gender, the entry shown for the selected event in each group,
            // currentScore's group id and the total exactly as displayed. Exempt count fields hold
            // "Exempt" and an exempt run time holds "0".
            db.saveRecord(etAge.getText().toString(), tvGender.getText().toString(),
                    DataManager.getInstance().getBoolean("isHAMRShuttles") ? etHAMRShuttles.getText().toString() :
                            etRunTime.getText().toString(), DataManager.getInstance().getBoolean("isHRPushUps") ?
                            etHRPushUps.getText().toString() : etPushUps.getText().toString(),
                    DataManager.getInstance().getBoolean("isCLRCrunch") ?
                            etCLRCrunch.getText().toString() : DataManager.getInstance().getBoolean("isForeARMPlank") ?
                            etForeARMPlank.getText().toString() : etSitUps.getText().toString(),
                    String.valueOf(currentScore.getGroupId()), tvTotalScore.getText().toString());
            Toast.makeText(context, "Score saved", Toast.LENGTH_SHORT).show();
            // Clearing after a save starts a fresh entry.
            tvClear.performClick();
            return;
        }

        // Reached only from an event label, an exemption label or the run time settings icon.
        intent.putExtra("age", etAge.getText().toString());

        // A score is only sent when the field holds text other than "Ex" or "Exempt" (in any
        // case). An empty or exempt field sends no score extra.
        if (!TextUtils.isEmpty(result) && !result.equalsIgnoreCase("ex") && !result.equalsIgnoreCase("Exempt")) {
            intent.putExtra("score", Double.parseDouble(result));
        }
        // The choice made there comes back in onActivityResult as the "enabled" extra.
        intent.putExtra("exemption", isExempted);

        startActivityForResult(intent, code);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies the age and gender picked in EventsHistory. Android delivers onActivityResult
        // before onResume, so the values parked there arrive here, and age is set last so its
        // listener rescores with the new gender.
        if (age.length() > 0 && gender.length() > 0) {
            tvGender.setText(gender);
            etAge.setText(age);
            age = "";
            gender = "";
        }

        // Row visibility is recomputed from the DataManager flags on every resume, so a change
        // made on another screen takes effect on return. Plank is used only when CLR crunch is
        // off.
        if (DataManager.getInstance().getBoolean("isHAMRShuttles")) {
            findViewById(R.id.layout_20M_HAMR_Shuttles).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_Run_Time).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layout_20M_HAMR_Shuttles).setVisibility(View.GONE);
            findViewById(R.id.layout_Run_Time).setVisibility(View.VISIBLE);
        }

        if (DataManager.getInstance().getBoolean("isHRPushUps")) {
            findViewById(R.id.layout_hr_push_ups).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_push_ups).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layout_hr_push_ups).setVisibility(View.GONE);
            findViewById(R.id.layout_push_ups).setVisibility(View.VISIBLE);
        }

        if (DataManager.getInstance().getBoolean("isCLRCrunch")) {
            findViewById(R.id.layout_clr_crunch).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_plank).setVisibility(View.GONE);
            findViewById(R.id.layout_sit_ups).setVisibility(View.GONE);
        } else if (DataManager.getInstance().getBoolean("isForeARMPlank")) {
            findViewById(R.id.layout_plank).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_sit_ups).setVisibility(View.GONE);
            findViewById(R.id.layout_clr_crunch).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layout_sit_ups).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_plank).setVisibility(View.GONE);
            findViewById(R.id.layout_clr_crunch).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result also drops any pending history age and gender.
        if (resultCode != RESULT_OK) {
            age = "";
            gender = "";
            return;
        }


        // A history result only carries age and gender, which are applied later in onResume.
        if (requestCode == REQUEST_HISTORY && data != null) {
            age = data.getStringExtra("age");
            gender = data.getStringExtra("gender");
            return;
        } else if (data == null) {
            return;
        }

        // "enabled" is the exemption choice made in EventsList; it defaults to false when the
        // extra is absent.
        boolean isChecked = data.getBooleanExtra("enabled", false);
        switch (requestCode) {
            case REQUEST_RUN_TIME:

                ((TextView) infoRunTime).setText("Run Time");
                // Only this event reads the group id from its result, defaulting to 0, and that id
                // is later saved with the record.
                currentScore.setGroupId(data.getIntExtra("group", 0));

                // Three cases. Exemption turned off: the field is emptied, re-enabled and shown.
                // Turned on: the field is set to "0", the score to 0 of 60, and the method
                // returns. Otherwise: the text is re-set so its listener rescores it.
                if (currentScore.isExRunTime() && !isChecked) {
                    currentScore.setExRunTime(isChecked);
                    etRunTime.setText("");
                    etRunTime.setEnabled(true);
                    setViewVisibility(etRunTime, tvRunTimeExemption, tvRunTimeScore, isChecked);

                } else if (isChecked) {
                    currentScore.setExRunTime(true);
                    // Run time and plank get "0" rather than "Exempt", which their time filter
                    // would refuse. The field is hidden right after this by setViewVisibility.
                    etRunTime.setText("0");
                    tvRunTimeScore.setText("Score: 0/60");
                    tvRunTimeScore.setTag(0.0);
                    etRunTime.setEnabled(false);
                    setViewVisibility(etRunTime, tvRunTimeExemption, tvRunTimeScore, true);
                    // Returns early so the keyboard is not forced open for a field that is now
                    // hidden.
                    return;
                } else {
                    etRunTime.setText(etRunTime.getText());
                }

                // Posted to the field's message queue so focus and the forced keyboard come after
                // the current result handling finishes.
                etRunTime.post(() -> {
                    etRunTime.requestFocus();
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                });
                break;
            case REQUEST_HAMR_SHUTTLES:

                // Same cases as run time, except an exempt field holds "Exempt" and the keyboard
                // only opens when exemption is turned off. Afterwards the field's enabled state
                // and visibility always follow isChecked.
                if (currentScore.isExHAMRShuttles() && !isChecked) {
                    currentScore.setExHAMRShuttles(isChecked);
                    etHAMRShuttles.setText("");

                    etHAMRShuttles.post(() -> {
                        etHAMRShuttles.requestFocus();
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    });

                } else if (isChecked) {
                    // Flag first, then text, so TextChangeListener skips the lookup; the 0.0 tag
                    // is then set directly for Calculate.
                    currentScore.setExHAMRShuttles(isChecked);
                    etHAMRShuttles.setText("Exempt");
                    tvHAMRShuttlesScore.setText("Score: 0/60");
                    tvHAMRShuttlesScore.setTag(0.0);
                    etHAMRShuttles.setEnabled(false);
                }
                etHAMRShuttles.setEnabled(!isChecked);
                setViewVisibility(etHAMRShuttles, tvHAMRShuttlesExemption, tvHAMRShuttlesScore, isChecked);
                break;
            case REQUEST_PUSH_UP:

                if (currentScore.isExPushUps() && !isChecked) {
                    currentScore.setExPushUps(isChecked);
                    etPushUps.setText("");

                    etPushUps.post(() -> {
                        etPushUps.requestFocus();
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    });

                } else if (isChecked) {
                    currentScore.setExPushUps(isChecked);
                    etPushUps.setText("Exempt");
                    tvPushUpScore.setText("Score: 0/20");
                    tvPushUpScore.setTag(0.0);
                    etPushUps.setEnabled(false);
                }
                etPushUps.setEnabled(!isChecked);
                setViewVisibility(etPushUps, tvPushUpsExemption, tvPushUpScore, isChecked);
                break;
            case REQUEST_HR_PUSH_UP:

                if (currentScore.isExHRPushUps() && !isChecked) {
                    currentScore.setExHRPushUps(isChecked);
                    etHRPushUps.setText("");

                    etHRPushUps.post(() -> {
                        etHRPushUps.requestFocus();
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    });

                } else if (isChecked) {
                    currentScore.setExHRPushUps(isChecked);
                    etHRPushUps.setText("Exempt");
                    tvHRPushUpsScore.setText("Score: 0/20");
                    tvHRPushUpsScore.setTag(0.0);
                }
                etHRPushUps.setEnabled(!isChecked);
                setViewVisibility(etHRPushUps, tvHRPushUpsExemption, tvHRPushUpsScore, isChecked);
                break;
            case REQUEST_SIT_UP:

                if (currentScore.isExSitUps() && !isChecked) {
                    currentScore.setExSitUps(isChecked);
                    etSitUps.setText("");

                    etSitUps.post(() -> {
                        etSitUps.requestFocus();
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    });

                } else if (isChecked) {
                    currentScore.setExSitUps(isChecked);
                    etSitUps.setText("Exempt");
                    tvSitUpScore.setText("Score: 0/20");
                    tvSitUpScore.setTag(0.0);
                }
                etSitUps.setEnabled(!isChecked);
                setViewVisibility(etSitUps, tvSitUpsExemption, tvSitUpScore, isChecked);
                break;
            case REQUEST_CLR_CRUNCH:

                if (currentScore.isExCLRCrunch() && !isChecked) {
                    currentScore.setExCLRCrunch(isChecked);
                    etCLRCrunch.setText("");

                    etCLRCrunch.post(() -> {
                        etCLRCrunch.requestFocus();
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    });

                } else if (isChecked) {
                    currentScore.setExCLRCrunch(isChecked);
                    etCLRCrunch.setText("Exempt");
                    tvCLRCrunchScore.setText("Score: 0/20");
                    tvCLRCrunchScore.setTag(0.0);
                }
                etCLRCrunch.setEnabled(!isChecked);
                setViewVisibility(etCLRCrunch, tvCLRCrunchExemption, tvCLRCrunchScore, isChecked);
                break;
            case REQUEST_FORE_ARM_PLANK:

                if (currentScore.isExForeARMPlank() && !isChecked) {
                    currentScore.setExForeARMPlank(isChecked);
                    etForeARMPlank.setText("");

                    etForeARMPlank.post(() -> {
                        etForeARMPlank.requestFocus();
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    });

                } else if (isChecked) {
                    currentScore.setExForeARMPlank(isChecked);
                    // "0" as for run time: the time filter would refuse "Exempt" and leave the
                    // field empty, which keeps Calculate off.
                    etForeARMPlank.setText("0");
                    tvForeARMPlankScore.setText("Score: 0/20");
                    tvForeARMPlankScore.setTag(0.0);
                }

                etForeARMPlank.setEnabled(!isChecked);
                setViewVisibility(etForeARMPlank, tvForeARMPlankExemption, tvForeARMPlankScore, isChecked);
                break;
        }
    }

    /**
     * Shows either the field with its score label or the exemption label, never both. Calculate's
     * summary reads a GONE field as exempt.
     */
    private void setViewVisibility(EditText editText, TextView tvExemption, TextView tvScore, boolean isEx) {
        if (isEx) {
            editText.setVisibility(View.GONE);
            tvScore.setVisibility(View.GONE);
            tvExemption.setVisibility(View.VISIBLE);
        } else {
            editText.setVisibility(View.VISIBLE);
            tvScore.setVisibility(View.VISIBLE);
            tvExemption.setVisibility(View.GONE);
        }
    }

    // Restricts input to a mm:ss time, inserting the colon and leading zeros as the user types.
    static class InputTimeFilter implements InputFilter {
        /**
         * Minutes are one digit, or two with an optional leading 0, and seconds run 00 to 59, so
         * "9:05" and "12:30" match.
         */
        private final Pattern mPattern = Pattern.compile("^(([0]?[0-5][0-9]|[0-9]):([0-5][0-9]))$");

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // An empty source is a deletion, and returning an empty replacement lets the
                // deletion go through.
                if (source.length() == 0) return "";

                // mInput is the text as it would be after this edit: the part before the change,
                // then the new characters, then the rest.
                String mInput = dest.toString().substring(0, dstart);
                mInput += source.toString().substring(start, end);
                mInput += dest.toString().substring(dend, dest.length());

                // A first digit above 5 cannot start a two-digit minute, so typing 7 into an empty
                // field yields "07:".
                if (mInput.length() == 1) {
                    if (Short.parseShort(source.toString()) > 5) {
                        return "0" + source + ":";
                    }
                } else if (mInput.length() == 3 && !mInput.contains(":")) {
                    if (Short.parseShort(source.toString()) > 5) {
                        return ":0" + source;
                    } else {
                        return ":" + source;
                    }
                }

                Matcher matcher = mPattern.matcher(mInput);
                // The edit is rejected only when the text neither matches nor could still grow
                // into a match. hitEnd is true for a valid prefix such as "1" or "12:".
                if (!matcher.matches() && !matcher.hitEnd()) {
                    return "";
                }

                // A second minute digit gets the colon appended, so "1" followed by 2 becomes
                // "12:".
                if (mInput.length() == 2 && !mInput.contains(":")) {
                    return source + ":";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * A single instance serves as both focus and click listener, and a click is passed on as
     * gaining focus.
     */
    class FocusChangeListener implements View.OnFocusChangeListener, View.OnClickListener {
        @Override
        public void onClick(View v) {
            showBottomExemptionView(v, true);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            showBottomExemptionView(v, hasFocus);
        }
    }

    /**
     * Picks the bar's control for the field in v and tags the checkbox with the event it should
     * toggle. When run time loses focus, its text is also padded to mm:ss.
     */
    private void showBottomExemptionView(View v, boolean hasFocus) {
        tvBottomExempt.setVisibility(View.VISIBLE);
        checkBoxExempt.setVisibility(View.VISIBLE);
        ivExemptSettings.setVisibility(View.GONE);

        // The listener is detached while unchecking so that resetting the box does not toggle an
        // exemption.
        checkBoxExempt.setOnCheckedChangeListener(null);
        checkBoxExempt.setChecked(false);

        if (hasFocus && v.getId() == R.id.et_push_ups) {
            checkBoxExempt.setTag("push");
        } else if (hasFocus && v.getId() == R.id.et_sit_ups) {
            checkBoxExempt.setTag("sit");
        } else if (!hasFocus && v.getId() == R.id.et_run_time) {
            String str = etRunTime.getText().toString();

            // Padding examples: "3" becomes "03:00", "12" becomes "12:00" and "12:3" becomes
            // "12:30". Text of five characters or more is left alone.
            if (!TextUtils.isEmpty(str) && str.length() < 5) {
                String[] strArray = str.split(":");

                if (strArray.length == 1) {
                    if (strArray[0].length() == 1) {
                        str = "0" + strArray[0] + ":00";
                    } else if (strArray[0].length() == 2) {
                        str = strArray[0] + ":00";
                    }
                } else if (strArray[1].length() == 0) {
                    str = str + ":00";
                } else if (strArray[1].length() == 1) {
                    str = str + "0";
                }

                etRunTime.setText(str);
            }

        } else if (hasFocus && v.getId() == R.id.et_run_time) {
            // Run time gets the settings icon, which opens EventsList, instead of the checkbox.
            checkBoxExempt.setTag("runtime");
            tvBottomExempt.setVisibility(View.GONE);
            checkBoxExempt.setVisibility(View.GONE);
            ivExemptSettings.setVisibility(View.VISIBLE);
        } else {
            // Other fields, and push-ups or sit-ups losing focus, hide the bar and return early.
            checkBoxExempt.setTag("");
            bottomExemptLayout.setVisibility(View.GONE);
            return;
        }

        // Reached for push-ups or sit-ups gaining focus and for run time either way. Run time
        // losing focus ends in the else branch after the padding above.
        if (hasFocus) {
            bottomExemptLayout.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_bottom_to_up);
            bottomExemptLayout.startAnimation(animation);
        } else {
            checkBoxExempt.setTag("");
            bottomExemptLayout.setVisibility(View.GONE);
        }

        checkBoxExempt.setOnCheckedChangeListener(exemption_check_listener);
    }

    /**
     * Toggles the exemption of the event named by the checkbox tag, so a tag must already be set
     * on the checkbox. An empty tag only hides the keyboard.
     */
    private final CompoundButton.OnCheckedChangeListener exemption_check_listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String tag = buttonView.getTag().toString();
            if (tag.equalsIgnoreCase("push")) {
                // The flag is flipped rather than taken from isChecked, and it is flipped before
                // the text is set so the field's TextChangeListener skips the lookup while the
                // event is exempt.
                currentScore.setExPushUps(!currentScore.isExPushUps());
                etPushUps.setText("Exempt");
                etPushUps.setTag(0d);
                setViewVisibility(etPushUps, tvPushUpsExemption, tvPushUpScore, currentScore.isExPushUps());

            } else if (tag.equalsIgnoreCase("sit")) {
                currentScore.setExSitUps(!currentScore.isExSitUps());
                etSitUps.setText("Exempt");
                etSitUps.setTag(0d);
                setViewVisibility(etSitUps, tvSitUpsExemption, tvSitUpScore, currentScore.isExSitUps());
            }

            // Clearing the tag makes further check changes do nothing until a field sets the tag
            // again.
            checkBoxExempt.setTag("");
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etAge.getWindowToken(), 0);
        }
    };

    /**
     * Watches one field. All work happens in afterTextChanged, which rescores the field and then
     * decides again whether Calculate is enabled.
     */
    class TextChangeListener implements TextWatcher {

        EditText editText;

        public TextChangeListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // hasText reflects only this field; a lookup scoring 0 turns its label red only when
            // the field is not empty.
            boolean hasText = !editText.getText().toString().isEmpty();

            if (hasText) {
                etAge.setCursorVisible(true);
            }

            // Event fields need age and a real gender first; otherwise an alert is shown and the
            // new text is wiped.
            if (editText.getId() != etAge.getId()) {
                if ((etAge.getText().length() == 0) || (tvGender.getText().toString().equalsIgnoreCase("Select"))) {
                    new AlertDialog.Builder(context).setTitle("Please Enter Your Age and Gender Before Entering Values").setPositiveButton("OK", null).create().show();
                    // Detaching the watcher around setText("") keeps the clear from re-entering
                    // this method and showing a second alert.
                    editText.removeTextChangedListener(this);
                    editText.setText("");
                    editText.addTextChangedListener(this);
                    return;
                }
            }

            if (editText.getId() == R.id.et_age) {
                // An age change reloads per-event limits for the current gender and age. A null
                // list leaves the labels and fields untouched.
                List<ScoreData> minMax = db.getEventsMinMax(tvGender.getText().toString(), etAge.getText().toString());
                if (minMax != null) {
                    for (ScoreData data : minMax) {
                        if (data.getEvent().equalsIgnoreCase("Run Time")) {
                            // Time limits are minutes.seconds decimals shown with a colon, so 13.3
                            // shows as "13:30".
                            tvMaxRunTimeScore.setText("Max: " + String.format(Locale.US, "%.2f", data.getHigh()).replace(".", ":"));
                        } else if (data.getEvent().equalsIgnoreCase("HAMR Shuttles")) {
                            tvMaxHAMRShuttles.setText("Min: " + (int) data.getLow());
                        } else if (data.getEvent().equalsIgnoreCase("Push-ups")) {
                            tvMinPushUps.setText("Min: " + (int) data.getHigh());
                        } else if (data.getEvent().equalsIgnoreCase("HR Push-ups")) {
                            tvMinHRPushUps.setText("Min: " + (int) data.getHigh());
                        } else if (data.getEvent().equalsIgnoreCase("Sit-ups")) {
                            tvMinSitUps.setText("Min: " + (int) data.getHigh());
                        } else if (data.getEvent().equalsIgnoreCase("CLR Crunch")) {
                            tvMinCLRCrunch.setText("Min: " + (int) data.getHigh());
                        } else if (data.getEvent().equalsIgnoreCase("Plank")) {
                            tvMinForeARMPlank.setText("Min: " + String.format(Locale.US, "%.2f", data.getLow()).replace(".", ":"));
                        }
                    }

                    // Re-setting each event field to its own text fires its watcher, so every
                    // event is rescored for the new age.
                    if (etRunTime.getText() != null) etRunTime.setText(etRunTime.getText());
                    if (etHAMRShuttles.getText() != null) etHAMRShuttles.setText(etHAMRShuttles.getText());
                    if (etPushUps.getText() != null) etPushUps.setText(etPushUps.getText());
                    if (etHRPushUps.getText() != null) etHRPushUps.setText(etHRPushUps.getText());
                    if (etSitUps.getText() != null) etSitUps.setText(etSitUps.getText());
                    if (etCLRCrunch.getText() != null) etCLRCrunch.setText(etCLRCrunch.getText());
                    if (etForeARMPlank.getText() != null) etForeARMPlank.setText(etForeARMPlank.getText());
                }
            } else {
                double score = 0;
                List<ScoreData> scores;

                // Each branch runs only for its own field while that event is not exempt. It calls
                // db.getEventScore with gender, age, event name and the raw text, and takes the
                // first row's score, or 0 when the list is null.
                if (editText.getId() == R.id.et_run_time && !currentScore.isExRunTime()) {
                    scores = db.getEventScore(tvGender.getText().toString(), etAge.getText().toString(), "Run Time", editText.getText().toString());
                    if (scores != null) {
                        score = scores.get(0).getScore();
                    }
                    // Red marks a value that scored nothing. An empty field stays gray even though
                    // it also scores 0.
                    if (score == 0 && hasText) {
                        tvRunTimeScore.setTextColor(ContextCompat.getColor(context, R.color.solid_red));
                    } else {
                        tvRunTimeScore.setTextColor(ContextCompat.getColor(context, R.color.group_textview_gray));
                    }
                    // The double prints with a decimal point, so 45 points shows as "Score:
                    // 45.0/60".
                    tvRunTimeScore.setText("Score: " + score + "/60");
                    // The tag holds the Double that Calculate adds into the total.
                    tvRunTimeScore.setTag(score);

                } else if (editText.getId() == R.id.et_HAMR_Shuttles && !currentScore.isExHAMRShuttles()) {
                    scores = db.getEventScore(tvGender.getText().toString(), etAge.getText().toString(), "HAMR Shuttles", editText.getText().toString());
                    if (scores != null) {
                        score = scores.get(0).getScore();
                    }
                    if (score == 0 && hasText) {
                        tvHAMRShuttlesScore.setTextColor(ContextCompat.getColor(context, R.color.solid_red));
                    } else {
                        tvHAMRShuttlesScore.setTextColor(ContextCompat.getColor(context, R.color.group_textview_gray));
                    }
                    tvHAMRShuttlesScore.setText("Score: " + score + "/60");
                    tvHAMRShuttlesScore.setTag(score);

                } else if (editText.getId() == R.id.et_push_ups && !currentScore.isExPushUps()) {
                    scores = db.getEventScore(tvGender.getText().toString(), etAge.getText().toString(), "Push-ups", editText.getText().toString());
                    if (scores != null) {
                        score = scores.get(0).getScore();
                    }

                    if (score == 0 && hasText) {
                        tvPushUpScore.setTextColor(ContextCompat.getColor(context, R.color.solid_red));
                    } else {
                        tvPushUpScore.setTextColor(ContextCompat.getColor(context, R.color.group_textview_gray));
                    }
                    tvPushUpScore.setText("Score: " + score + "/20");
                    tvPushUpScore.setTag(score);

                } else if (editText.getId() == R.id.et_hr_push_up && !currentScore.isExHRPushUps()) {
                    scores = db.getEventScore(tvGender.getText().toString(), etAge.getText().toString(), "HR Push-ups", editText.getText().toString());
                    if (scores != null) {
                        score = scores.get(0).getScore();
                    }
                    if (score == 0 && hasText) {
                        tvHRPushUpsScore.setTextColor(ContextCompat.getColor(context, R.color.solid_red));
                    } else {
                        tvHRPushUpsScore.setTextColor(ContextCompat.getColor(context, R.color.group_textview_gray));
                    }
                    tvHRPushUpsScore.setText("Score: " + score + "/20");
                    tvHRPushUpsScore.setTag(score);

                } else if (editText.getId() == R.id.et_sit_ups && !currentScore.isExSitUps()) {
                    scores = db.getEventScore(tvGender.getText().toString(), etAge.getText().toString(), "Sit-ups", editText.getText().toString());
                    if (scores != null) {
                        score = scores.get(0).getScore();
                    }

                    if (score == 0 && hasText) {
                        tvSitUpScore.setTextColor(ContextCompat.getColor(context, R.color.solid_red));
                    } else {
                        tvSitUpScore.setTextColor(ContextCompat.getColor(context, R.color.group_textview_gray));
                    }
                    tvSitUpScore.setText("Score: " + score + "/20");
                    tvSitUpScore.setTag(score);

                } else if (editText.getId() == R.id.et_clr_crunch && !currentScore.isExCLRCrunch()) {
                    scores = db.getEventScore(tvGender.getText().toString(), etAge.getText().toString(), "CLR Crunch", editText.getText().toString());
                    if (scores != null) {
                        score = scores.get(0).getScore();
                    }

                    if (score == 0 && hasText) {
                        tvCLRCrunchScore.setTextColor(ContextCompat.getColor(context, R.color.solid_red));
                    } else {
                        tvCLRCrunchScore.setTextColor(ContextCompat.getColor(context, R.color.group_textview_gray));
                    }
                    tvCLRCrunchScore.setText("Score: " + score + "/20");
                    tvCLRCrunchScore.setTag(score);

                } else if (editText.getId() == R.id.et_forearm_plank && !currentScore.isExForeARMPlank()) {
                    scores = db.getEventScore(tvGender.getText().toString(), etAge.getText().toString(), "Plank", editText.getText().toString());
                    if (scores != null) {
                        score = scores.get(0).getScore();
                    }

                    if (score == 0 && hasText) {
                        tvForeARMPlankScore.setTextColor(ContextCompat.getColor(context, R.color.solid_red));
                    } else {
                        tvForeARMPlankScore.setTextColor(ContextCompat.getColor(context, R.color.group_textview_gray));
                    }
                    tvForeARMPlankScore.setText("Score: " + score + "/20");
                    tvForeARMPlankScore.setTag(score);
                }
            }

            // With age empty or HAMR shuttles selected, only the HAMR field decides. Otherwise,
            // with run time empty or HR push-ups selected, only HR push-ups decides; then, with
            // push-ups empty or CLR crunch selected, only CLR decides. Failing those, plank or
            // sit-ups decides according to the flag; any deciding field that is empty disables
            // Calculate and returns.
            if (!isEmpty(etAge) && !DataManager.getInstance().getBoolean("isHAMRShuttles")) {
                if (!isEmpty(etRunTime) && !DataManager.getInstance().getBoolean("isHRPushUps")) {
                    if (!isEmpty(etPushUps) && !DataManager.getInstance().getBoolean("isCLRCrunch")) {
                        if (DataManager.getInstance().getBoolean("isForeARMPlank")) {
                            if (isEmpty(etForeARMPlank)) {
                                tvCalculate.setEnabled(false);
                                tvCalculate.setBackground(ContextCompat.getDrawable(context, R.drawable.calc_rectangle_blue));
                                tvCalculate.setTextColor(ContextCompat.getColor(context, R.color.mirivex_blue));
                                return;
                            }
                        } else {
                            if (isEmpty(etSitUps)) {
                                tvCalculate.setEnabled(false);
                                tvCalculate.setBackground(ContextCompat.getDrawable(context, R.drawable.calc_rectangle_blue));
                                tvCalculate.setTextColor(ContextCompat.getColor(context, R.color.mirivex_blue));
                                return;
                            }
                        }
                    } else {
                        if (isEmpty(etCLRCrunch)) {
                            tvCalculate.setEnabled(false);
                            tvCalculate.setBackground(ContextCompat.getDrawable(context, R.drawable.calc_rectangle_blue));
                            tvCalculate.setTextColor(ContextCompat.getColor(context, R.color.mirivex_blue));
                            return;
                        }
                    }
                } else {
                    if (isEmpty(etHRPushUps)) {
                        tvCalculate.setEnabled(false);
                        tvCalculate.setBackground(ContextCompat.getDrawable(context, R.drawable.calc_rectangle_blue));
                        tvCalculate.setTextColor(ContextCompat.getColor(context, R.color.mirivex_blue));
                        return;
                    }
                }
            } else {
                if (isEmpty(etHAMRShuttles)) {
                    tvCalculate.setEnabled(false);
                    tvCalculate.setBackground(ContextCompat.getDrawable(context, R.drawable.calc_rectangle_blue));
                    tvCalculate.setTextColor(ContextCompat.getColor(context, R.color.mirivex_blue));
                    return;
                }
            }

            // Falling through means the deciding field was filled, so Calculate becomes enabled
            // and green.
            tvCalculate.setEnabled(true);
            tvCalculate.setBackground(ContextCompat.getDrawable(context, R.drawable.calc_rectangle_green));
            tvCalculate.setTextColor(ContextCompat.getColor(context, R.color.white));
        }
    }

    /**
     * Whitespace-only text counts as empty.
     */
    private boolean isEmpty(EditText etText) {
        return etText.getText().toString().trim().length() == 0;
    }
}
