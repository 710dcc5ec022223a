/*
 * An emergency message starts the emergency screen straight from the service and returns, so it
 * does not also post a notification. Any other message is posted on the push_messages channel. Its
 * title comes from the data's title, or the app name when that is missing, and its text from the
 * data's message, or an empty body. A tap on the notification opens the app. Notifications from
 * different milliseconds get different ids, so a new one is added beside older ones instead of
 * replacing them.
 */
package com.garlenex.fourSecure.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.gcm.BRPDEmergencyActivity
import com.garlenex.fourSecure.models.CidEvent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives the push messages. A panic alarm of a BRPD device (data "cid" = the EMERGENCY code)
 * opens BRPDEmergencyActivity at once with the data's "phone_number"; every other message is a
 * notification that opens the app (MainActivity.newIntentForNotificationReceived). A new token is
 * sent to the server while a session is open.
 */
class PushMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // The token argument is not passed on: sendRegistrationToServer is called without it, and
        // nothing is sent while GlobalInfo.sToken is null.
        if (GlobalInfo.sToken != null) CloudMessageManager.getInstance().sendRegistrationToServer()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        if (data["cid"] == CidEvent.EMERGENCY.code) {
            val intent = BRPDEmergencyActivity.newIntent(this)
            // A missing phone_number puts an empty string in the extra, so the emergency screen
            // always gets a non-null value.
            intent.putExtra("phone_number", data["phone_number"] ?: "")
            // A service has no activity task of its own, so Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            return
        }
        showNotification(data["title"] ?: getString(R.string.app_name), data["message"] ?: "")
    }

    private fun showNotification(title: String, text: String) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. Creating the same id again on each message keeps the
        // existing channel.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH))
        }
        val intent = MainActivity.newIntentForNotificationReceived(this)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 is shared, so FLAG_UPDATE_CURRENT makes every notification reuse one
        // PendingIntent holding the latest intent. FLAG_IMMUTABLE is required from API 31.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.incoming_call_app_icon)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // The millisecond clock truncated to Int gives each notification its own id, so it does
        // not replace earlier ones. The value may be negative, which notify accepts.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }

    companion object {
        private const val CHANNEL_ID = "push_messages"
    }
}
