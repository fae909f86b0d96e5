// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging) (the real library is served, but under Robolectric it needs the google-services values of a real project and Google Play services on the device for a token, which can't be had here): a pushed message read from the intent extras it arrives in.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    public static class Notification {
        private final String title;
        private final String body;

        Notification(Bundle extras) {
            this.title = extras.getString("gcm.notification.title");
            this.body = extras.getString("gcm.notification.body");
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    private final Bundle extras;

    /**
     * @param extras the message as delivered: sender and header keys ("from", "google.*",
     *               "gcm.notification.*", "collapse_key", "message_type") and the data pairs
     */
    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    /**
     * The data pairs: every string extra that is not a header.
     */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /**
     * Null for a data-only message.
     */
    public Notification getNotification() {
        return extras.containsKey("gcm.notification.body") || extras.containsKey("gcm.notification.title")
                ? new Notification(extras) : null;
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public String getTo() {
        return extras.getString("google.to");
    }

    public String getCollapseKey() {
        return extras.getString("collapse_key");
    }

    public String getMessageId() {
        String id = extras.getString("google.message_id");
        return id != null ? id : extras.getString("message_id");
    }

    public String getMessageType() {
        return extras.getString("message_type");
    }

    public int getOriginalPriority() {
        return priority(extras.getString("google.original_priority", extras.getString("google.priority")));
    }

    public int getPriority() {
        return priority(extras.getString("google.delivered_priority", extras.getString("google.priority")));
    }

    private static int priority(String value) {
        if ("high".equals(value)) {
            return PRIORITY_HIGH;
        }
        if ("normal".equals(value)) {
            return PRIORITY_NORMAL;
        }
        return PRIORITY_UNKNOWN;
    }

    public long getSentTime() {
        try {
            return Long.parseLong(extras.getString("google.sent_time", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getTtl() {
        try {
            return Integer.parseInt(extras.getString("google.ttl", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return "RemoteMessage{from=" + getFrom() + ", messageId=" + getMessageId() + "}";
    }
}
