package com.garlenex.fourSecure.camTab

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.GridView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorSSAMFlavor
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** The cameras tab of the stand-in user cam (panel Studio, one R3 camera "Porch camera"). */
class CameraTabTest : AppTest() {
    private val studio = "00:1D:94:0A:00:03"

    private fun camera() = server.panel(studio).getJSONArray("devices").getJSONObject(2)

    /** Logs in as cam, opens the cameras tab and waits for the camera's cell. */
    private fun openCameraTab(): Activity {
        // The user allowed the microphone earlier (the camera views ask for it for talk-back).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val main = Flows.login("cam", "cam1234")
        assertTrue(Screen.waitUntil { main.findViewById<TabLayout>(R.id.tabs)?.tabCount == 3 })
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        val failed = main.getString(R.string.v2_p2p_channel_creation_failed)
        assertTrue("${Screen.texts(main)} ${server.requests().takeLast(12)}", Screen.waitUntil { Screen.texts(main).containsAll(listOf("Porch camera", failed)) })
        return main
    }

    /** Taps the cell's settings button and the menu item [item]; answers the menu's items and the screen opened. */
    private fun settings(main: Activity, item: Int): Pair<List<String>, Activity> {
        main.findViewById<View>(R.id.setting).performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val items = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        val row = items.indexOf(main.getString(item))
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
        return items to Flows.next(main)
    }

    @Test
    fun cameraListShowsThePanelsCameraAndItsState() {
        val main = openCameraTab()
        // No camera answers the stand-in's P2P library: the cell offers reload and settings.
        assertTrue(main.findViewById<View>(R.id.setting).isShown)
        assertTrue(main.findViewById<View>(R.id.play).isShown)
    }

    @Test
    fun settingsMenuOpensTheCamerasVideoAdjustmentAndVolume() {
        val main = openCameraTab()
        val (items, video) = settings(main, R.string.v2_cm_hd_video_adjustment)
        assertEquals(listOf(R.string.v2_de_name, R.string.v2_cm_hd_video_adjustment, R.string.v2_hd_chime_volume,
            R.string.v2_cm_doorlock_binding, R.string.v2_wifi_setup).map { main.getString(it) }, items)
        assertTrue(Screen.texts(video).containsAll(listOf(main.getString(R.string.v2_cm_hd_video_adjustment), "Porch camera")))
        val chime = settings(main, R.string.v2_hd_chime_volume).second
        assertTrue(Screen.texts(chime).containsAll(listOf(main.getString(R.string.v2_hd_chime_volume), "Porch camera")))
        val name = settings(main, R.string.v2_de_name).second
        assertTrue(Screen.texts(name).contains("Porch camera"))
    }

    @Test
    fun motionRegionIsSavedInAFlavorWithMotionDetection() {
        ReflectionHelpers.setStaticField(FlavorFactory::class.java, "m_Instance", FlavorSSAMFlavor())
        try {
            val main = openCameraTab()
            val regions = settings(main, R.string.v2_cm_motion_detection).second
            // The stored regions arrived once region 1 shows its default sensitivity, 90.
            assertTrue(Screen.waitUntil { regions.findViewById<Spinner>(R.id.region1_sensitivity_spinner).selectedItem == 90 })
            regions.findViewById<SwitchCompat>(R.id.region1_switch).performClick()
            regions.findViewById<Button>(R.id.save_button).performClick()
            assertTrue(Screen.waitUntil { camera().optString("region_0_enable") == "1" })
            assertEquals("1", camera().getString("motion_enable"))
        } finally {
            ReflectionHelpers.setStaticField(FlavorFactory::class.java, "m_Instance", null)
        }
    }

    @Test
    fun doorLockBindingIsSentAndShownOnReopen() {
        val main = openCameraTab()
        val binding = settings(main, R.string.v2_cm_doorlock_binding).second
        assertTrue(Screen.waitUntil { Screen.texts(binding).contains("Gate lock") })
        binding.findViewById<CheckBox>(R.id.checkbox).performClick()
        binding.findViewById<Button>(R.id.submit_button).performClick()
        assertTrue(Screen.waitUntil { binding.isFinishing })
        assertEquals("ZW22", camera().getString("door_lock_list"))

        val again = Flows.start(binding.intent)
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
        val live = Flows.next(main)
        val lost = live.getString(R.string.v2_mg_cm_lost_connection_message)
        assertTrue(Screen.waitUntil { (ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.text2)?.text ?: "") == lost })
    }

    @Test
    fun addButtonStartsTheWifiSetupWizard() {
        val main = openCameraTab()
        val add = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.add_button)
        assertTrue(add.isVisible)
        shadowOf(main).clickMenuItem(R.id.add_button)
        val wizard = Flows.next(main)
        assertTrue(Screen.waitUntil { (wizard.findViewById<GridView>(R.id.grid)?.adapter?.count ?: 0) > 0 })
        assertFalse(wizard.isFinishing)
    }
}
