package com.garlenex.fourSecure.drawerMenu.smartalert

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Target of the geofence PendingIntent that MainActivity registers. Each enter/exit transition
 * is handed to GeofenceTransitionsJobIntentService, which reports it to the server.
 */
class GeoFencingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        GeofenceTransitionsJobIntentService.enqueueWork(context, intent)
    }
}
