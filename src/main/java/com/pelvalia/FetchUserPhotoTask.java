/*
 * Builds the Facebook Graph picture URL from the active session's access token off the main
 * thread. Back on the main thread, it stores the URL in PlayerSettings and loads it into the
 * activity's userPhoto view.
 */
package com.pelvalia;

import android.os.AsyncTask;

import com.facebook.Session;
import com.pelvalia.player.PlayerSettings;
import com.pelvalia.util.ImageLoader;

/** Finds the signed-in user's Facebook picture, keeps its URL in PlayerSettings and shows it. */
class FetchUserPhotoTask extends AsyncTask<Void, Void, String> {

    private final ShareOnFacebookActivity activity;

    FetchUserPhotoTask(ShareOnFacebookActivity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(Void... params) {
        // No network call happens here; a missing session or token gives null, and then nothing is
        // stored or shown.
        Session session = Session.getActiveSession();
        return session == null || session.getAccessToken() == null ? null
                : "https://graph.facebook.com/me/picture?type=normal&access_token=" + session.getAccessToken();
    }

    @Override
    protected void onPostExecute(String url) {
        if (url != null) {
            PlayerSettings.getInstance().setFacebookPhotoUrl(url);
            ImageLoader.getInstance().getImageCache().displayImage(url, activity.userPhoto);
        }
    }
}
