/*
 * Starts SceneDetailActivity with no scene and builds a new one. It sets a name, taps the party
 * type and adds two mode-change actions through ScenesFlow.edit, one per loop pass. After Save,
 * the scene is found on the server's panel by name, and its stored number, type and action string
 * are checked. Once the screen reads the scene back, it must show two change-mode lines.
 */
package com.garlenex.fourSecure.scenes

import android.widget.EditText
import android.widget.ImageView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.haTab.scene.EditActionFragment
import com.garlenex.fourSecure.haTab.scene.SceneDetailActivity
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Screen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The native scene editor (SceneDetailActivity: nothing in the program starts it, the scene page's web editor stands in). */
class SceneEditorTest : AppTest() {
    /**
     * Stored scene named [name], or null until it appears, so it can be polled.
     */
    private fun scene(name: String): JSONObject? {
        val scenes = server.panel(ScenesFlow.MAC).getJSONArray("scenes")
        return (0 until scenes.length()).map { scenes.getJSONObject(it) }.firstOrNull { it.getString("name") == name }
    }

    @Test
    fun createsSceneWithTwoModeChangeActions() {
        val main = ScenesFlow.open(R.id.scene_button)
        assertTrue(Screen.waitUntil { ScenesFlow.row(main, "Leave cottage") != null })

        val editor = ScenesFlow.start(SceneDetailActivity.newIntent(main, null))
        editor.findViewById<EditText>(R.id.scene_name_editText).setText("Movie night")
        editor.findViewById<ImageView>(R.id.party_type).performClick()
        // Each pass opens a fresh action editor; Home and then Disarm are stored as m=2 and m=0.
        for (mode in listOf(R.string.v2_security_mode_home, R.string.v2_security_mode_disarm)) {
            editor.findViewById<ImageView>(R.id.add_action_button).performClick()
            ScenesFlow.edit(editor) {
                ScenesFlow.select(it.findViewById(R.id.action_type_spinner), EditActionFragment.MODE_CHANGE)
                ScenesFlow.select(it.findViewById(R.id.mode_spinner), it.getString(mode))
            }
        }
        editor.findViewById<android.view.View>(R.id.save_button).performClick()

        assertTrue(Screen.waitUntil { scene("Movie night") != null })
        val saved = scene("Movie night")!!
        // The new scene gets 10002, the number after the panel's 10000 and 10001.
        assertEquals("10002", saved.getString("no"))
        assertEquals("party", saved.getString("scene_type"))
        // Actions are joined by semicolons in the order they were added.
        assertEquals("a=1&m=2;a=1&m=0", saved.getString("action"))
        // after the save the screen reads the scene back and shows it with its two actions
        assertTrue(Screen.waitUntil { Screen.texts(editor).count { it.contains(editor.getString(R.string.v2_ha_scene_change_mode)) } == 2 })
    }
}
