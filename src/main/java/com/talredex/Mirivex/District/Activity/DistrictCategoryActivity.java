package com.talredex.Mirivex.District.Activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.R;

/**
 * Lets the user choose a school of the district (R.array.district_schools, whose ids are
 * R.array.district_school_ids). The chosen id is saved as "saved_school_ids" in "u360prefs" (ids
 * joined by ","), which SchoolDataReader and Utils.isSchoolConfigured read, and the chooser is not
 * shown again at start ("showCategory"); ApplicationController.isSchoolsSaved is set for this run.
 */
public class DistrictCategoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.district_category);
        String[] schools = getResources().getStringArray(R.array.district_schools);
        String[] ids = getResources().getStringArray(R.array.district_school_ids);
        ListView list = findViewById(R.id.district_category_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, schools));
        list.setOnItemClickListener((parent, view, position, id) -> {
            getSharedPreferences("u360prefs", MODE_PRIVATE).edit()
                    .putString("saved_school_ids", ids[position])
                    .putBoolean("showCategory", false)
                    .apply();
            ApplicationController.isSchoolsSaved = true;
            finish();
        });
    }
}
