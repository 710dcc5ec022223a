package com.garlenex.fourSecure.camTab

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import com.google.android.material.tabs.TabLayout
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CameraTabTest : AppTest() {

    private fun loginToMain(account: String, password: String): Activity {
        // The user allowed the microphone earlier (the camera views ask for it for talk-back).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        return Flows.login(account, password)
    }

    /** Logs in as the camera panel's user, opens the cameras tab and waits for the camera's cell. */
    private fun openCameraTab(): Activity {
        val main = loginToMain("cam", "cam1234")
        Screen.waitUntil { main.findViewById<TabLayout>(R.id.tabs)?.tabCount == 2 }
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        val failed = main.getString(R.string.v2_p2p_channel_creation_failed)
        val shown = Screen.waitUntil { Screen.texts(main).containsAll(listOf("Porch camera", failed)) }
        assertTrue("${Screen.texts(main)} ${server.requests()}", shown)
        return main
    }

    private fun startedActivity(): Activity {
        var next: Intent? = null
        Screen.waitUntil { next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; next != null }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(next!!.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    @Test
    fun cameraListShowsThePanelsCameraAndItsState() {
        val main = openCameraTab()
        // No camera answers the stand-in's P2P library: the cell offers reload and settings.
        assertTrue(main.findViewById<View>(R.id.setting).isShown)
    }

    @Test
    fun doorLockBindingIsSentAndShownOnReopen() {
        val main = openCameraTab()
        main.findViewById<View>(R.id.setting).performClick()
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        val items = menu.listView
        val row = (0 until items.adapter.count).first { items.adapter.getItem(it) == main.getString(R.string.v2_cm_doorlock_binding) }
        items.performItemClick(items.adapter.getView(row, null, items), row, row.toLong())

        val binding = startedActivity()
        assertTrue(Screen.waitUntil { Screen.texts(binding).contains("Gate lock") })
        binding.findViewById<CheckBox>(R.id.checkbox).performClick()
        binding.findViewById<Button>(R.id.submit_button).performClick()
        assertTrue(Screen.waitUntil { binding.isFinishing })
        assertEquals("ZW22", server.panel("00:1D:94:0A:00:03").getJSONArray("devices").getJSONObject(2).getString("door_lock_list"))

        val again = Robolectric.buildActivity(binding.javaClass, binding.intent).setup().get()
        assertTrue(Screen.waitUntil { again.findViewById<CheckBox>(R.id.checkbox)?.isChecked == true })
    }

    @Test
    fun liveViewOpensAndTellsThatNoCameraAnswers() {
        val main = openCameraTab()
        // The cell offers play only once a preview runs, which no camera gives here; so the full
        // view is opened with the intent the play button sends, in landscape as it runs.
        val cam = com.garlenex.fourSecure.models.DevicesCenter.getInstace().ipCamDevices[0]
        main.startActivity(IPCamDeviceDetailActivity.newIntent(main, cam.deviceData.area, cam.deviceData.zone, cam.p2PMACID))
        RuntimeEnvironment.setQualifiers("+land")
        val live = startedActivity()
        val lost = live.getString(R.string.v2_mg_cm_lost_connection_message)
        assertTrue(Screen.waitUntil { (ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.text2)?.text ?: "") == lost })
    }
}
