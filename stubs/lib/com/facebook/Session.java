// Stand-in for the Facebook Android SDK 3.x Session: sign-in and permissions go through the login screen's result.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Opening the session, or asking for more permissions, starts {@link LoginActivity}; its result,
 * handed to {@link #onActivityResult}, grants the permissions asked for (RESULT_OK) or refuses
 * them. No permission is granted before that.
 */
public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    private static Session activeSession;

    private final String applicationId;
    private SessionState state = SessionState.CREATED;
    private final List<String> permissions = new ArrayList<String>();
    private List<String> asked;
    private StatusCallback callback;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private Session(String applicationId) {
        this.applicationId = applicationId;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        // Only CLOSED_LOGIN_FAILED counts as closed in this stub, whereas the SDK also treats the
        // CLOSED state as closed.
        return state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    /** Token of the signed-in user; null until the session is open. */
    public String getAccessToken() {
        // This stub returns a fixed value built from the application id, whereas the SDK returns
        // the token that the login produced.
        return isOpened() ? applicationId + "-token" : null;
    }

    public void openForRead(OpenRequest request) {
        open(request);
    }

    public void openForPublish(OpenRequest request) {
        open(request);
    }

    private void open(OpenRequest request) {
        callback = request.callback;
        state = SessionState.OPENING;
        login(request.activity, request.permissions);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        // There is no state check here, whereas the SDK throws when new permissions are asked of a
        // session that is not open.
        login(request.activity, request.permissions);
    }

    private void login(Activity activity, List<String> wanted) {
        asked = new ArrayList<String>(wanted);
        activity.startActivityForResult(new Intent(activity, LoginActivity.class)
                .putStringArrayListExtra(LoginActivity.PERMISSIONS, new ArrayList<String>(asked)),
                DEFAULT_AUTHORIZE_ACTIVITY_CODE);
    }

    /** Takes the login screen's answer; false when the result is not the login screen's. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || asked == null) return false;
        boolean allowed = resultCode == Activity.RESULT_OK;
        if (allowed) permissions.addAll(asked);
        asked = null;
        if (state == SessionState.OPENING) {
            state = allowed ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
        } else if (allowed) {
            state = SessionState.OPENED_TOKEN_UPDATED;
        }
        if (callback != null) {
            callback.call(this, state, allowed ? null : new Exception("Log in cancelled"));
        }
        return true;
    }

    public static class Builder {
        private String applicationId;

        /**
         * The context is ignored here, whereas the SDK's builder uses it, for example to read the
         * application id from the app's metadata when none is set.
         */
        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(applicationId);
        }
    }

    public static class OpenRequest {
        private final Activity activity;
        private StatusCallback callback;
        private List<String> permissions = new ArrayList<String>();

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        /**
         * The behavior is ignored, so every login goes through LoginActivity in this stub, whereas
         * the SDK may sign in through the installed Facebook app.
         */
        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final Activity activity;
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.activity = activity;
            this.permissions = permissions;
        }
    }
}
