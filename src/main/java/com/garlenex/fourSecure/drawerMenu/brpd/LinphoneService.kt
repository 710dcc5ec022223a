package com.garlenex.fourSecure.drawerMenu.brpd

import android.app.Service
import android.content.Intent
import android.os.IBinder
import org.linphone.core.Core

/**
 * Keeps the VoIP core running for VoIP alarm reporting; ReportingActivity starts it unless it is
 * already running (isReady). It holds the same core as BluetoothLeService's panic calls, so a
 * SIP account configured by either is used by both.
 */
class LinphoneService : Service() {

    override fun onCreate() {
        super.onCreate()
        sCore = BluetoothLeService.getCore()
        sInstance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        if (sInstance === this) sInstance = null
        super.onDestroy()
    }

    companion object {
        private var sInstance: LinphoneService? = null
        private var sCore: Core? = null

        /** True while the service is running. */
        @JvmStatic
        fun isReady(): Boolean = sInstance != null

        @JvmStatic
        fun getCore(): Core? = sCore
    }
}
