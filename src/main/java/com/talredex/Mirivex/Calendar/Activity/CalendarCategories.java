/*
 * Lets the user tick calendar categories and returns the choice. onCreate sets up a
 * multiple-choice list and the Done button, then calls loadCategories, which subclasses may
 * override to fetch categories before passing them to showCategories. Done collects the ticked ids
 * in list order and hands them to onDone, which saves them in mPrefs and finishes with the result.
 */
package com.talredex.Mirivex.Calendar.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talredex.Mirivex.Calendar.Model.Category;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The categories of extra "categories" to tick, those saved before ("savedCategories") ticked.
 * Done saves the ticked ids and returns them joined by "," as "categoryId" ("" for all), with
 * "Title" and "Param" as they came.
 */
public class CalendarCategories extends BaseFrameActivity {
    protected ArrayList<Category> categories = new ArrayList<>();
    protected ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.calendar_categories);
        setActivityTitle(getString(R.string.categories));
        list = findViewById(R.id.calendar_categories_list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        findViewById(R.id.calendar_categories_done).setOnClickListener(v -> {
            List<String> ids = new ArrayList<>();
            // Indexes line up because showCategories builds one list row per category, in the same
            // order.
            for (int i = 0; i < categories.size(); i++) {
                if (list.isItemChecked(i)) ids.add(categories.get(i).getId());
            }
            // With nothing ticked the join gives "", which the result treats as all categories.
            onDone(TextUtils.join(",", ids));
        });
        loadCategories();
    }

    protected void loadCategories() {
        showCategories(getIntent().getParcelableArrayListExtra("categories"), mPrefs.getString("savedCategories", ""));
    }

    /** Lists the categories, those whose ids are in checkedIds (joined by ",") ticked. */
    protected void showCategories(ArrayList<Category> list, String checkedIds) {
        categories = list != null ? list : new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Category category : categories) names.add(category.getName());
        this.list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        // Ticks by exact id match against the split list; for example, a saved "3,7" ticks the
        // categories whose ids are 3 and 7.
        List<String> checked = Arrays.asList(checkedIds.split(","));
        for (int i = 0; i < categories.size(); i++) {
            this.list.setItemChecked(i, checked.contains(categories.get(i).getId()));
        }
    }

    protected void onDone(String ids) {
        // The same ids are saved so the next opening ticks them again through loadCategories.
        mPrefs.edit().putString("savedCategories", ids).apply();
        setResult(RESULT_OK, new Intent().putExtra("Title", getIntent().getStringExtra("Title"))
                .putExtra("Param", getIntent().getStringExtra("Param")).putExtra("categoryId", ids));
        finish();
    }
}
