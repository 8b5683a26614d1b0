/*
 * Looks up a stored location each time it is started and keeps no state of its own: the
 * coordinates go to DataManager as strings and the service stops itself straight away.
 */
package com.mirivex.groupchat.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import com.mirivex.groupchat.mvp.DataManager;

/**
 * Stores the device's last known location in DataManager (key_latitude, key_longitude), then
 * stops. Started only once location permission is granted.
 */
public class MyLocationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only enabled providers are asked, in the order the manager returns them; the first with
        // a cached fix wins, and nothing is written when none has one.
        for (String provider : lm.getProviders(true)) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null) {
                DataManager.getInstance().setString("key_latitude", String.valueOf(location.getLatitude()));
                DataManager.getInstance().setString("key_longitude", String.valueOf(location.getLongitude()));
                break;
            }
        }
        // Stops only if this is the latest start; not sticky, so a killed service is not
        // restarted.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
