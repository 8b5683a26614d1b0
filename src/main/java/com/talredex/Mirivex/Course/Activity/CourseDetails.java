/*
 * Shows one Course passed as parcelable extra "course": its name, and its subtext rendered as
 * HTML, in the same course_details layout.
 */
package com.talredex.Mirivex.Course.Activity;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.Course.Model.Course;
import com.talredex.Mirivex.R;

/** A course entry's details: its name and subtext. */
public class CourseDetails extends BaseFrameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.course_details);
        // The caller must put a Course under "course"; it is used below without a null check.
        Course course = getIntent().getParcelableExtra("course");
        ((TextView) findViewById(R.id.course_details_name)).setText(course.getName());
        ((TextView) findViewById(R.id.course_details_text)).setText(Html.fromHtml(course.getSubtext()));
    }
}
