// Stand-in for Firebase's delivered message (the push service is not here): its getters read the
// extras of the delivered intent.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : extras;
    }

    public String getMessageId() {
        String id = extras.getString("google.message_id");
        return id != null ? id : extras.getString("message_id");
    }

    public String getMessageType() {
        return extras.getString("message_type");
    }

    public String getCollapseKey() {
        return extras.getString("collapse_key");
    }

    /** Every extra that is not the message's own field. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")
                    && !key.equals("message_id")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public String getFrom() {
        return extras.getString("from");
    }

    private int priority(String key) {
        String value = extras.getString(key);
        return "high".equals(value) ? 1 : "normal".equals(value) ? 2 : 0;
    }

    public int getOriginalPriority() {
        return priority("google.original_priority");
    }

    public int getPriority() {
        return priority("google.priority");
    }

    public String getSenderId() {
        return extras.getString("google.c.sender.id");
    }

    public long getSentTime() {
        String value = extras.getString("google.sent_time");
        return value == null ? 0 : Long.parseLong(value);
    }

    public String getTo() {
        return extras.getString("google.to");
    }

    public int getTtl() {
        String value = extras.getString("google.ttl");
        return value == null ? 0 : Integer.parseInt(value);
    }

    /** The notification part, or null for a data-only message. */
    public Notification getNotification() {
        String title = extras.getString("gcm.n.title");
        String body = extras.getString("gcm.n.body");
        // This stub builds a notification only from the title and body extras and carries only
        // those two, unlike Firebase's Notification, which also holds icon, sound, tag, colour,
        // click action and more.
        return title == null && body == null ? null : new Notification(title, body);
    }

    public static final class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
