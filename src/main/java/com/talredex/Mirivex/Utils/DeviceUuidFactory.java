/*
 * Reads a random id from the private "device_id" preferences, creating and saving a UUID there the
 * first time. Later instances in the same install get the same string until the app's data is
 * cleared.
 */
package com.talredex.Mirivex.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id made once per install and kept in preferences.
 */
public class DeviceUuidFactory {
    private final String uuid;

    public DeviceUuidFactory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes in the background; the value is already kept in uuid for this instance.
            prefs.edit().putString("device_id", id).apply();
        }
        uuid = id;
    }

    public String getDeviceUuid() {
        return uuid;
    }
}
