// Stand-in for Sceneform's com.google.ar.sceneform.utilities.AndroidPreconditions (Sceneform is
// not served).
package com.google.ar.sceneform.utilities;

import android.os.Build;

public final class AndroidPreconditions {
    private static final int MIN_ANDROID_API_LEVEL = Build.VERSION_CODES.N;

    private AndroidPreconditions() { }

    public static void checkMinAndroidApiLevel() {
        if (Build.VERSION.SDK_INT < MIN_ANDROID_API_LEVEL) {
            throw new IllegalStateException("Sceneform requires Android N or later");
        }
    }
}
