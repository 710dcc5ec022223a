/*
 * Drives the pages the automation hub opens: groups, the device list, rooms, and device details
 * for a shutter, a sensor, a thermostat, its switch binding and a Fahrenheit radiator. Screens
 * come from HaFlow and Flows.next. Several are rebuilt with Flows.recreate to show they survive
 * it. Every check ends at the cottage panel's device records on the server, polled with waitUntil
 * because commands land after the tap. Extra devices are added to the server data before login by
 * copying an existing device's JSON and changing its fields.
 */
package com.garlenex.fourSecure.haTab

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.haTab.device.deviceDetail.TRVDetailFragment2
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The automation tab (HA hub) and the pages its buttons open. */
class HaJobsTest : AppTest() {
    private val cottage = "00:1D:94:0A:00:02"

    /**
     * The cottage panel's device with device_id [sid], where first() throws if none matches.
     */
    private fun device(sid: String) = server.panel(cottage).getJSONArray("devices").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("device_id") == sid }
    }

    /** Logs in, opens the automation tab's device page and taps [name]'s row: its detail screen, once [shown] is on it. */
    private fun deviceDetail(name: String, shown: Int): android.app.Activity {
        val main = HaFlow.mainScreen()
        HaFlow.hubPage(main, R.id.device_button)
        assertTrue(Screen.waitUntil { HaFlow.row(main, name) != null })
        HaFlow.row(main, name)!!.performClick()
        val detail = Flows.next(main)
        // The detail counts as ready once the given view is shown, since its content arrives after
        // the screen starts.
        assertTrue(Screen.waitUntil { detail.findViewById<View>(shown)?.isShown == true })
        return detail
    }

    @Test
    fun switchingAGroupOnSwitchesAllItsDevices() {
        val main = HaFlow.mainScreen()
        HaFlow.hubPage(main, R.id.group_button)
        // The group page lists group kinds by their localized names, so the switch kind is found
        // through its string resource.
        assertTrue(Screen.waitUntil { HaFlow.row(main, main.getString(R.string.v2_filter_switch)) != null })
        HaFlow.row(main, main.getString(R.string.v2_filter_switch))!!.performClick()
        val groups = Flows.next(main)
        assertTrue(Screen.waitUntil { HaFlow.row(groups, "Lights") != null })

        // The row's own on button switches the whole group, without opening it.
        HaFlow.row(groups, "Lights")!!.findViewById<View>(R.id.switch_on).performClick()

        // Both devices of the group must be on at the server.
        assertTrue(Screen.waitUntil {
            device("ZW12").getString("status_switch") == "device_status.on" &&
                device("ZW17").getString("status_switch") == "device_status.on"
        })
    }

    @Test
    fun theAutomationTabListsTheHomeAutomationDevices() {
        val main = HaFlow.mainScreen()
        HaFlow.hubPage(main, R.id.device_button)

        assertTrue(Screen.waitUntil { HaFlow.row(main, "Blind") != null })
        // Every automation device of the seed is listed, while the door sensor must not be.
        assertTrue(listOf("Lamp", "Ceiling light", "Thermostat", "Room climate").all { HaFlow.row(main, it) != null })
        assertNull(HaFlow.row(main, "Cottage door"))
    }

    @Test
    fun aRoomShowsItsDevices() {
        val main = HaFlow.mainScreen()
        HaFlow.hubPage(main, R.id.room_button)
        assertTrue(Screen.waitUntil { HaFlow.row(main, "Living room") != null })

        HaFlow.row(main, "Living room")!!.performClick()

        val room = Flows.next(main)
        assertTrue(Screen.waitUntil { HaFlow.row(room, "Lamp") != null && HaFlow.row(room, "Thermostat") != null })
        // A room lists only its own devices, so the ceiling light kept out of it is absent.
        assertNull(HaFlow.row(room, "Ceiling light"))
    }

    @Test
    fun theShutterDetailLowersTheBlindAtThePanel() {
        val detail = deviceDetail("Blind", R.id.down_image_view)
        detail.findViewById<View>(R.id.down_image_view).performClick()

        // Lowering the blind must leave its dim level "0" at the panel.
        assertTrue(Screen.waitUntil { device("ZW14").getString("status_dim_level") == "0" })
    }

    @Test
    fun aNewRoomGetsTheDevicesTickedForIt() {
        val main = HaFlow.mainScreen()
        HaFlow.hubPage(main, R.id.room_button)
        assertTrue(Screen.waitUntil { HaFlow.row(main, "Living room") != null })

        // The add action is a menu item clicked through the shadow, and it opens a name dialog
        // before the add screen.
        shadowOf(main).clickMenuItem(R.id.add_button)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.room_name_edit_text).setText("Kitchen")
        dialog.findViewById<View>(R.id.submit_button).performClick()
        // The add screen comes back whole when the system rebuilds it, as after a rotation.
        val add = Flows.recreate(Flows.next(main))
        assertTrue(Screen.waitUntil { HaFlow.row(add, "Ceiling light") != null })
        // Ticking a row's check box assigns that device to the new room on saving.
        HaFlow.row(add, "Ceiling light")!!.findViewById<View>(R.id.checkbox).performClick()
        add.findViewById<View>(R.id.btn_add).performClick()

        // optString gives an empty string while the device has no room, so the wait holds only
        // once the name is set.
        assertTrue(Screen.waitUntil { device("ZW13").optString("room_name") == "Kitchen" })
    }

    @Test
    fun aDeviceTakenOutOfAGroupLeavesItAtThePanel() {
        val main = HaFlow.mainScreen()
        HaFlow.hubPage(main, R.id.group_button)
        assertTrue(Screen.waitUntil { HaFlow.row(main, main.getString(R.string.v2_filter_switch)) != null })
        HaFlow.row(main, main.getString(R.string.v2_filter_switch))!!.performClick()
        val groups = Flows.next(main)
        assertTrue(Screen.waitUntil { HaFlow.row(groups, "Lights") != null })
        HaFlow.row(groups, "Lights")!!.performClick()
        // Both screens come back whole when the system rebuilds them, as after a rotation.
        val detail = Flows.recreate(Flows.next(groups))
        assertTrue(Screen.waitUntil { HaFlow.row(detail, "Desk lamp") != null })

        // The delete icon opens a screen listing the group's devices to untick from it.
        detail.findViewById<View>(R.id.delete_image_view).performClick()
        val remove = Flows.recreate(Flows.next(detail))
        assertTrue(Screen.waitUntil { HaFlow.row(remove, "Desk lamp") != null })
        HaFlow.row(remove, "Desk lamp")!!.findViewById<View>(R.id.checkbox).performClick()
        remove.findViewById<View>(R.id.btn_delete).performClick()

        // Taking the lamp out drops its tag field entirely, and the other lamp keeps its tag "1".
        assertTrue(Screen.waitUntil { !device("ZW17").has("tag") })
        assertEquals("1", device("ZW12").getString("tag"))
    }

    @Test
    fun aSensorDetailShowsItsReadingAndItsHistory() {
        val detail = deviceDetail("Room climate", R.id.aqs_temp_text)
        // The temperature shows as the device's reading, while humidity and light stay hidden for
        // this device.
        assertTrue(Screen.waitUntil { detail.findViewById<TextView>(R.id.aqs_temp_text)?.text.toString() == "21.5" })
        assertTrue(!detail.findViewById<View>(R.id.aqs_humi_text).isShown && !detail.findViewById<View>(R.id.lux_text).isShown)
        detail.findViewById<View>(R.id.aqs_temp_block).performClick()
        val history = Flows.next(detail)

        assertTrue(Screen.waitUntil { history.findViewById<View>(R.id.history_chart)?.isShown == true })
        // The history screen must have requested the device history from the server.
        assertTrue(server.requests().contains("GET device/history"))
    }

    @Test
    fun theThermostatDetailTurnsItsFanOnAtThePanel() {
        val detail = deviceDetail("Thermostat", R.id.fan_on_text_view)
        detail.findViewById<View>(R.id.fan_on_text_view).performClick()

        // optString keeps the wait false, not throwing, while the device has no fan mode yet.
        assertTrue(Screen.waitUntil { device("ZW15").optString("thermo_fan_mode") == "1" })
    }

    @Test
    fun theThermostatBindingListsEachSwitchOnce() {
        // a Zigbee 1.5 thermostat, the kind whose remote can be bound to a switch
        server.panel(cottage).getJSONArray("devices").put(org.json.JSONObject(device("ZW15").toString())
            .put("device_id", "ZB21").put("name", "Floor heating").put("type_no", "100").put("no", "9").put("thermo_remote", "1"))
        // The copy of ZW15 goes into the server data before login, with its own id, name, type
        // number, device number and the thermo_remote flag.
        val detail = deviceDetail("Floor heating", R.id.remote_binding)
        detail.findViewById<View>(R.id.remote_binding).performClick()
        val binding = Flows.next(detail)
        // The spinner's choice count, or 0 while the spinner or its adapter is not there yet.
        val choices = { binding.findViewById<Spinner>(R.id.remote_binding_spinner)?.adapter?.count ?: 0 }
        assertTrue(Screen.waitUntil { choices() > 0 })
        val count = choices()
        // Counts the group data reads, so coming back can be shown to trigger a new one.
        val loads = { server.requests().count { it == "GET group/group_data" } }
        val loaded = loads()

        // Coming back reloads the list without repeating it.
        Flows.comeBack(binding)
        assertTrue(Screen.waitUntil { loads() > loaded })
        // The count must stay the same for the whole 2 s wait, so the reload replaced the choices
        // instead of appending them again.
        assertFalse(Screen.waitUntil(2000) { choices() != count })
    }

    /** A Zigbee radiator set up in Fahrenheit, heating to 70 °F, and its detail screen. */
    private fun radiatorDetail(): android.app.Activity {
        // A copy of ZW15 with its own id, radiator type and number, a setpoint of 7000 (70 °F in
        // hundredths), no offset and the F temperature format.
        server.panel(cottage).getJSONArray("devices").put(org.json.JSONObject(device("ZW15").toString())
            .put("device_id", "ZB31").put("name", "Radiator").put("type", "device_type.radiator").put("no", "10")
            .put("thermo_setpoint", "7000").put("thermo_offset", "0").put("status_temp_format", "F"))
        return deviceDetail("Radiator", R.id.mode_spinner)
    }

    /** Picks [position] in [spinner] as a finger does: a touch, then the choice. */
    private fun choose(spinner: Spinner, position: Int) {
        // A touch-down reaches the spinner before the selection, then about 200 ms pass so the
        // pick can be handled.
        spinner.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        spinner.setSelection(position)
        Screen.waitUntil(200) { false }
    }

    @Test
    fun aFahrenheitRadiatorGetsItsSetpointInCelsiusOnEveryCommand() {
        val detail = radiatorDetail()
        val setpoint = detail.findViewById<Spinner>(R.id.thermo_heat_setpoint_spinner)
        // The setpoint spinner's items are numbers in hundredths of a degree, and 7200 is 72 °F.
        choose(setpoint, (0 until setpoint.adapter.count).first { setpoint.adapter.getItem(it) == 7200 })
        // 72 °F is about 22.2 °C, and the panel must receive it as 2220.
        assertTrue(Screen.waitUntil { device("ZB31").getString("thermo_setpoint") == "2220" })

        // a second command before any refresh sends the same setpoint
        val mode = detail.findViewById<Spinner>(R.id.mode_spinner)
        choose(mode, (0 until mode.adapter.count).first { mode.adapter.getItem(it) == TRVDetailFragment2.RadiatorControl.FullOpen.toString() })
        assertTrue(Screen.waitUntil { device("ZB31").getString("thermo_mode") == "241" })
        // The mode command must repeat the same Celsius setpoint, not the Fahrenheit value.
        assertEquals("2220", device("ZB31").getString("thermo_setpoint"))
    }

    @Test
    fun aRadiatorCommandAnsweredWithAnErrorPageSaysItFailed() {
        // Every thermostat command is answered with a 403 HTML page instead of the usual reply.
        server.addContext("/v2/device/thermostat") { ex ->
            val page = "<html><body>Forbidden</body></html>".toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html")
            ex.sendResponseHeaders(403, page.size.toLong())
            ex.responseBody.use { it.write(page) }
        }
        val detail = radiatorDetail()
        val mode = detail.findViewById<Spinner>(R.id.mode_spinner)
        choose(mode, (0 until mode.adapter.count).first { mode.adapter.getItem(it) == TRVDetailFragment2.RadiatorControl.FullOpen.toString() })

        // The failure dialog must show the control-failed message.
        assertTrue(Screen.waitUntil { ShadowDialog.getLatestDialog()?.let { Screen.texts(it.window!!.decorView) }?.contains(detail.getString(R.string.v2_mg_command_error_control_failed)) == true })
        // The toast must end with the HTTP status code.
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().endsWith("403"))
    }
}
