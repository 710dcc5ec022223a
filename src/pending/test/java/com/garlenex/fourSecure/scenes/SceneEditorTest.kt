package com.garlenex.fourSecure.scenes

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.haTab.scene.EditActionFragment
import com.garlenex.fourSecure.haTab.scene.SceneDetailActivity
import com.garlenex.fourSecure.haTab.scene.SceneFragment
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Screen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SceneEditorTest : AppTest() {
    private fun select(spinner: Spinner, text: String) {
        val i = (0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString() == text }
        spinner.setSelection(i)
        Screen.waitUntil(200) { false }
    }

    private fun scene(name: String): JSONObject? {
        val scenes = server.panel(ScenesFlow.MAC).getJSONArray("scenes")
        return (0 until scenes.length()).map { scenes.getJSONObject(it) }.firstOrNull { it.getString("name") == name }
    }

    /** Taps "add action" on the scene screen, builds a mode change in the action editor, saves it back. */
    private fun addModeChange(editor: Activity, mode: String) {
        editor.findViewById<ImageView>(R.id.add_action_button).performClick()
        val request = shadowOf(editor).nextStartedActivityForResult
        val action = ScenesFlow.start(request.intent)
        select(action.findViewById(R.id.action_type_spinner), EditActionFragment.MODE_CHANGE)
        select(action.findViewById(R.id.mode_spinner), mode)
        action.findViewById<Button>(R.id.save_button).performClick()
        assertTrue(action.isFinishing)
        shadowOf(editor).receiveResult(request.intent, shadowOf(action).resultCode, shadowOf(action).resultIntent)
        Screen.waitUntil(200) { false }
    }

    @Test
    fun createsSceneWithAModeChangeAction() {
        val main = ScenesFlow.mainScreen()
        ScenesFlow.host(main, SceneFragment())
        assertTrue(Screen.waitUntil { Screen.texts(main).contains("Leave cottage") })

        val editor = ScenesFlow.start(SceneDetailActivity.newIntent(main, null))
        editor.findViewById<EditText>(R.id.scene_name_editText).setText("Movie night")
        editor.findViewById<ImageView>(R.id.party_type).performClick()
        addModeChange(editor, editor.getString(R.string.v2_security_mode_home))
        addModeChange(editor, editor.getString(R.string.v2_security_mode_disarm))
        editor.findViewById<Button>(R.id.save_button).performClick()

        assertTrue(Screen.waitUntil { scene("Movie night") != null })
        val saved = scene("Movie night")!!
        assertEquals("10002", saved.getString("no"))
        assertEquals("party", saved.getString("scene_type"))
        assertEquals("a=1&m=2;a=1&m=0", saved.getString("action"))
        // after the save the screen reads the scene back and shows it with its two actions
        assertTrue(Screen.waitUntil { Screen.texts(editor).count { it.contains(editor.getString(R.string.v2_ha_scene_change_mode)) } == 2 })
    }
}
