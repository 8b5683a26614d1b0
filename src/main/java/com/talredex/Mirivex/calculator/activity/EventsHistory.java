/*
 * Lists the saved PFT results from CalculatorDB and reloads them on every resume, so the list
 * matches the database again after the user comes back from a detail screen. A tap stores the
 * tapped result in opened and starts PFT_Calculator for a result, with "history" set to true and
 * the result as "score". When that screen answers RESULT_OK, this screen returns the stored
 * result's age and gender to its own caller and closes. The click listener reads scores, the list
 * onResume built last, so a row position always maps to the result drawn in that row.
 */
package com.talredex.Mirivex.calculator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.calculator.CalculatorDB;
import com.talredex.Mirivex.calculator.model.MyScore;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved PFT results. A tap opens one read-only; when that screen's "Take Test Again" returns,
 * this screen returns the result's "age" and "gender" for a new test.
 */
public class EventsHistory extends BaseFrameActivity {

    private CalculatorDB db;
    private List<MyScore> scores;
    /**
     * Set on each tap just before the calculator starts; onActivityResult reads it, so it holds
     * the row tapped last.
     */
    private MyScore opened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.pft_events_history);
        setActivityTitle("History");
        db = new CalculatorDB(this);
        ListView list = findViewById(R.id.pft_history_list);
        list.setEmptyView(findViewById(R.id.pft_history_empty));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Rows were added in the same order as scores, so row n is score n.
            opened = scores.get(position);
            startActivityForResult(new Intent(this, PFT_Calculator.class).putExtra("history", true).putExtra("score", opened), 0);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate and before any tap, so scores is always loaded when the
        // listener uses it.
        scores = db.getScores();
        List<String> rows = new ArrayList<>();
        for (MyScore score : scores) {
            rows.add(score.getDated() + "   Total: " + score.getTotal());
        }
        ((ListView) findViewById(R.id.pft_history_list)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The age goes back as a string (35 becomes "35"); any other result code leaves this
            // screen open.
            setResult(RESULT_OK, new Intent().putExtra("age", "" + opened.getAge()).putExtra("gender", opened.getGender()));
            finish();
        }
    }
}
