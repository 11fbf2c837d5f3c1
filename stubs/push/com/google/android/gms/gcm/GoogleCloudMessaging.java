// Stand-in for the GCM push client library (its servers cannot be reached here): called members only.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * Makes this phone's registration token on this machine: random, and the same for the life of the
 * process whichever sender asks.
 */
public class GoogleCloudMessaging {
    private static GoogleCloudMessaging sInstance;

    private final String mToken;

    private GoogleCloudMessaging() {
        byte[] random = new byte[24];
        new SecureRandom().nextBytes(random);
        StringBuilder token = new StringBuilder();
        for (byte b : random) {
            token.append(String.format("%02x", b & 0xFF));
        }
        mToken = token.toString();
    }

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
        return mToken;
    }
}
