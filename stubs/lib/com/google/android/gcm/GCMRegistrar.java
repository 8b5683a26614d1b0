// Stand-in for the GCM client library (com.google.android.gcm.GCMRegistrar) and the Google service behind it.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Registration with GCM. There is no Google service here: register answers at once with a new
 * registration id, sent to the app's receiver as the service would, and deliver sends a message
 * the same way.
 */
public final class GCMRegistrar {
    static final String PREFS = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** The device always has the (stand-in) service. */
    public static void checkDevice(Context context) {
    }

    /** Nothing to check: the stand-in delivers straight to the app's package. */
    public static void checkManifest(Context context) {
    }

    /** The stored registration id, or "" when the app is not registered. */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }

    /** Registers for the senders; the id arrives later in GCMBaseIntentService.onRegistered. */
    public static void register(Context context, String... senderIds) {
        send(context, new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "gcm-" + UUID.randomUUID()));
    }

    /** Stand-in only: the service delivering a message whose "message" data is message. */
    public static void deliver(Context context, String message) {
        send(context, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
    }

    private static void send(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
