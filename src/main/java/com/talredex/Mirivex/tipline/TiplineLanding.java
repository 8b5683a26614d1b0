/*
 * Fetches the tip line feed through DownloadOrRetreiveTask and shows a spinner until
 * onGsonReceived gets the parsed TipLine and its response code. It then lists the category names.
 * A tap opens Activity_TipLine_Report with that category's name, IsRequired, PromptEmergency and
 * id as "issuecategory". The phones part of the feed is parsed but not read on this screen.
 */
package com.talredex.Mirivex.tipline;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tip line module: lists the report categories of the tip line feed; a tap opens the report form
 * for that category.
 */
public class TiplineLanding extends BaseFrameActivity implements OnGsonRetreivedListener {

    /**
     * The tip line feed, {"categories":[{id, name, isRequired, promptEmergency}], "phones":[{name,
     * phone}]}: the root and each entry have this one shape.
     */
    public static class TipLine {
        private int id;
        private String name, phone, isRequired, promptEmergency;
        /**
         * Root and entries share this class, so one type parses the whole feed; on a category
         * entry these lists stay null.
         */
        private List<TipLine> categories, phones;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public String getIsRequired() {
            return isRequired;
        }

        public String getPromptEmergency() {
            return promptEmergency;
        }

        public List<TipLine> getCategories() {
            return categories;
        }

        public List<TipLine> getPhones() {
            return phones;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.tipline_landing);
        String title = getIntent().getStringExtra("Title");
        // Without a "Title" extra, the title comes from the tipline string resource.
        setActivityTitle(title != null ? title : getString(R.string.tipline));
        // progressBar comes from BaseFrameActivity; onGsonReceived hides it.
        progressBar.setVisibility(View.VISIBLE);
        // This activity is passed as the listener, so the parsed object comes back through
        // onGsonReceived.
        new DownloadOrRetreiveTask(this, "tipline", null, "tipline",
                Utils.buildFeedUrl(this, R.string.tipline_safe_category_feed), null, TipLine.class, true, this).execute();
    }

    @Override
    public void onGsonReceived(Object object, int responseCode) {
        // Hidden before the checks, so the spinner stops on failure too.
        progressBar.setVisibility(View.GONE);
        // If the code is not 200, or the object or its categories are null, the list stays empty
        // and no message appears.
        if (responseCode != 200 || object == null || ((TipLine) object).getCategories() == null) return;
        final List<TipLine> categories = ((TipLine) object).getCategories();
        List<String> names = new ArrayList<>();
        for (TipLine category : categories) names.add(category.getName());
        ListView list = findViewById(R.id.tipline_landing_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // names was built from categories in the same order, so the position picks the tapped
            // category.
            TipLine category = categories.get(position);
            startActivity(new Intent(this, Activity_TipLine_Report.class)
                    .putExtra("Title", category.getName())
                    .putExtra("IsRequired", category.getIsRequired())
                    .putExtra("PromptEmergency", category.getPromptEmergency())
                    .putExtra("issuecategory", category.getId()));
        });
    }
}
