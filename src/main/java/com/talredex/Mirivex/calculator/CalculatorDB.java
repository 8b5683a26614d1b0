package com.talredex.Mirivex.calculator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mirivex.groupchat.mvp.DataManager;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.calculator.model.MyScore;
import com.talredex.Mirivex.calculator.model.ScoreData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The PFT calculator's database. Table score holds the score charts shipped in res/raw/pft_scores.csv
 * (gender, age band, event, value range low..high, points); table history holds the saved results.
 * Times are minutes.seconds decimals (12:30 is 12.30). Each call opens and closes the database.
 */
public class CalculatorDB extends SQLiteOpenHelper {

    private static final String[] EVENTS = {"run_time", "hamr_shuttles", "push_ups", "hr_push_ups", "sit_ups", "clr_crunch", "forearm_plank"};
    private final Context context;

    public CalculatorDB(Context context) {
        super(context, "pft.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE score (gender TEXT, age_min INTEGER, age_max INTEGER, event TEXT, low REAL, high REAL, score REAL)");
        db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, dated TEXT, age INTEGER, gender TEXT, "
                + String.join(" REAL, ", EVENTS) + " REAL, group_id INTEGER, total TEXT)");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.pft_scores)))) {
            in.readLine();
            for (String line; (line = in.readLine()) != null; ) {
                db.execSQL("INSERT INTO score VALUES (?, ?, ?, ?, ?, ?, ?)", line.split(","));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The chart row that a value (reps, or a time as typed, "12:30") falls in; null when none does. */
    public List<ScoreData> getEventScore(String gender, String age, String event, String valueText) {
        double value;
        try {
            value = Double.parseDouble(valueText.replace(":", "."));
        } catch (NumberFormatException e) {
            return null;
        }
        return scores("SELECT event, low, high, score FROM score WHERE gender = ? AND ? BETWEEN age_min AND age_max"
                + " AND event = ? AND ? BETWEEN low AND high", gender, age(age), event, String.valueOf(value));
    }

    /** For each event, the lowest row that still earns points; null when no chart fits the gender and age. */
    public List<ScoreData> getEventsMinMax(String gender, String age) {
        return scores("SELECT event, low, high, MIN(score) FROM score WHERE gender = ? AND ? BETWEEN age_min AND age_max"
                + " GROUP BY event", gender, age(age));
    }

    /** The whole chart of one event for the gender and age, best first; null when none fits. */
    public List<ScoreData> getEventChart(String gender, String age, String event) {
        return scores("SELECT event, low, high, score FROM score WHERE gender = ? AND ? BETWEEN age_min AND age_max"
                + " AND event = ? ORDER BY score DESC", gender, age(age), event);
    }

    /**
     * Saves a result. Cardio, strength and core are the texts of the events the DataManager flags
     * make active; they go to those events' columns, the others stay -1.
     */
    public void saveRecord(String age, String gender, String cardio, String strength, String core, String groupId, String total) {
        DataManager flags = DataManager.getInstance();
        ContentValues values = new ContentValues();
        for (String event : EVENTS) {
            values.put(event, -1);
        }
        values.put(flags.getBoolean("isHAMRShuttles") ? "hamr_shuttles" : "run_time", value(cardio));
        values.put(flags.getBoolean("isHRPushUps") ? "hr_push_ups" : "push_ups", value(strength));
        values.put(flags.getBoolean("isCLRCrunch") ? "clr_crunch" : flags.getBoolean("isForeARMPlank") ? "forearm_plank" : "sit_ups", value(core));
        values.put("dated", new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.US).format(new Date()));
        values.put("age", age(age));
        values.put("gender", gender);
        values.put("group_id", groupId);
        values.put("total", total);
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.insert("history", null, values);
        }
    }

    /** The saved results, newest first. */
    public List<MyScore> getScores() {
        List<MyScore> list = new ArrayList<>();
        try (SQLiteDatabase db = getReadableDatabase(); Cursor c = db.rawQuery("SELECT id, dated, age, gender, " + String.join(", ", EVENTS)
                + ", group_id, total FROM history ORDER BY id DESC", null)) {
            while (c.moveToNext()) {
                double[] values = new double[EVENTS.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = c.getDouble(4 + i);
                }
                list.add(new MyScore(c.getInt(0), c.getString(1), c.getInt(2), c.getString(3), values, c.getInt(11), c.getString(12)));
            }
        }
        return list;
    }

    public void deleteScore(String id) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.delete("history", "id = ?", new String[]{id});
        }
    }

    private List<ScoreData> scores(String sql, String... args) {
        List<ScoreData> list = new ArrayList<>();
        try (SQLiteDatabase db = getReadableDatabase(); Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                list.add(new ScoreData(c.getString(0), c.getDouble(1), c.getDouble(2), c.getDouble(3)));
            }
        }
        return list.isEmpty() ? null : list;
    }

    /** Age as a whole number, "-1" when the text is none. */
    private static String age(String age) {
        try {
            return String.valueOf(Integer.parseInt(age.trim()));
        } catch (NumberFormatException e) {
            return "-1";
        }
    }

    /** A saved event value: "12:30" is 12.30, "0" is 0 (exempt run), "Exempt" or "" is -1. */
    private static double value(String text) {
        try {
            return Double.parseDouble(text.replace(":", "."));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
