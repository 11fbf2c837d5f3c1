// Stand-in for the GCM push client library (its servers cannot be reached here): called members only.
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

/**
 * Hands out this phone's registration token, whichever sender asks: the one push token that the
 * FirebaseInstanceId stand-in makes on this machine.
 */
public class GoogleCloudMessaging {
    private static GoogleCloudMessaging sInstance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        return FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    }
}
