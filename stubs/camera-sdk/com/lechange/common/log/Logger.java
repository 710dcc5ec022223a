// Stand-in for the LeChange (Dahua) camera SDK's log helper, com.lechange.common.log.Logger,
// which is not served on Maven Central. Only the member the app calls: d(tag, message), written
// to the Android log.
package com.lechange.common.log;

import android.util.Log;

public class Logger {
    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
