/*
 * Shows the "posted" toast whenever the Facebook request it is attached to completes, whatever the
 * response holds, using the application context of the activity it was built with.
 */
package com.pelvalia;

import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.pelvalia.player.R;

/** Tells the user that the post has gone to Facebook. */
class ShareCallback implements Request.Callback {

    private final ShareOnFacebookActivity activity;

    ShareCallback(ShareOnFacebookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompleted(Response response) {
        Toast.makeText(activity.getApplicationContext(), R.string.share_on_facebook_posted, Toast.LENGTH_SHORT).show();
    }
}
