/*
 * Drives the device page of the automation tab through HaFlow. Toggling a row must change the
 * device at the server, and the row must follow. A thermostat switched off and on again must be
 * read back between the two commands. A panel without automation devices must show the empty view.
 * Rows are found again after each change instead of being kept.
 */
package com.garlenex.fourSecure.haTab

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HaDeviceListTest : AppTest() {
    private val cottage = "00:1D:94:0A:00:02"

    /**
     * The cottage panel's device with device_id [sid] in the server data, where first() throws if
     * none matches.
     */
    private fun device(sid: String) = server.panel(cottage).getJSONArray("devices").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("device_id") == sid }
    }

    @Test
    fun switchingALampOnChangesItAtThePanelAndInTheRow() {
        val main = HaFlow.mainScreen()
        HaFlow.hubPage(main, R.id.device_button)
        assertTrue(Screen.waitUntil { HaFlow.row(main, "Lamp") != null })
        val toggle = HaFlow.row(main, "Lamp")!!.findViewById<SwitchCompat>(R.id.toggle)
        assertEquals(false, toggle.isChecked)

        toggle.performClick()

        // The panel must hold the on status, and the row found afresh must show its toggle ticked.
        assertTrue(Screen.waitUntil { device("ZW12").getString("status_switch") == "device_status.on" })
        assertTrue(HaFlow.row(main, "Lamp")!!.findViewById<SwitchCompat>(R.id.toggle).isChecked)
    }

    @Test
    fun aThermostatSwitchedOffAndOnAgainComesBackInHeat() {
        val main = HaFlow.mainScreen()
        HaFlow.hubPage(main, R.id.device_button)
        assertTrue(Screen.waitUntil { HaFlow.row(main, "Thermostat") != null })
        // A lambda, so each call finds the row the list currently shows.
        val toggle = { HaFlow.row(main, "Thermostat")!!.findViewById<SwitchCompat>(R.id.toggle) }

        toggle().performClick()
        assertTrue(Screen.waitUntil { device("ZW15").getString("thermo_mode") == "0" })
        // The user comes back to the list after the 15 s in which a commanded device ignores
        // updates, and the list read then holds the off mode.
        Screen.waitUntil(15_500) { false }
        main.onBackPressed()
        assertTrue(Screen.waitUntil { main.findViewById<View>(R.id.device_button)?.isShown == true })
        main.findViewById<View>(R.id.device_button).performClick()
        // Both the cached device in DevicesCenter and the freshly bound toggle must show the off
        // mode before the second tap.
        assertTrue(Screen.waitUntil { DevicesCenter.getInstace().getDeviceBySID("ZW15").thermoMode == "0" && !toggle().isChecked })
        toggle().performClick()

        assertTrue(Screen.waitUntil { device("ZW15").getString("thermo_mode") == "4" })
    }

    @Test
    fun aPanelWithoutHomeAutomationDevicesShowsTheEmptyList() {
        val selection = Flows.login("demo", "demo1234")
        assertTrue(Screen.waitUntil { Screen.row(selection, "Home") != null })
        Screen.row(selection, "Home")!!.findViewById<View>(R.id.panel_icon_image_view).performClick()
        val main = Flows.next(selection)
        // Device reads are counted before the page opens, so the wait below needs a read made
        // after opening it.
        val reads = server.requests().count { it == "GET panel/devices" }

        HaFlow.hubPage(main, R.id.device_button)

        assertTrue(Screen.waitUntil { server.requests().count { it == "GET panel/devices" } > reads })
        // A further second lets the list settle, and the empty view must then be showing.
        Screen.waitUntil(1_000) { false }
        assertTrue(main.findViewById<View>(R.id.list_empty).isShown)
    }
}
