// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging; see
// FirebaseMessagingService). Only the members the app uses: the sender and the data pairs.
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle == null ? new Bundle() : bundle;
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    /** The message's data pairs: every string extra but the sender and the service's own keys. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet()) {
            Object value = mBundle.get(key);
            if (!(value instanceof String) || key.equals("from") || key.startsWith("google.") || key.startsWith("gcm.")) continue;
            data.put(key, (String) value);
        }
        return data;
    }
}
