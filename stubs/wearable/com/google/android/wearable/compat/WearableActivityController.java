// Stand-in for the Wear OS shared library class com.google.android.wearable.compat.WearableActivityController
// (the device's <uses-library com.google.android.wearable>, not on Maven Central). androidx.wear's
// AmbientModeSupport creates it for the activity it is attached to. Only the members androidx.wear calls.
// Off a watch no ambient events come from the system, so the activity stays interactive (isAmbient false)
// and the callback is kept but never fired.
package com.google.android.wearable.compat;

import android.app.Activity;
import android.os.Bundle;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class WearableActivityController {

    public abstract static class AmbientCallback {
        public void onEnterAmbient(Bundle ambientDetails) {}
        public void onUpdateAmbient() {}
        public void onExitAmbient() {}
        public void onInvalidateAmbientOffload() {}
    }

    private final String tag;
    private final Activity activity;
    private final AmbientCallback callback;
    private boolean ambientEnabled;
    private boolean ambientOffloadEnabled;
    private boolean autoResumeEnabled = true;
    private boolean ambient;

    public WearableActivityController(String tag, Activity activity, AmbientCallback callback) {
        this.tag = tag;
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onDestroy() {
        ambient = false;
    }

    public void setAmbientEnabled() {
        ambientEnabled = true;
    }

    public void setAmbientOffloadEnabled(boolean enabled) {
        ambientOffloadEnabled = enabled;
    }

    public void setAutoResumeEnabled(boolean enabled) {
        autoResumeEnabled = enabled;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println(prefix + tag + ": ambientEnabled=" + ambientEnabled + " ambient=" + ambient
                + " offload=" + ambientOffloadEnabled + " autoResume=" + autoResumeEnabled
                + " activity=" + activity.getLocalClassName());
    }
}
