package com.garlenex.fourSecure.helpers

import android.util.Log

/**
 * The app's log calls, passed to android.util.Log. A null message is logged as an empty line.
 */
object LogUtils {
    fun d(tag: String?, msg: String?) {
        Log.d(tag, msg ?: "")
    }

    fun e(tag: String?, msg: String?) {
        Log.e(tag, msg ?: "")
    }

    fun i(tag: String?, msg: String?) {
        Log.i(tag, msg ?: "")
    }

    fun v(tag: String?, msg: String?) {
        Log.v(tag, msg ?: "")
    }

    fun w(tag: String?, msg: String?) {
        Log.w(tag, msg ?: "")
    }
}
