/*
 * Tests push handling by feeding intents straight into PushMessagingService, which Robolectric
 * builds the way the Firebase runtime would start it. A token that arrives before login must show
 * up in the server's user record once login completes. A message carrying a cid opens the
 * emergency screen. That screen's button calls the message's number, or a stored number if none
 * was sent, but only once CALL_PHONE is granted. A message with only a title and text instead
 * posts a notification that opens the main screen.
 */
package com.garlenex.fourSecure.brpd

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.fcm.PushMessagingService
import com.garlenex.fourSecure.gcm.BRPDEmergencyActivity
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import com.google.firebase.messaging.FirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push: the device's token reaches the server after login; messages open the emergency screen or the app. */
class PushJobTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The push service hands the app a message (or a new token), as Firebase does. */
    private fun deliver(intent: Intent) {
        // Each delivery builds and creates a new service instance and sends it one start command
        // with no flags and start id 1.
        Robolectric.buildService(PushMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Each pair becomes a string extra on a messaging-event intent, which is how a data message's
     * keys reach the service.
     */
    private fun message(vararg data: Pair<String, String>) =
        Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).apply { data.forEach { putExtra(it.first, it.second) } }

    @Test
    fun pushTokenIsSentAfterLogin() {
        // The token is delivered before any session exists; the check below expects it to reach
        // the server anyway, after login.
        deliver(Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-token-solo"))
        BrpdFlows.loginToMain("solo", "solo1234")
        assertTrue(Screen.waitUntil { server.user("solo").optJSONArray("push_tokens")?.optString(0) == "fcm-token-solo" })
    }

    @Test
    fun panicPushOpensEmergencyScreenAndItsButtonCalls() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        deliver(message("cid" to "1101", "phone_number" to "+15550199", "from" to "portal"))
        // No activity is running at this point, so the emergency screen's start is read from the
        // application's queue.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(BRPDEmergencyActivity::class.java.name, opened.component!!.className)

        val emergency = Flows.start(opened)
        emergency.findViewById<View>(R.id.btn_emergency).performClick()
        val call = shadowOf(emergency).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // The dialled number comes from the message's phone_number extra, and once the call
        // starts, the emergency screen finishes itself.
        assertEquals("tel:+15550199", call.dataString)
        assertTrue(emergency.isFinishing)
    }

    @Test
    fun emergencyButtonFallsBackToStoredPhoneAndWaitsForPermission() {
        SharedPreferencesHelper(app).putEmergencyPhone("112")
        // This message has no phone_number, so the button has to use the number saved in
        // preferences.
        deliver(message("cid" to "1101"))
        val emergency = Flows.start(shadowOf(app).nextStartedActivity)

        emergency.findViewById<View>(R.id.btn_emergency).performClick()
        // Without CALL_PHONE, the click starts nothing and the screen stays open; the same click
        // after the grant dials 112.
        assertEquals(null, shadowOf(emergency).nextStartedActivity)
        assertFalse(emergency.isFinishing)

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        emergency.findViewById<View>(R.id.btn_emergency).performClick()
        assertEquals("tel:112", shadowOf(emergency).nextStartedActivity.dataString)
    }

    @Test
    fun otherPushIsANotificationOpeningTheApp() {
        deliver(message("title" to "Home", "message" to "Front door opened"))
        // Without a cid, no screen is started; instead exactly one notification is posted, and its
        // content intent targets MainActivity.
        assertEquals(null, shadowOf(app).nextStartedActivity)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(nm).allNotifications.single()
        assertEquals("Front door opened", shadowOf(notification).contentText)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }
}
