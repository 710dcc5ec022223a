/*
 * Builds a Handler on the main looper, so posted work runs on the UI thread.
 */
package com.garlenex.fourSecure.drawerMenu.brpd.ota

import android.os.Handler
import android.os.Looper

internal object MUiHandlerLambda : () -> Handler {
    override fun invoke(): Handler {
        return Handler(Looper.getMainLooper())
    }
}
