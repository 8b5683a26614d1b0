package com.talredex.Mirivex.Desire2Learn.Activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talredex.Mirivex.ActivityPicker;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.ServerTestBase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import stubs.d2l.D2LServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the Desire2Learn stand-in on a copy of its data beside the content server, and walks the D2L screens. */
public abstract class D2LTestBase extends ServerTestBase {
    protected Path d2lData;
    private D2LServer d2l;

    @Before
    public void startD2L() throws IOException {
        d2lData = copyOf("d2l");
        d2l = new D2LServer(d2lData, 8313);
        d2l.start();
        // As the config feed sets them (stubs/server/data/content/config.xml).
        ApplicationController.d2lHostUrl = "http://127.0.0.1:8313";
        ApplicationController.d2lAppId = "mirivex-demo";
        ApplicationController.d2lAppKey = "Xk3v9QmT2pLw8RzN4bYc6dHf";
    }

    @After
    public void stopD2L() {
        if (d2l != null) d2l.stop();
    }

    protected void editD2L(String file, String from, String to) throws IOException {
        replaceIn(d2lData.resolve(file), from, to);
    }

    protected String d2lFile(String file) throws IOException {
        return new String(Files.readAllBytes(d2lData.resolve(file)), "UTF-8");
    }

    /** The texts of the rows a D2L screen lists. */
    protected static List<String> rows(Activity screen) {
        List<String> texts = new ArrayList<>();
        LinearLayout list = screen.findViewById(R.id.d2l_main_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView entry = list.getChildAt(i).findViewById(R.id.d2l_courses_row_Entry);
            if (entry != null) texts.add(entry.getText().toString());
        }
        return texts;
    }

    /** Waits for the row with text, taps it and opens the screen it starts. */
    protected static <T extends Activity> T tap(Activity screen, String text) {
        waitFor(() -> rows(screen).contains(text));
        LinearLayout list = screen.findViewById(R.id.d2l_main_list);
        View row = list.getChildAt(rows(screen).indexOf(text));
        row.performClick();
        return open(shadowOf(screen).getNextStartedActivity());
    }

    /** Opens the Desire2Learn module as the module's sign-in hands it on, then the course, until it lists its rows. */
    protected D2LCourse signInToCourse(String userName, String password, String course) {
        D2LCourses courses = open(signIn(userName, password));
        D2LCourse screen = tap(courses, course);
        waitFor(() -> rows(screen).contains("Members"));
        return screen;
    }

    protected static Intent signIn(String userName, String password) {
        Intent intent = ActivityPicker.pickActivity(RuntimeEnvironment.getApplication(), 54, 9999, null, "Desire2Learn", null);
        intent.putExtra("username", userName);
        intent.putExtra("password", password);
        return intent;
    }
}
