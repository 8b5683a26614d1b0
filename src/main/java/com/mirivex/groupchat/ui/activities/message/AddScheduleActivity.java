/*
 * Lets the user pick a date and a 24-hour time for a scheduled message. Any earlier pick passed in
 * is preloaded into the pickers, and Done returns the current picker values, zero-padded, in the
 * same text forms.
 */
package com.mirivex.groupchat.ui.activities.message;

import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.talredex.Mirivex.R;

import java.util.Locale;

/**
 * Picks when a message goes out. In: selected_date (yyyy-MM-dd) and selected_time (HH:mm) of an
 * earlier pick; out: date and time in the same forms.
 */
public class AddScheduleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupchat_add_schedule);
        DatePicker datePicker = findViewById(R.id.dp_date);
        TimePicker timePicker = findViewById(R.id.tp_time);
        // 24-hour view matches the HH:mm strings read and written here.
        timePicker.setIs24HourView(true);
        String date = getIntent().getStringExtra("selected_date");
        String time = getIntent().getStringExtra("selected_time");
        if (date != null) {
            String[] dateParts = date.split("-");
            // DatePicker months run 0 to 11, so a month field of "03" becomes 2 here; the parts
            // must be numeric or parseInt throws.
            datePicker.updateDate(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]) - 1, Integer.parseInt(dateParts[2]));
        }
        if (time != null) {
            String[] timeParts = time.split(":");
            // A time of "09:05" splits into hour 9 and minute 5.
            timePicker.setHour(Integer.parseInt(timeParts[0]));
            timePicker.setMinute(Integer.parseInt(timeParts[1]));
        }
        findViewById(R.id.tv_done).setOnClickListener(v -> {
            Intent data = new Intent();
            // The month is shifted back, so DatePicker month 2 is written as "03". %04d and %02d
            // pad the fields to four and two digits, and Locale.US keeps ASCII digits.
            data.putExtra("date", String.format(Locale.US, "%04d-%02d-%02d", datePicker.getYear(),
                    datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
            data.putExtra("time", String.format(Locale.US, "%02d:%02d", timePicker.getHour(), timePicker.getMinute()));
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
