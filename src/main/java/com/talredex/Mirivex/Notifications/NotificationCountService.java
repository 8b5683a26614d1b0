/*
 * Reads the group chat unread count from GroupDB on the IntentService's worker thread, one intent
 * at a time, and sends it back through the caller's ResultReceiver.
 */
package com.talredex.Mirivex.Notifications;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.mirivex.groupchat.mvp.data.NotificationCountResponse;
import com.mirivex.groupchat.mvp.database.GroupDB;

/**
 * Reports the stored group chat unread count to the caller's ResultReceiver (extra
 * "androidx.multidex.RECEIVER"), result code 0, bundle key "postcount".
 */
public class NotificationCountService extends IntentService {

    public NotificationCountService() {
        super("NotificationCountService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("androidx.multidex.RECEIVER");
        // Read on each request, so the reply reflects the database when the intent is handled.
        NotificationCountResponse response = GroupDB.getInstance().getNotificationCountData();
        Bundle result = new Bundle();
        // When nothing is stored, the caller still gets a reply, with "0".
        result.putString("postcount", response == null ? "0" : response.getPostcount());
        receiver.send(0, result);
    }
}
