// Stand-in for the Facebook Android SDK 3.x login screen: the user allows or refuses the permissions asked for.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LoginActivity extends Activity {
    static final String PERMISSIONS = "permissions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView ask = new TextView(this);
        ask.setText("Log in with Facebook and allow: " + getIntent().getStringArrayListExtra(PERMISSIONS));
        box.addView(ask);
        box.addView(button("Allow", RESULT_OK));
        box.addView(button("Cancel", RESULT_CANCELED));
        setContentView(box);
    }

    private Button button(String text, final int result) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The result is set with no data intent here, while the SDK's login screen returns
                // an intent that carries the authorization outcome for the session to read.
                setResult(result);
                finish();
            }
        });
        return button;
    }
}
