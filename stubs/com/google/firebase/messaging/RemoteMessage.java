/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage, read from the Bundle that carries it:
 * "from", "google.message_id", "google.sent_time", the notification in "gcm.notification.title"
 * and "gcm.notification.body", and every other key as data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage
{
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle)
    {
        this.bundle = bundle;
    }

    public String getFrom()
    {
        return bundle.getString("from");
    }

    public String getMessageId()
    {
        return bundle.getString("google.message_id");
    }

    public long getSentTime()
    {
        // A time stored as a String reads as 0 here, while the library parses it.
        return bundle.getLong("google.sent_time");
    }

    public Map<String, String> getData()
    {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            // Keys such as collapse_key and message_type stay in the data here, while the library
            // leaves them out.
            if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")) {
                data.put(key, String.valueOf(bundle.get(key)));
            }
        }
        return data;
    }

    public Notification getNotification()
    {
        if (!bundle.containsKey("gcm.notification.title") && !bundle.containsKey("gcm.notification.body")) {
            return null;
        }
        return new Notification(bundle.getString("gcm.notification.title"), bundle.getString("gcm.notification.body"));
    }

    public static class Notification
    {
        private final String title;
        private final String body;

        Notification(String title, String body)
        {
            this.title = title;
            this.body = body;
        }

        public String getTitle()
        {
            return title;
        }

        public String getBody()
        {
            return body;
        }
    }
}
