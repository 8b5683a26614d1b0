// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessaging).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Keeps the topics this app instance subscribed to (there is no FCM server here). */
public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return new Task<>(null, null);
    }

    /** The subscribed topics (stand-in only, for checks). */
    public Set<String> getTopics() {
        return topics;
    }
}
