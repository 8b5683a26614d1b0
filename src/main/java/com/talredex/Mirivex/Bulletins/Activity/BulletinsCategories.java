/*
 * Lists bulletin categories behind an "All" row and reports the one picked. onCreate shows the
 * "categories" extra, if present, through show, which subclasses also call once they have their
 * own list. A row tap goes to onCategoryPicked, which subclasses may override.
 */
package com.talredex.Mirivex.Bulletins.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talredex.Mirivex.Common.Activity.BaseRetrieveListActivity;
import com.talredex.Mirivex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a bulletin category from extra "categories", after an "All" row; returns it as
 * "filterBy" ("" for All).
 */
public class BulletinsCategories extends BaseRetrieveListActivity {
    private final ArrayList<String> categories = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setText(R.string.categories);
        List<String> given = getIntent().getStringArrayListExtra("categories");
        if (given != null) show(given);
    }

    protected void show(List<String> list) {
        categories.clear();
        categories.add(getString(R.string.bulletins_all));
        categories.addAll(list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, categories));
    }

    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id) {
        // Row 0 is the added All row and maps to "". Row n maps to categories.get(n), because show
        // put All first; for example, position 2 is the second given category.
        onCategoryPicked(position == 0 ? "" : categories.get(position));
    }

    protected void onCategoryPicked(String category) {
        setResult(RESULT_OK, new Intent().putExtra("filterBy", category));
        finish();
    }
}
