// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging; see
// FirebaseMessagingService). getToken answers the token the service was last given; before one
// arrives it fails as the SDK does without Google Play services (SERVICE_NOT_AVAILABLE).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.IOException;

public class FirebaseMessaging {
    private static final FirebaseMessaging sInstance = new FirebaseMessaging();
    private String mToken;

    public static FirebaseMessaging getInstance() {
        return sInstance;
    }

    public synchronized Task<String> getToken() {
        if (mToken == null) return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        return Tasks.forResult(mToken);
    }

    synchronized void setToken(String token) {
        mToken = token;
    }
}
