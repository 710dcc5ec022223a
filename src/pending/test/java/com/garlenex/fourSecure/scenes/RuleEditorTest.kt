package com.garlenex.fourSecure.scenes

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.haTab.rule.Conditions
import com.garlenex.fourSecure.haTab.rule.RuleDetailActivity
import com.garlenex.fourSecure.haTab.rule.RuleFragment
import com.garlenex.fourSecure.haTab.rule.Triggers
import com.garlenex.fourSecure.haTab.scene.EditActionFragment
import com.garlenex.fourSecure.models.Rule
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Screen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RuleEditorTest : AppTest() {
    private fun select(spinner: Spinner, text: String) {
        val i = (0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString() == text }
        spinner.setSelection(i)
        Screen.waitUntil(200) { false }
    }

    /** Taps [button] on the rule screen, lets [fill] work the editor it opens, saves, and hands the answer back. */
    private fun edit(rule: Activity, button: Int, fill: (Activity) -> Unit) {
        rule.findViewById<ImageView>(button).performClick()
        val request = shadowOf(rule).nextStartedActivityForResult
        val editor = ScenesFlow.start(request.intent)
        fill(editor)
        editor.findViewById<Button>(R.id.save_button).performClick()
        assertTrue(editor.isFinishing)
        shadowOf(rule).receiveResult(request.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        Screen.waitUntil(200) { false }
    }

    private fun rule(name: String): JSONObject? {
        val rules = server.panel(ScenesFlow.MAC).getJSONArray("rules")
        return (0 until rules.length()).map { rules.getJSONObject(it) }.firstOrNull { it.getString("name") == name }
    }

    @Test
    fun createsRuleWithTriggerConditionAndAction() {
        val main = ScenesFlow.mainScreen()
        ScenesFlow.host(main, RuleFragment())
        assertTrue(Screen.waitUntil { Screen.texts(main).contains("Night arm") })

        val screen = ScenesFlow.start(RuleDetailActivity.newIntent(main, Rule(mEmptyRule = true)))
        screen.findViewById<EditText>(R.id.rule_name_edittext).setText("Door at night")
        edit(screen, R.id.add_trigger_button) { select(it.findViewById(R.id.trigger_type_spinner), Triggers.DC_OPEN) }
        edit(screen, R.id.add_condition_button) {
            select(it.findViewById(R.id.condition_spinner), Conditions.MODE)
            select(it.findViewById(R.id.mode_spinner), it.resources.getStringArray(R.array.trigger_mode_spinner)[1])
        }
        edit(screen, R.id.add_action_button) { select(it.findViewById(R.id.action_type_spinner), EditActionFragment.MODE_CHANGE) }
        screen.findViewById<Button>(R.id.save_button).performClick()

        assertTrue(Screen.waitUntil { rule("Door at night") != null })
        val saved = rule("Door at night")!!
        assertEquals("3", saved.getString("no"))
        assertEquals("1&&a1z1.open&&a1.mode==1", saved.getString("cond"))
        assertEquals("a=1&m=0", saved.getString("action"))
        // the answer refreshes the rules and the screen leaves edit mode
        assertTrue(Screen.waitUntil { screen.findViewById<EditText>(R.id.rule_name_edittext).visibility != android.view.View.VISIBLE })
    }
}
