// Stand-in for the push client library (its servers cannot be reached here): called members only.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

/**
 * Makes this phone's push token on this machine: random, and the same for the life of the process.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId sInstance;

    private final String mToken;

    private FirebaseInstanceId() {
        byte[] random = new byte[24];
        new SecureRandom().nextBytes(random);
        StringBuilder token = new StringBuilder();
        for (byte b : random) {
            token.append(String.format("%02x", b & 0xFF));
        }
        mToken = token.toString();
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult(mToken));
    }
}
