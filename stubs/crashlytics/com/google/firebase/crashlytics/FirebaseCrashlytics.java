// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics, a
// crash-report service that can't start here: no Firebase project or network). Only the members
// the app calls; it keeps the settings it is given and sends nothing.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static FirebaseCrashlytics sInstance;

    private boolean mCollectionEnabled = false;
    private String mUserId = "";

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseCrashlytics();
        }
        return sInstance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public void setUserId(String identifier) {
        mUserId = identifier == null ? "" : identifier;
    }
}
