package com.talredex.Mirivex.calculator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mirivex.groupchat.mvp.DataManager;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.calculator.CalculatorDB;
import com.talredex.Mirivex.calculator.model.ScoreData;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * One event's score chart for the gender and age, the points of the entered value, and its
 * exemption. It offers the events of the event's group (run, push-ups, sit-ups) and sets the
 * DataManager flags the calculator reads for the one chosen. Done returns "enabled" = exempt and
 * "group", the group's number (1 run, 2 push-ups, 3 sit-ups).
 */
public class EventsList extends BaseFrameActivity {

    /** Each group's events; the first is the standard one, the others have a DataManager flag. */
    private static final String[][] GROUPS = {{"Run Time", "HAMR Shuttles"}, {"Push-ups", "HR Push-ups"},
            {"Sit-ups", "CLR Crunch", "Plank"}};
    private static final String[][] FLAGS = {{null, "isHAMRShuttles"}, {null, "isHRPushUps"},
            {null, "isCLRCrunch", "isForeARMPlank"}};

    private Intent in;
    private CalculatorDB db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.pft_events_list);
        in = getIntent();
        db = new CalculatorDB(this);
        String event = in.getStringExtra("event");
        int group = 0;
        while (!Arrays.asList(GROUPS[group]).contains(event)) group++;

        RadioGroup choice = findViewById(R.id.pft_events_choice);
        for (String name : GROUPS[group]) {
            RadioButton button = new RadioButton(this);
            button.setId(View.generateViewId());
            button.setText(name.equals("Plank") ? "Forearm Plank" : name);
            button.setTag(name);
            choice.addView(button);
            if (name.equals(event)) button.setChecked(true);
        }
        choice.setOnCheckedChangeListener((g, id) -> show((String) findViewById(id).getTag()));
        show(event);

        CheckBox exempt = findViewById(R.id.pft_events_exempt);
        exempt.setChecked(in.getBooleanExtra("exemption", false));
        int chosenGroup = group;
        findViewById(R.id.pft_events_done).setOnClickListener(v -> {
            String chosen = (String) findViewById(choice.getCheckedRadioButtonId()).getTag();
            for (int i = 1; i < GROUPS[chosenGroup].length; i++) {
                DataManager.getInstance().setBoolean(FLAGS[chosenGroup][i], GROUPS[chosenGroup][i].equals(chosen));
            }
            setResult(RESULT_OK, new Intent().putExtra("enabled", exempt.isChecked()).putExtra("group", chosenGroup + 1));
            finish();
        });
    }

    /** Shows the chart of an event, with the entered value's points when it is the event opened. */
    private void show(String event) {
        setActivityTitle(event);
        String gender = String.valueOf(in.getCharSequenceExtra("gender"));
        String age = in.getStringExtra("age");
        boolean time = event.equals("Run Time") || event.equals("Plank");
        StringBuilder text = new StringBuilder();
        if (in.hasExtra("score") && event.equals(in.getStringExtra("event"))) {
            List<ScoreData> mine = db.getEventScore(gender, age, event, String.valueOf(in.getDoubleExtra("score", 0)));
            text.append("Your score: ").append(mine == null ? 0.0 : mine.get(0).getScore()).append("\n\n");
        }
        List<ScoreData> chart = db.getEventChart(gender, age, event);
        if (chart == null) {
            text.append("No chart for this gender and age.");
        } else {
            for (ScoreData row : chart) {
                text.append(value(row.getLow(), time));
                if (row.getHigh() != row.getLow()) {
                    text.append(" - ").append(value(row.getHigh(), time));
                }
                text.append(": ").append(row.getScore()).append('\n');
            }
        }
        ((TextView) findViewById(R.id.pft_events_chart)).setText(text);
    }

    private static String value(double value, boolean time) {
        return time ? String.format(Locale.US, "%.2f", value).replace(".", ":") : String.valueOf((int) value);
    }
}
