package com.talredex.Mirivex.calculator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.calculator.CalculatorDB;
import com.talredex.Mirivex.calculator.model.ScoreData;

import java.util.List;
import java.util.Locale;

/**
 * One event's score chart for the gender and age, the points of the entered value, and its
 * exemption. Done returns "enabled" = exempt.
 */
public class EventsList extends BaseFrameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.pft_events_list);
        Intent in = getIntent();
        String event = in.getStringExtra("event");
        String gender = String.valueOf(in.getCharSequenceExtra("gender"));
        String age = in.getStringExtra("age");
        setActivityTitle(event);
        boolean time = event.equals("Run Time") || event.equals("Plank");

        CalculatorDB db = new CalculatorDB(this);
        StringBuilder text = new StringBuilder();
        if (in.hasExtra("score")) {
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

        CheckBox exempt = findViewById(R.id.pft_events_exempt);
        exempt.setChecked(in.getBooleanExtra("exemption", false));
        findViewById(R.id.pft_events_done).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("enabled", exempt.isChecked()));
            finish();
        });
    }

    private static String value(double value, boolean time) {
        return time ? String.format(Locale.US, "%.2f", value).replace(".", ":") : String.valueOf((int) value);
    }
}
