// Stand-in for the GCM client library (com.google.android.gcm.GCMBaseIntentService).
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/** Turns the GCM intents into the registration and message callbacks. */
public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    /** Whether to retry after a recoverable error. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            String regId = intent.getStringExtra("registration_id");
            // A REGISTRATION intent without registration_id always goes to onError here; the
            // library instead calls onUnregistered for an "unregistered" extra, and
            // onRecoverableError with a retry for SERVICE_NOT_AVAILABLE.
            if (regId == null) {
                onError(context, intent.getStringExtra("error"));
                return;
            }
            context.getSharedPreferences(GCMRegistrar.PREFS, Context.MODE_PRIVATE).edit()
                    .putString(GCMRegistrar.PROPERTY_REG_ID, regId).commit();
            onRegistered(context, regId);
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }

    static void runIntentInService(Context context, Intent intent, String className) {
        context.startService(new Intent(intent).setClassName(context, className));
    }
}
