/*
 * Drives RuleDetailActivity for a new empty rule. It names the rule, then adds a door-open
 * trigger, a mode condition and a mode-change action, each through ScenesFlow.edit, and saves. The
 * rule stored on the server's panel is then found by name and its number, cond and action strings
 * are checked. Finally, once the answer arrives, the screen must leave edit mode.
 */
package com.garlenex.fourSecure.scenes

import android.view.View
import android.widget.EditText
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.haTab.rule.Conditions
import com.garlenex.fourSecure.haTab.rule.RuleDetailActivity
import com.garlenex.fourSecure.haTab.rule.Triggers
import com.garlenex.fourSecure.haTab.scene.EditActionFragment
import com.garlenex.fourSecure.models.Rule
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Screen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The native rule editor (RuleDetailActivity: nothing in the program starts it, the rule page's web editor stands in). */
class RuleEditorTest : AppTest() {
    /**
     * Stored rule named [name], or null while the server has none by that name, so it can be
     * polled.
     */
    private fun rule(name: String): JSONObject? {
        val rules = server.panel(ScenesFlow.MAC).getJSONArray("rules")
        return (0 until rules.length()).map { rules.getJSONObject(it) }.firstOrNull { it.getString("name") == name }
    }

    @Test
    fun createsRuleWithTriggerConditionAndAction() {
        val main = ScenesFlow.open(R.id.rule_button)
        // Waits for the list so that rules 1 and 2 are loaded; the saved rule is then expected to
        // get number 3.
        assertTrue(Screen.waitUntil { ScenesFlow.row(main, "Night arm") != null })

        val screen = ScenesFlow.start(RuleDetailActivity.newIntent(main, Rule(mEmptyRule = true)))
        screen.findViewById<EditText>(R.id.rule_name_edittext).setText("Door at night")
        screen.findViewById<View>(R.id.add_trigger_button).performClick()
        // The trigger editor's default area and zone show up as a1z1 in the saved cond.
        ScenesFlow.edit(screen) { ScenesFlow.select(it.findViewById(R.id.trigger_type_spinner), Triggers.DC_OPEN) }
        screen.findViewById<View>(R.id.add_condition_button).performClick()
        ScenesFlow.edit(screen) {
            ScenesFlow.select(it.findViewById(R.id.condition_spinner), Conditions.MODE)
            // Entry 1 of trigger_mode_spinner is written as a1.mode==1.
            ScenesFlow.select(it.findViewById(R.id.mode_spinner), it.resources.getStringArray(R.array.trigger_mode_spinner)[1])
        }
        screen.findViewById<View>(R.id.add_action_button).performClick()
        // Only the type is chosen; with the rest left at its defaults, the action is stored as
        // a=1&m=0.
        ScenesFlow.edit(screen) { ScenesFlow.select(it.findViewById(R.id.action_type_spinner), EditActionFragment.MODE_CHANGE) }
        screen.findViewById<View>(R.id.save_button).performClick()

        assertTrue(Screen.waitUntil { rule("Door at night") != null })
        val saved = rule("Door at night")!!
        assertEquals("3", saved.getString("no"))
        // A new rule is saved enabled, so its cond starts with 1.
        assertEquals("1&&a1z1.open&&a1.mode==1", saved.getString("cond"))
        assertEquals("a=1&m=0", saved.getString("action"))
        // the answer refreshes the rules and the screen leaves edit mode
        assertTrue(Screen.waitUntil { !screen.findViewById<View>(R.id.rule_name_edittext).isShown })
    }
}
