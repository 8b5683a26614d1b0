package com.mirivex.groupchat.ui.activities.event;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.talredex.Mirivex.R;

/**
 * Picks a place: its name, address and coordinates, and whether the map shows satellite imagery.
 * Returns loc, address, latitude, longitude (0 when not a number) and map_type (hybrid or roadmap).
 */
public class LocationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupchat_location);
        findViewById(R.id.tv_done).setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra("loc", text(R.id.et_location));
            data.putExtra("address", text(R.id.et_address));
            data.putExtra("latitude", number(R.id.et_latitude));
            data.putExtra("longitude", number(R.id.et_longitude));
            data.putExtra("map_type", ((CheckBox) findViewById(R.id.cb_satellite)).isChecked() ? "hybrid" : "roadmap");
            setResult(RESULT_OK, data);
            finish();
        });
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private double number(int id) {
        try {
            return Double.parseDouble(text(id));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
