/*
 * Lists the campus names of the feed passed in the intent. A tap opens CampusMapSearch for that
 * campus with the same feed and the incoming Url, Title and isDefaultSearch extras, and the
 * chooser then closes itself.
 */
package com.talredex.Mirivex.XCampusMap.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.XCampusMap.Model.Campus;
import com.talredex.Mirivex.XCampusMap.Model.MapFeed;

import java.util.ArrayList;
import java.util.List;

/**
 * The campus chooser, opened from the building search with extras "mapFeed", "Url", "Title" and
 * "isDefaultSearch": lists the feed's campuses; the chosen one opens the building search of that
 * campus, which then offers no chooser ("fromChooser").
 */
public class CampusMapLocationChooser extends BaseFrameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.xcampusmap_locationchooser_main);
        final MapFeed mapFeed = getIntent().getParcelableExtra("mapFeed");
        // The mapFeed extra is required here. Names are built in campus order, so a list position
        // indexes campuses directly.
        final List<Campus> campuses = mapFeed.getBuildings().getCampus();
        List<String> names = new ArrayList<>();
        for (Campus campus : campuses) names.add(campus.getName());
        ListView list = findViewById(R.id.xcampusmap_locationchooser_list);
        list.setAdapter(new ArrayAdapter<>(this, R.layout.xcampusmap_common_listrow, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            startActivity(new Intent(this, CampusMapSearch.class)
                    .putExtra("CampusID", campuses.get(position).getId())
                    .putExtra("mapFeed", mapFeed)
                    .putExtra("Url", getIntent().getStringExtra("Url"))
                    .putExtra("Title", getIntent().getStringExtra("Title"))
                    .putExtra("isDefaultSearch", getIntent().getBooleanExtra("isDefaultSearch", false))
                    .putExtra("fromChooser", true));
            // Finishing removes the chooser from the back stack, so Back from the search does not
            // return to it.
            finish();
        });
    }
}
