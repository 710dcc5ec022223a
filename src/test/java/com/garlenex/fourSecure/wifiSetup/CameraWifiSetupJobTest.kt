/*
 * Runs the camera Wi-Fi setup wizard end to end as user cam, against the test server and a camera
 * access point served by cameraAp. wizardPastReset logs in, opens the camera tab and starts the
 * wizard from the add button. It then picks the R3 tile and passes the reset step, and each test
 * goes on from there. The test also plays the phone's Wi-Fi side through the WifiManager shadow:
 * it feeds in the scan results and connection info the wizard waits on. At the end it checks what
 * the camera saved and what the wizard and camera tab show.
 */
package com.garlenex.fourSecure.wifiSetup

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.wifi.WifiManager
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.brpd.ShadowLocationServices
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorSSAMFlavor
import com.garlenex.fourSecure.models.wifi_setup_item
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import com.google.android.material.tabs.TabLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers

/** The camera tab's Wi-Fi setup wizard (user cam, panel Studio, an R3 camera plan) against the camera's access point stand-in. */
@Config(shadows = [ShadowLocationServices::class])
class CameraWifiSetupJobTest : AppTest() {
    /**
     * Key of the Studio panel, under which the camera is expected to register.
     */
    private val studio = "00:1D:94:0A:00:03"
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by wizardPastReset and read at the end of the first test to bring the camera tab back.
     */
    private lateinit var main: Activity

    private fun tap(screen: Activity, text: String) {
        // Waits for a visible view that shows exactly this text; the failure message lists what
        // the screen shows.
        assertTrue("$text not in ${Screen.texts(screen)}", Screen.waitUntil { Screen.find(screen.window.decorView, text) != null })
        // Looked up again after the wait, because the wait's lambda keeps no reference to the
        // view.
        Screen.find(screen.window.decorView, text)!!.performClick()
    }

    /** From the launcher as cam: the cameras tab's add button, the R3 camera's tile and the reset step's Next. */
    private fun wizardPastReset(): Activity {
        // The user allowed the microphone (the camera views' talk-back) and location (the
        // wizard's scan for the camera) earlier.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        main = Flows.login("cam", "cam1234")
        // The tab layout may not exist yet, hence the safe call; three tabs mean the main screen
        // is built.
        assertTrue(Screen.waitUntil { main.findViewById<TabLayout>(R.id.tabs)?.tabCount == 3 })
        // Tab 1 is the cameras tab, which the appearance of its camera name confirms.
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        assertTrue(Screen.waitUntil { Screen.texts(main).contains("Porch camera") })
        shadowOf(main).clickMenuItem(R.id.add_button)
        val wizard = Flows.next(main)
        // The tiles show pictures only; the R3 camera's is setup type 4.
        val grid = wizard.findViewById<GridView>(R.id.grid)
        // Waits until every tile has a child view, so that a child index equals its adapter
        // position on the next line.
        assertTrue(Screen.waitUntil { grid.adapter != null && grid.childCount == grid.adapter.count })
        // first throws if no tile has setup type 4.
        grid.getChildAt((0 until grid.childCount).first { (grid.adapter.getItem(it) as wifi_setup_item).nType == 4 }).performClick()
        assertTrue(Screen.waitUntil { Screen.texts(wizard).contains(app.getString(R.string.v2_wifi_wizard_ap_duration)) })
        tap(wizard, app.getString(R.string.v2_next))
        return wizard
    }

    @Test
    fun wizardSetsUpTheCameraOnTheChosenNetworkAndNamesIt() {
        val wizard = wizardPastReset()
        // The host's part: the phone's scan finds a router and the camera's access point, and the
        // phone joins the network the wizard enables.
        val wifiManager = app.getSystemService(WifiManager::class.java)
        val wifi = shadowOf(wifiManager)
        // The broadcast below is lost unless the wizard's scan receiver is registered first.
        assertTrue(Screen.waitUntil { shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) } })
        wifi.setScanResults(listOf("HomeNet", cameraAp.accessPointSsid()).map { ShadowScanResult.newInstance(it, "", "", -50, 2437) })
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        assertTrue(Screen.waitUntil { Screen.row(wizard, cameraAp.accessPointSsid()) != null })
        // The wizard's list shows the camera's access point but leaves the home router out.
        assertTrue(Screen.row(wizard, "HomeNet") == null)
        Screen.row(wizard, cameraAp.accessPointSsid())!!.performClick()
        tap(wizard, app.getString(R.string.v2_next))
        // lastEnabledNetwork is a pair whose first value is the id of the network the wizard
        // enabled.
        assertTrue(Screen.waitUntil { wifi.lastEnabledNetwork != null })
        val joined = wifiManager.configuredNetworks.first { it.networkId == wifi.lastEnabledNetwork.first }
        // Reports the joined network's SSID as the phone's current connection.
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(joined.SSID) })

        // The camera's site survey lists the networks it sees.
        assertTrue(Screen.waitUntil { Screen.row(wizard, "CafeGuest") != null })
        assertTrue(Screen.texts(wizard).containsAll(listOf("HomeNet", "Neighbours", "CafeGuest")))
        // Other, then cancelling its dialog, leaves no network picked: Next is off.
        Screen.row(wizard, "HomeNet")!!.performClick()
        Screen.row(wizard, app.getString(R.string.v2_other))!!.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancel_button).performClick()
        assertFalse(Screen.find(wizard.window.decorView, app.getString(R.string.v2_next))!!.isEnabled)
        Screen.row(wizard, "HomeNet")!!.performClick()
        tap(wizard, app.getString(R.string.v2_next))

        assertTrue(Screen.waitUntil { wizard.findViewById<View>(R.id.password_text_field)?.isShown == true })
        val password = wizard.findViewById<EditText>(R.id.password_text_field)
        password.setText("")
        assertFalse(Screen.find(wizard.window.decorView, app.getString(R.string.v2_next))!!.isEnabled)
        password.setText("garden42")
        // The user leaves the app while the camera is joining (its answer held back) and comes
        // back: the join is sent again.
        synchronized(cameraAp) {
            tap(wizard, app.getString(R.string.v2_next))
            assertTrue(Screen.waitUntil { Screen.texts(wizard).contains(app.getString(R.string.v2_wifi_wizard_device_connect_to_wifi_loading_message)) })
            Flows.comeBack(wizard)
        }

        assertTrue(Screen.waitUntil { wizard.findViewById<View>(R.id.name_text_field)?.isShown == true })
        wizard.findViewById<EditText>(R.id.name_text_field).setText("Garden camera")
        tap(wizard, app.getString(R.string.v2_next))
        assertTrue(Screen.waitUntil { Screen.texts(wizard).contains(app.getString(R.string.v2_wifi_wizard_setup_finished)) })
        // The access point's recorded state: the saved credentials, what the camera learned from
        // the phone, and the network it joined.
        val camera = cameraAp.state()
        assertEquals("garden42", camera.getJSONObject("saved").getString("wpapsk"))
        assertEquals(JSONObject().put("panel_mac", studio).put("dev_name", "Garden camera").toString(), camera.getJSONObject("learned").toString())
        assertEquals("HomeNet", camera.getString("joined"))
        tap(wizard, app.getString(R.string.v2_ok))
        assertTrue(wizard.isFinishing)
        // On the home network the camera registered under Studio: back on the camera tab, it is listed and its channel opens.
        Flows.comeBack(main)
        // The failure message shows the devices the server holds for Studio.
        assertTrue("${server.panel(studio).getJSONArray("devices")}", Screen.waitUntil { Screen.texts(main).contains("Garden camera") })
        val cell = Screen.cameraCell(main, "Garden camera")
        assertTrue(Screen.waitUntil { cell.findViewById<View>(R.id.play).tag == "play" })
    }

    @Test
    fun qrCodeRouteShowsTheNetworksCodeOnTheResultScreen() {
        // Replaces FlavorFactory's static instance by reflection, so this test runs with the SSAM
        // flavor. The finally block resets it to null whether the test passes or fails.
        ReflectionHelpers.setStaticField(FlavorFactory::class.java, "m_Instance", FlavorSSAMFlavor())
        try {
            val wizard = wizardPastReset()
            // The route is picked by its literal label, not by a string resource.
            tap(wizard, "QR code")
            assertTrue(Screen.waitUntil { wizard.findViewById<View>(R.id.ssid_editText)?.isShown == true })
            wizard.findViewById<EditText>(R.id.ssid_editText).setText("HomeNet")
            wizard.findViewById<EditText>(R.id.password_editText).setText("garden42")
            tap(wizard, app.getString(R.string.v2_next))

            assertTrue(Screen.waitUntil { wizard.findViewById<ImageView>(R.id.qrcode_imageview)?.drawable != null })
            val bitmap = (wizard.findViewById<ImageView>(R.id.qrcode_imageview).drawable as BitmapDrawable).bitmap
            // Copies the bitmap's ARGB pixels for ZXing's luminance source.
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            // PURE_BARCODE tells the reader the image holds only the code; the decoded text is
            // then parsed as JSON.
            val code = JSONObject(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))),
                mapOf(DecodeHintType.PURE_BARCODE to true)).text)
            // The code must carry the typed network, its auth type, the typed password and
            // Studio's key, each read by its own field name.
            assertEquals(listOf("HomeNet", "WPA2PSK", "garden42", studio),
                listOf("ssid", "auth", "wpapsk", "mac").map { code.getString(it) })
        } finally {
            ReflectionHelpers.setStaticField(FlavorFactory::class.java, "m_Instance", null)
        }
    }
}
