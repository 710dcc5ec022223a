/*
 * Covers the smart alert screens with ShadowLocationServices installed, checking results against
 * the server's user record. Before each test, location permissions and a battery-optimisation
 * exemption are granted, and the static fence list is emptied. One test checks that the auto
 * reminder switch is saved on the server. Another turns the enter geofence off and on and checks
 * both the server setting and the fences held by the location client. A third delivers an enter
 * transition to the receiver, runs the job service's work by hand, and expects status 1 for a
 * fixed panel MAC.
 */
package com.garlenex.fourSecure.brpd

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import android.os.PowerManager
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.drawerMenu.smartalert.AutoReminderActivity
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingReceiver
import com.garlenex.fourSecure.drawerMenu.smartalert.GeofenceSelectActivity
import com.garlenex.fourSecure.drawerMenu.smartalert.GeofenceTransitionsJobIntentService
import com.garlenex.fourSecure.drawerMenu.smartalert.SmartAlertActivity
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Screen
import com.google.android.gms.location.Geofence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Smart alert: the drawer row, the auto reminder switch, geofence enter/exit settings and a transition. */
@Config(shadows = [ShadowLocationServices::class])
class SmartAlertJobTest : AppTest() {
    /**
     * This is a getter, so each read returns the live list that the shadow keeps.
     */
    private val fences get() = ShadowLocationServices.GEOFENCES.registered

    @Before
    fun deviceAllowsLocation() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        // The list is static and survives between tests; fences left over from an earlier test
        // would break the equality checks below.
        ShadowLocationServices.GEOFENCES.registered.clear()
    }

    private fun openSmartAlert(main: MainActivity): SmartAlertActivity {
        BrpdFlows.tapDrawerRow(main, R.id.smartalert_setting)
        return BrpdFlows.next(main, SmartAlertActivity::class.java)
    }

    @Test
    fun autoReminderSwitchIsSavedAtTheServer() {
        val main = BrpdFlows.loginToMain("solo", "solo1234")
        val smartAlert = openSmartAlert(main)
        smartAlert.findViewById<View>(R.id.auto_reminder_block).performClick()
        val reminder = BrpdFlows.next(smartAlert, AutoReminderActivity::class.java)
        val toggle = reminder.findViewById<SwitchCompat>(R.id.auto_reminder_toggle)
        // The switch is read only after the settings request has reached the server, so false here
        // is the loaded value and not just the initial state.
        assertTrue(Screen.waitUntil { server.requests().contains("GET panel/smart_alert_setting") })
        assertEquals(false, toggle.isChecked)

        toggle.performClick()
        // Tapping the switch is expected to save smart_alert_enable as the string "1".
        assertTrue(Screen.waitUntil { server.user("solo").optString("smart_alert_enable") == "1" })
    }

    @Test
    fun enterFenceSwitchedOffAndOnIsSavedAndRegistered() {
        val main = BrpdFlows.loginToMain("solo", "solo1234")
        // the saved setting (enter and exit on) is registered at login
        assertTrue(Screen.waitUntil { fences == listOf(MainActivity.GEOFENCE_REQ_ID_ENTER, MainActivity.GEOFENCE_REQ_ID_EXIT) })

        val smartAlert = openSmartAlert(main)
        smartAlert.findViewById<View>(R.id.geofencing_block).performClick()
        val select = BrpdFlows.next(smartAlert, GeofenceSelectActivity::class.java)
        select.findViewById<View>(R.id.geo_fence_enter).performClick()
        // A fixed one-second pause: the condition never holds, so waitUntil runs until its timeout
        // and its false result is ignored.
        Screen.waitUntil(1000) { false }
        val toggle = select.findViewById<SwitchCompat>(R.id.geo_toggle)
        // Enter was on when login registered the fences, so the enter screen's switch should load
        // as checked.
        assertTrue(Screen.waitUntil { toggle.isChecked })

        toggle.performClick()
        assertTrue(Screen.waitUntil { server.user("solo").getJSONObject("geofencing").optString("entering_enable") == "0" })
        // This comparison depends on order: once enter is off, only the exit id is left.
        assertTrue(Screen.waitUntil { fences == listOf(MainActivity.GEOFENCE_REQ_ID_EXIT) })
        // the scene list goes as a JSON array
        assertEquals(0, server.user("solo").getJSONObject("geofencing").getJSONArray("entering_scenes").length())

        toggle.performClick()
        assertTrue(Screen.waitUntil { server.user("solo").getJSONObject("geofencing").optString("entering_enable") == "1" })
        // This is compared as a set because re-registering moves ids to the end of the shadow's
        // list, so their order depends on how the app re-adds them.
        assertTrue(Screen.waitUntil { fences.toSet() == setOf(MainActivity.GEOFENCE_REQ_ID_ENTER, MainActivity.GEOFENCE_REQ_ID_EXIT) })
    }

    @Test
    fun enterTransitionIsReportedToTheServer() {
        BrpdFlows.loginToMain("solo", "solo1234")
        val app = RuntimeEnvironment.getApplication()
        // what location services send when the phone enters the fence
        val fence = Geofence.Builder().setRequestId(MainActivity.GEOFENCE_REQ_ID_ENTER).setCircularRegion(46.5197, 6.6323, 150f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()
        // The Geofence is written to bytes, which is the form the geofence list extra carries in a
        // transition intent.
        val parcel = Parcel.obtain()
        (fence as Parcelable).writeToParcel(parcel, 0)
        val transition = Intent(app, GeoFencingReceiver::class.java)
            .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(parcel.marshall()))
        // marshall has already returned its own byte array, so the parcel can be recycled before
        // the intent is used.
        parcel.recycle()
        GeoFencingReceiver().onReceive(app, transition)
        // the system runs the enqueued job
        val service = Robolectric.buildService(GeofenceTransitionsJobIntentService::class.java).create().get()
        // onHandleWork is protected in JobIntentService, so it is looked up by reflection and made
        // accessible before being invoked.
        val onHandleWork = GeofenceTransitionsJobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
        onHandleWork.isAccessible = true
        // The same transition intent is handed to the work method, acting as the intent the
        // receiver enqueued.
        onHandleWork.invoke(service, transition)

        assertTrue(Screen.waitUntil { server.user("solo").getJSONObject("geofencing").optString("status") == "1" })
        // status_mac is checked against one fixed address, which ties the reported entry to a
        // specific panel.
        assertEquals("00:1D:94:0A:00:02", server.user("solo").getJSONObject("geofencing").getString("status_mac"))
    }
}
