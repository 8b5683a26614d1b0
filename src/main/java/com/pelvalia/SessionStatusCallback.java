package com.pelvalia;

import com.facebook.Session;
import com.facebook.SessionState;

/** Follows the Facebook sign-in of the share screen: shows the user's photo, and lets them post once allowed to. */
class SessionStatusCallback implements Session.StatusCallback {

    private final ShareOnFacebookActivity activity;

    SessionStatusCallback(ShareOnFacebookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        if (session.isOpened()) {
            activity.loadUserPhoto();
            if (session.getPermissions().contains("publish_actions")) {
                activity.enableInputs();
            }
        }
    }
}
