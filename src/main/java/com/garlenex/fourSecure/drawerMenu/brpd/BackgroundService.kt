package com.garlenex.fourSecure.drawerMenu.brpd

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Background service LoginActivity starts on GX builds that support BRPD. It is a started
 * service only (no binding); the BRPD work it was meant to keep alive is not in this tree.
 */
class BackgroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
