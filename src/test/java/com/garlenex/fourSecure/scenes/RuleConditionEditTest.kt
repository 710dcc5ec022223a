/*
 * Opens the rule list, takes the "Night arm" rule from RulesCenter, starts RuleDetailActivity on
 * it and moves its first condition from the first to the third mode entry. After Save it polls the
 * server's stored cond string until it changes. It then checks that only the mode part moved and
 * that the save went out as a PUT of ha/rule.
 */
package com.garlenex.fourSecure.scenes

import android.view.View
import android.widget.Spinner
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.haTab.rule.RuleDetailActivity
import com.garlenex.fourSecure.models.RulesCenter
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** An existing rule in the native rule editor: its condition reopens as stored, is changed and the rule is saved back. */
class RuleConditionEditTest : AppTest() {
    /**
     * Stored cond of rule [no] on the server panel; first throws if no rule has that number.
     */
    private fun cond(no: String): String {
        val rules = server.panel(ScenesFlow.MAC).getJSONArray("rules")
        return (0 until rules.length()).map { rules.getJSONObject(it) }.first { it.getString("no") == no }.getString("cond")
    }

    @Test
    fun editsTheModeConditionOfARule() {
        val main = ScenesFlow.open(R.id.rule_button)
        assertTrue(Screen.waitUntil { ScenesFlow.row(main, "Night arm") != null })
        // RulesCenter only holds the rule once the list has loaded, which the row wait above
        // ensures.
        val rule = RulesCenter.getInstace().rules.first { it.mName == "Night arm" }

        val screen = ScenesFlow.start(RuleDetailActivity.newIntent(main, rule))
        // Edit is tapped before the first condition row; ScenesFlow.edit then picks up the
        // condition editor that row starts.
        shadowOf(screen).clickMenuItem(R.id.edit_button)
        screen.findViewById<View>(R.id.condition1).performClick()
        ScenesFlow.edit(screen) {
            val mode = it.findViewById<Spinner>(R.id.mode_spinner)
            assertEquals(it.resources.getStringArray(R.array.trigger_mode_spinner)[0], mode.selectedItem)
            ScenesFlow.select(mode, it.resources.getStringArray(R.array.trigger_mode_spinner)[2])
        }
        screen.findViewById<View>(R.id.save_button).performClick()

        // The save reaches the server asynchronously, so this waits for the cond to leave its
        // starting value before comparing.
        assertTrue(Screen.waitUntil { cond("2") != "0&&HHMM_2200_2200&&a1.mode==0" })
        assertEquals("0&&HHMM_2200_2200&&a1.mode==2", cond("2"))
        // The last non-GET request about ha/rule shows whether the save was an update or a create.
        assertEquals("PUT ha/rule", server.requests().last { it.contains("ha/rule") && !it.startsWith("GET") })
    }
}
