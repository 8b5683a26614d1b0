package com.talredex.Mirivex.Common.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.talredex.Mirivex.R;

/**
 * Sign-in screen in front of a secured module. Sign in opens the class named by extra
 * "activity_name" with this screen's other extras plus "username" and "password"; the screen
 * opened keeps a sign-in its server accepts (the Directory as "directory_username"/"directory_password").
 */
public class CommonLogin extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_login);
        ((TextView) findViewById(R.id.common_login_title)).setText(getIntent().getStringExtra("Title"));
        EditText username = findViewById(R.id.common_login_username);
        EditText password = findViewById(R.id.common_login_password);
        findViewById(R.id.common_login_submit).setOnClickListener(v -> {
            EditText empty = username.length() == 0 ? username : password.length() == 0 ? password : null;
            if (empty != null) {
                empty.setError(getString(R.string.login_required));
                return;
            }
            Intent next = new Intent(getIntent());
            next.setClassName(this, getIntent().getStringExtra("activity_name"));
            next.removeExtra("activity_name");
            next.putExtra("username", username.getText().toString());
            next.putExtra("password", password.getText().toString());
            // The screen that asked for a result gets it from the module screen.
            next.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(next);
            finish();
        });
    }
}
