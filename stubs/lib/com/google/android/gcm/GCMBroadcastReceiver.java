// Stand-in for the GCM client library (com.google.android.gcm.GCMBroadcastReceiver).
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the GCM intents on to the app's GCMBaseIntentService. */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        GCMBaseIntentService.runIntentInService(context, intent, getGCMIntentServiceClassName(context));
        setResult(Activity.RESULT_OK, null, null);
    }

    /** The service that handles the intents: by default &lt;package&gt;.GCMIntentService. */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
