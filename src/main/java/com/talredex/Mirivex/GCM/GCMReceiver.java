package com.talredex.Mirivex.GCM;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/** Receives the GCM intents and hands them to GCMService. */
public class GCMReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMService.class.getName();
    }
}
