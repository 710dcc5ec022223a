package com.garlenex.fourSecure.scenes

import android.view.View
import android.widget.Spinner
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
        assertTrue(Screen.waitUntil { Screen.texts(editor).contains(editor.getString(R.string.v2_ha_scene_change_mode)) })
        shadowOf(editor).clickMenuItem(R.id.edit_button)
        editor.findViewById<View>(R.id.action_item_1).performClick()
        ScenesFlow.edit(editor) {
            val mode = it.findViewById<Spinner>(R.id.mode_spinner)
            assertEquals(it.getString(R.string.v2_security_mode_away), mode.selectedItem)
            ScenesFlow.select(mode, it.getString(R.string.v2_security_mode_home))
        }
        editor.findViewById<View>(R.id.save_button).performClick()

        assertTrue(Screen.waitUntil { action("10000") == "a=1&m=2" })
    }

    @Test
    fun aCoolActionOfAZigbeeThermostatReopensAsCool() {
        val devices = server.panel(ScenesFlow.MAC).getJSONArray("devices")
        val thermostat = (0 until devices.length()).map { devices.getJSONObject(it) }.first { it.getString("device_id") == "ZW15" }
        devices.put(JSONObject(thermostat.toString()).put("device_id", "ZB21").put("name", "Floor heating").put("type_no", "100").put("no", "9"))
        val main = ScenesFlow.open(R.id.scene_button)
        assertTrue(Screen.waitUntil { ScenesFlow.row(main, "Leave cottage") != null })

        val editor = ScenesFlow.start(SceneDetailActivity.newIntent(main, Scene("203", "Cool floor", "10002", "arm", "a=1&z=9&tmst=3,x,2400,x,x,x", "")))
        shadowOf(editor).clickMenuItem(R.id.edit_button)
        editor.findViewById<View>(R.id.action_item_1).performClick()
        val action = ScenesFlow.start(shadowOf(editor).nextStartedActivityForResult.intent)
        Screen.waitUntil(300) { false }

        assertEquals(action.getString(R.string.v2_ha_thermostat_cool), action.findViewById<Spinner>(R.id.action_spinner).selectedItem)
        assertTrue(action.findViewById<View>(R.id.thermo_15_cool_setpoint_block).isShown)
    }
}
