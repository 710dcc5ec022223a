/*
 * Checks the rule list against the server's panel. The two rules' switches show their stored
 * enable flags, and toggling a switch rewrites only the leading 1 or 0 of that rule's cond.
 * Deleting a rule through the long-press menu removes both its row and its stored entry.
 */
package com.garlenex.fourSecure.scenes

import androidx.appcompat.widget.SwitchCompat
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RuleListTest : AppTest() {
    /**
     * Stored cond of rule [no], or an empty string once no rule has that number, which the final
     * delete check relies on.
     */
    private fun cond(no: String): String {
        val rules = server.panel(ScenesFlow.MAC).getJSONArray("rules")
        for (i in 0 until rules.length()) if (rules.getJSONObject(i).getString("no") == no) return rules.getJSONObject(i).getString("cond")
        return ""
    }

    @Test
    fun listsRulesSwitchesThemOnAndOffAndDeletesOne() {
        val main = ScenesFlow.open(R.id.rule_button)
        assertTrue(Screen.texts(main).toString(), Screen.waitUntil { ScenesFlow.row(main, "Night arm") != null })
        val cottage = ScenesFlow.row(main, "Cottage door")!!.findViewById<SwitchCompat>(R.id.toggle)
        val night = ScenesFlow.row(main, "Night arm")!!.findViewById<SwitchCompat>(R.id.toggle)
        assertTrue(cottage.isChecked)
        assertFalse(night.isChecked)

        // The switch is marked pressed before the click, as it would be under a finger.
        night.isPressed = true
        night.performClick()
        // Polls until the enable prefix flips; the rest of the cond must stay as it was.
        assertTrue(Screen.waitUntil { cond("2").startsWith("1&&") })
        assertEquals("1&&HHMM_2200_2200&&a1.mode==0", cond("2"))

        cottage.isPressed = true
        cottage.performClick()
        assertTrue(Screen.waitUntil { cond("1").startsWith("0&&") })
        assertEquals("0&&a1z1.open", cond("1"))

        ScenesFlow.delete(main, "Night arm")
        assertTrue(Screen.waitUntil { ScenesFlow.row(main, "Night arm") == null })
        assertEquals("", cond("2"))
        assertTrue(ScenesFlow.row(main, "Cottage door") != null)
    }
}
