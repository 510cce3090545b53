/*
 * Stand-in for Firebase Cloud Messaging: getToken makes this install's token once and keeps it;
 * subscribeToTopic and unsubscribeFromTopic keep the set of topics. Nothing reaches a server.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging
{
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private String token;
    private final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance()
    {
        return instance;
    }

    public synchronized Task<String> getToken()
    {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> subscribeToTopic(String topic)
    {
        // Any topic is taken here, null too; the library rejects names with characters it does not
        // allow.
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic)
    {
        topics.remove(topic);
        return Tasks.forResult(null);
    }

    /** The topics this install is subscribed to. */
    public synchronized Set<String> getSubscribedTopics()
    {
        return new LinkedHashSet<>(topics);
    }
}
