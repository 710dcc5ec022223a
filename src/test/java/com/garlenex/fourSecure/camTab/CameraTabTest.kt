package com.garlenex.fourSecure.camTab

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.camTab.vdpList.DahuaDeviceActivity
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorGXFlavor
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/**
 * The cameras tab of the stand-in user cam (panel Studio): the online R3 "Porch camera" (cell 1),
 * the Dahua "Yard camera" (cell 2), the Hikvision "Garage camera" (cell 3), the Dahua "Gate
 * camera" not yet registered with the Dahua cloud (cell 4) and the account's EZVIZ "Hall camera".
 */
class CameraTabTest : AppTest() {
    private val studio = "00:1D:94:0A:00:03"

    private fun device(i: Int) = server.panel(studio).getJSONArray("devices").getJSONObject(i)
    private fun camera() = device(2)

    /** Logs in as cam, opens the cameras tab and waits for the cells, the R3 camera's connected. */
    private fun openCameraTab(): Activity {
        // The user allowed the microphone (talk-back) and location (camera setup) earlier.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION)
        val main = Flows.login("cam", "cam1234")
        assertTrue(Screen.waitUntil { main.findViewById<TabLayout>(R.id.tabs)?.tabCount == 3 })
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        val cells = listOf("Porch camera", "Yard camera", "Garage camera", "Gate camera", "Hall camera")
        assertTrue("${Screen.texts(main)} ${server.requests().takeLast(12)}", Screen.waitUntil { Screen.texts(main).containsAll(cells) })
        return main
    }

    private fun cell(main: Activity, id: Int): View = main.findViewById(id)

    /** Taps the cell's settings button (once shown) and the menu item [item]; answers the menu's items. */
    private fun tapSetting(cell: View, item: Int): List<String> {
        val setting = cell.findViewById<View>(R.id.setting)
        assertTrue(Screen.waitUntil { setting.isShown })
        setting.performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val items = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        val row = items.indexOf(cell.context.getString(item))
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
        return items
    }

    /** As tapSetting on the first cell; answers the menu's items and the screen opened. */
    private fun settings(main: Activity, item: Int): Pair<List<String>, Activity> =
        tapSetting(cell(main, R.id.cam1), item) to Flows.next(main)

    private fun dialogShows(text: String) = ShadowDialog.getLatestDialog()?.window?.decorView?.let { Screen.find(it, text) } != null

    @Test
    fun offlineCameraGetsNoChannelAndOffersReload() {
        camera().put("online", "0")
        val main = openCameraTab()
        val porch = cell(main, R.id.cam1)
        val failed = main.getString(R.string.v2_p2p_channel_creation_failed)
        assertTrue(Screen.waitUntil { porch.findViewById<TextView>(R.id.connection_status_text_view).text == failed })
        assertTrue(porch.findViewById<View>(R.id.setting).isShown)
        assertEquals("reload", porch.findViewById<View>(R.id.play).tag)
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

    /** In landscape, as the full view and the playback screen run (see the manifest). */
    @Test
    @Config(qualifiers = "land")
    fun liveViewAndPlaybackOfAnOnlineCamera() {
        // SD-card playback is offered in the GX flavor.
        ReflectionHelpers.setStaticField(FlavorFactory::class.java, "m_Instance", FlavorGXFlavor())
        try {
            val main = openCameraTab()
            val porch = cell(main, R.id.cam1)
            // The preview channel opens: the cell offers the full view and playback.
            assertTrue(Screen.waitUntil { porch.findViewById<View>(R.id.play).tag == "play" && porch.findViewById<View>(R.id.playback).isShown })
            porch.findViewById<View>(R.id.play).performClick()
            val live = Flows.next(main)
            // P2P video and audio come up: the view switches to the stream and talk-back is offered.
            assertTrue(Screen.waitUntil { live.findViewById<View>(R.id.mic_image_view).isEnabled })
            live.findViewById<View>(R.id.capture_image_view).performClick()
            assertTrue(Screen.waitUntil { ShadowToast.showedToast(live.getString(R.string.v2_mg_cm_snapshot_ok)) })
            live.findViewById<View>(R.id.back_button).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok_button).performClick()
            assertTrue(Screen.waitUntil { live.isFinishing })

            porch.findViewById<View>(R.id.playback).performClick()
            val playback = Flows.next(main)
            // The camera's SD-card records fill the ruler, which asks to be dragged to one.
            val drag = playback.getString(R.string.v2_cm_sdplayback_drag_to_play)
            assertTrue(Screen.waitUntil { dialogShows(drag) })
        } finally {
            ReflectionHelpers.setStaticField(FlavorFactory::class.java, "m_Instance", null)
        }
    }

    @Test
    fun dahuaCameraAlarmMediaIsSaved() {
        val main = openCameraTab()
        val items = tapSetting(cell(main, R.id.cam2), R.string.v2_cm_alarm_media)
        assertEquals(listOf(R.string.v2_de_name, R.string.v2_cm_alarm_media, R.string.v2_remove).map { main.getString(it) }, items)
        val media = Flows.next(main)
        media.findViewById<Spinner>(R.id.media_type_spinner).setSelection(1)
        assertTrue(Screen.waitUntil { media.findViewById<View>(R.id.photo_sequence_block).isShown })
        media.findViewById<Spinner>(R.id.photo_sequence_spinner).setSelection(1)
        assertTrue(Screen.waitUntil { device(3).optString("alarm_image_count") == "3" })
        assertEquals("1", device(3).getString("alarm_media_type"))
    }

    @Test
    fun hikvisionCameraIsRemoved() {
        val main = openCameraTab()
        tapSetting(cell(main, R.id.cam3), R.string.v2_remove)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok_button).performClick()
        assertTrue(Screen.waitUntil { server.panel(studio).getJSONArray("hikvision_cloud").length() == 0 })
        val devices = server.panel(studio).getJSONArray("devices")
        assertTrue((0 until devices.length()).none { devices.getJSONObject(it).getString("device_id") == "HV:E12345678" })
        assertTrue(Screen.waitUntil { "Garage camera" !in Screen.texts(main) })
        // The EZVIZ camera moved up into another camera's cell: it offers its own view, not that camera's setup.
        assertTrue(Screen.waitUntil { cell(main, R.id.cam4).let { Screen.texts(it).contains("Hall camera") } })
        val hall = Screen.cameraCell(main, "Hall camera")
        assertFalse(hall.findViewById<View>(R.id.dahua_setup_text_view).isShown)
        hall.findViewById<View>(R.id.play).performClick()
        assertEquals(DahuaDeviceActivity::class.java.name, Flows.startedScreen(main)!!.component!!.className)
    }

    @Test
    fun dahuaCameraIsAddedThroughTheQrRoute() {
        val main = openCameraTab()
        // The Gate camera waits for its Dahua cloud setup: its cell offers the wizard.
        cell(main, R.id.cam4).findViewById<View>(R.id.dahua_setup_text_view).performClick()
        val wizard = Flows.next(main)
        assertEquals("5K0A1B2D", wizard.findViewById<TextView>(R.id.sn_textView).text.toString())
        wizard.findViewById<EditText>(R.id.sccode_editText).setText("gate-2024")
        wizard.findViewById<Button>(R.id.ok_button).performClick()
        // Not yet on the cloud: the camera is set up on the wired network.
        assertTrue(Screen.waitUntil { wizard.findViewById<CheckBox>(R.id.check_wired)?.isShown == true })
        wizard.findViewById<CheckBox>(R.id.check_wired).performClick()
        wizard.findViewById<Button>(R.id.next_button).performClick()
        val finished = wizard.getString(R.string.v2_wifi_wizard_setup_finished)
        assertTrue(Screen.waitUntil(20_000) { finished in Screen.texts(wizard) })
        assertEquals("1", device(5).getString("is_cloud_registered"))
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
