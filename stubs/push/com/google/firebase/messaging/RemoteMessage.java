// Stand-in for the push client library (its servers cannot be reached here): called members only.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message as the host hands it over: the intent's string extras are the data; a bundle
 * extra "notification" (title, body) is the notification part.
 */
public class RemoteMessage {
    private final Map<String, String> mData = new HashMap<>();
    private final Notification mNotification;

    public RemoteMessage(Bundle extras) {
        Bundle notification = extras == null ? null : extras.getBundle("notification");
        mNotification = notification == null ? null : new Notification(notification.getString("body"));
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (extras.get(key) instanceof String) {
                    mData.put(key, extras.getString(key));
                }
            }
        }
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
