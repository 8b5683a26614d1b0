/*
 * Shows a content entry: the title from extra "name" and the body, rendered from the HTML in extra
 * "content", in the course_details layout.
 */
package com.talredex.Mirivex.Course.Activity;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.R;

/** A content entry: extra "name" over the HTML of extra "content". */
public class ContentDetails extends BaseFrameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two views below are looked up in this layout, so it is set first.
        setContentPane(R.layout.course_details);
        ((TextView) findViewById(R.id.course_details_name)).setText(getIntent().getStringExtra("name"));
        ((TextView) findViewById(R.id.course_details_text)).setText(Html.fromHtml(getIntent().getStringExtra("content")));
    }
}
