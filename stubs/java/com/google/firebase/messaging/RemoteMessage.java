/*
 * Stand-in for the push messaging library's message (its servers can't be had here). Made from a
 * start intent's extras: "notification.title" and "notification.body" form the notification part,
 * every other text extra is data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        for (String key : extras.keySet()) {
            if (!key.startsWith("notification.") && extras.get(key) instanceof String) {
                data.put(key, extras.getString(key));
            }
        }
        boolean hasNotification = extras.containsKey("notification.title") || extras.containsKey("notification.body");
        notification = hasNotification
                ? new Notification(extras.getString("notification.title"), extras.getString("notification.body"))
                : null;
    }

    /** The data part. */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification part, or null. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getBody() {
            return body;
        }

        public String getTitle() {
            return title;
        }
    }
}
