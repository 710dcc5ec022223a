/*
 * Opens scenes in SceneDetailActivity, switches to edit mode and reopens the first action in the
 * action editor. It checks how a stored action token is shown there and how it is saved again. The
 * thermostat tests first copy a panel device into a Zigbee one at zone 9, then hand the editor a
 * Scene built in memory. The colour test replaces the panel's scenes with a single lamp scene.
 * Saves reach the server asynchronously, so each check of the panel polls.
 */
package com.garlenex.fourSecure.scenes

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.haTab.scene.SceneDetailActivity
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.models.ScenesCenter
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Screen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** An existing scene in the native scene editor: its action reopens in the action editor as stored, and is changed. */
class SceneActionEditTest : AppTest() {
    /**
     * Stored action of scene [no]; first throws if no scene has that number.
     */
    private fun action(no: String): String {
        val scenes = server.panel(ScenesFlow.MAC).getJSONArray("scenes")
        return (0 until scenes.length()).map { scenes.getJSONObject(it) }.first { it.getString("no") == no }.getString("action")
    }

    @Test
    fun editsTheModeOfASceneAction() {
        val main = ScenesFlow.open(R.id.scene_button)
        assertTrue(Screen.waitUntil { ScenesFlow.row(main, "Leave cottage") != null })
        val scene = ScenesCenter.getInstace().scenes.first { it.mName == "Leave cottage" }

        val editor = ScenesFlow.start(SceneDetailActivity.newIntent(main, scene))
        // Waits for the change-mode text, so the scene's action has been read in before edit mode
        // is entered.
        assertTrue(Screen.waitUntil { Screen.texts(editor).contains(editor.getString(R.string.v2_ha_scene_change_mode)) })
        shadowOf(editor).clickMenuItem(R.id.edit_button)
        editor.findViewById<View>(R.id.action_item_1).performClick()
        ScenesFlow.edit(editor) {
            val mode = it.findViewById<Spinner>(R.id.mode_spinner)
            // The stored action reopens with Away selected in the mode spinner.
            assertEquals(it.getString(R.string.v2_security_mode_away), mode.selectedItem)
            ScenesFlow.select(mode, it.getString(R.string.v2_security_mode_home))
        }
        editor.findViewById<View>(R.id.save_button).performClick()

        // Choosing Home is saved as m=2 on the same scene number.
        assertTrue(Screen.waitUntil { action("10000") == "a=1&m=2" })
    }

    /** The action editor for the one action of [scene], a scene with a Zigbee thermostat (zone 9) of the panel. */
    private fun zigbeeThermostatAction(scene: Scene): android.app.Activity {
        // Copies the ZW15 device's JSON and changes its id, name, type_no and zone to 9, so that a
        // z=9 token refers to this copy.
        val devices = server.panel(ScenesFlow.MAC).getJSONArray("devices")
        val thermostat = (0 until devices.length()).map { devices.getJSONObject(it) }.first { it.getString("device_id") == "ZW15" }
        devices.put(JSONObject(thermostat.toString()).put("device_id", "ZB21").put("name", "Floor heating").put("type_no", "100").put("no", "9"))
        val main = ScenesFlow.open(R.id.scene_button)
        assertTrue(Screen.waitUntil { ScenesFlow.row(main, "Leave cottage") != null })

        // This Scene is not on the server; only its action token reaches the editor.
        val editor = ScenesFlow.start(SceneDetailActivity.newIntent(main, scene))
        shadowOf(editor).clickMenuItem(R.id.edit_button)
        editor.findViewById<View>(R.id.action_item_1).performClick()
        // Unlike ScenesFlow.edit, this starts the action editor without saving, so the caller can
        // inspect it.
        val action = ScenesFlow.start(shadowOf(editor).nextStartedActivityForResult.intent)
        // A wait whose condition never holds, used only to give the editor time to apply the
        // stored token.
        Screen.waitUntil(300) { false }
        return action
    }

    @Test
    fun aCoolActionOfAZigbeeThermostatReopensAsCool() {
        // tmst=3 with 2400 in its third field must reopen as cool, with the cool setpoint block
        // shown.
        val action = zigbeeThermostatAction(Scene("203", "Cool floor", "10002", "arm", "a=1&z=9&tmst=3,x,2400,x,x,x", ""))

        assertEquals(action.getString(R.string.v2_ha_thermostat_cool), action.findViewById<Spinner>(R.id.action_spinner).selectedItem)
        assertTrue(action.findViewById<View>(R.id.thermo_15_cool_setpoint_block).isShown)
    }

    @Test
    fun aHeatActionInFahrenheitShowsItsHeatSetpoint() {
        // With the panel set to F, tmst=4 with 2200 in its second field must reopen as heat and
        // show a setpoint of 72 °F.
        server.panel(ScenesFlow.MAC).put("temperature_format", "F")
        val action = zigbeeThermostatAction(Scene("204", "Warm floor", "10003", "arm", "a=1&z=9&tmst=4,2200,x,x,x,x", ""))

        assertEquals(action.getString(R.string.v2_ha_thermostat_heat), action.findViewById<Spinner>(R.id.action_spinner).selectedItem)
        assertEquals("72" + action.getString(R.string.v2_degree_f), action.findViewById<TextView>(R.id.thermo_15_heat_setpoint_value).text.toString())
    }

    @Test
    fun aColourPickedAfterTheWarmWhitePresetIsSavedAsThatColour() {
        val panel = server.panel(ScenesFlow.MAC)
        val lamp = (0 until panel.getJSONArray("devices").length()).map { panel.getJSONArray("devices").getJSONObject(it) }.first { it.getString("device_id") == "ZW12" }
        // Clones ZW12 as a hue-type lamp at zone 11, then makes the panel's only scene a sw=50
        // action on that lamp.
        panel.getJSONArray("devices").put(JSONObject(lamp.toString()).put("device_id", "ZB41").put("name", "Colour lamp").put("type", "device_type.hue").put("no", "11"))
        panel.put("scenes", org.json.JSONArray().put(JSONObject().put("id", "205").put("name", "Colour lamp on").put("no", "10004")
            .put("scene_type", "arm").put("action", "a=1&z=11&sw=50").put("cond", "")))
        val main = ScenesFlow.open(R.id.scene_button)
        assertTrue(Screen.waitUntil { ScenesFlow.row(main, "Colour lamp on") != null })
        val scene = ScenesCenter.getInstace().scenes.first { it.mName == "Colour lamp on" }

        val editor = ScenesFlow.start(SceneDetailActivity.newIntent(main, scene))
        Screen.waitUntil(300) { false }
        shadowOf(editor).clickMenuItem(R.id.edit_button)
        editor.findViewById<View>(R.id.action_item_1).performClick()
        ScenesFlow.edit(editor) {
            val action = it.findViewById<Spinner>(R.id.action_spinner)
            // The order matters: preset 8 is picked under action entry 8 first, then the wheel
            // under entry 6, and the save must keep only the wheel's colour.
            action.setSelection(8)
            Screen.waitUntil(200) { false }
            it.findViewById<View>(R.id.color_preset_8).performClick()
            action.setSelection(6)
            Screen.waitUntil(200) { false }
            val wheel = it.findViewById<View>(R.id.colorPickerView)
            // A single ACTION_UP at (30, 5) on the wheel is the colour pick.
            wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 30f, 5f, 0))
        }
        editor.findViewById<View>(R.id.save_button).performClick()

        assertTrue(Screen.waitUntil { action("10004").contains("hue=") })
        // The saved token must not carry ctemp, so nothing of the earlier preset survives the
        // later colour pick.
        assertTrue(action("10004"), !action("10004").contains("ctemp"))
    }
}
