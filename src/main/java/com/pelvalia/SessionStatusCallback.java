package com.pelvalia;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Follows the Facebook sign-in of the share screen: shows the user's photo, asks to publish once
 * the session is open, and lets them post once allowed to.
 */
class SessionStatusCallback implements Session.StatusCallback {

    private final ShareOnFacebookActivity activity;

    SessionStatusCallback(ShareOnFacebookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        if (session.isOpened()) {
            activity.loadUserPhoto();
            // A session opened for reading asks for publish_actions next; a refusal is not asked again.
            if (exception == null) {
                activity.requestPublishPermission(session);
            }
        }
    }
}
