/*
 * Signs the user in to group chat. The click handler starts SignInTask with the email and password
 * typed at that moment. The task posts them, with the instance name, to the login feed on a
 * background thread. Back on the main thread, a missing reply shows a generic toast, a nonzero rc
 * shows the server's rm message, and rc 0 stores the user's details and token in DataManager, sets
 * the in-memory uid and security token, and moves on to GroupListActivity.
 */
package com.mirivex.groupchat.ui.activities.group;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.utilities.Constants;
import com.mirivex.groupchat.utilities.NetworkUtils;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Group chat sign-in: email and password go to the group chat server; on success the user's
 * details and session token are stored and the group list opens.
 */
public class GroupWelcome extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupchat_welcome);
        findViewById(R.id.tv_sign_in).setOnClickListener(v -> new SignInTask().execute(
                ((EditText) findViewById(R.id.et_email)).getText().toString(),
                ((EditText) findViewById(R.id.et_password)).getText().toString()));
    }

    /**
     * Inner (non-static) task so it can read resources and show toasts through the enclosing
     * activity; `args` must hold the email then the password.
     */
    class SignInTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... args) {
            // The form fields are `i` (instance name), `email` and `password`.
            Map<String, String> map = new HashMap<>();
            map.put("i", getString(R.string.instanceName));
            map.put("email", args[0]);
            map.put("password", args[1]);
            return NetworkUtils.getNetworkResponse(Constants.buildFeedUrl(GroupWelcome.this, R.string.group_login_feed),
                    NetworkUtils.getEntity(map));
        }

        @Override
        protected void onPostExecute(String json) {
            // A null response string means the request gave no body and becomes a null reply,
            // which takes the generic error branch.
            JsonObject reply = json == null ? null : new Gson().fromJson(json, JsonObject.class);
            if (reply == null) {
                Toast.makeText(GroupWelcome.this, "Unable to sign in. Please try later.", Toast.LENGTH_SHORT).show();
            } else if (reply.get("rc").getAsInt() != 0) {
                Toast.makeText(GroupWelcome.this, reply.get("rm").getAsString(), Toast.LENGTH_SHORT).show();
            } else {
                DataManager dataManager = DataManager.getInstance();
                // The six values are persisted under key_ names so later launches can read them.
                // GroupListActivity, for one, reads key_uid when `Constants.GroupUID` is empty.
                dataManager.setString("key_uid", reply.get("uid").getAsString());
                dataManager.setString("key_first_name", reply.get("firstName").getAsString());
                dataManager.setString("key_last_name", reply.get("lastName").getAsString());
                dataManager.setString("key_user_role", reply.get("userRole").getAsString());
                dataManager.setString("key_email", reply.get("email").getAsString());
                dataManager.setString("key_token", reply.get("token").getAsString());
                // The static uid and token are set as well, so the rest of this process can use
                // them without reading DataManager.
                Constants.GroupUID = reply.get("uid").getAsString();
                ApplicationController.securityToken = reply.get("token").getAsString();
                startActivity(new Intent(GroupWelcome.this, GroupListActivity.class));
                // Finishing removes the sign-in screen, so Back from the group list does not
                // return to it.
                finish();
            }
        }
    }
}
