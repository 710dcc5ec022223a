/*
 * Feeds action tokens such as a=1&z=4&sw=on, a=2&m=2 or a=1&trigger=USR10001 into
 * AutomationActionParser.decodeSceneAction and checks what comes back: the editor index, action
 * type, area, mode, scene number and list text. The same token can decode differently depending on
 * the device type string passed with it, so each case pairs a token with a type. Tokens for a mode
 * change or a scene carry no zone and are passed an empty type.
 */
package com.garlenex.fourSecure.scenes

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.haTab.scene.AutomationActionParser
import com.garlenex.fourSecure.haTab.scene.EditActionFragment
import com.garlenex.fourSecure.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** Action tokens as the action editor writes them are read back to the editor's choices and the list's text. */
class AutomationActionParserTest : AppTest() {
    /**
     * A getter, so each use asks RuntimeEnvironment for the application of the test that is
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Passes null as the last argument; the tests read only action, actionString, actionType,
     * area, mode and sceneNo from the result.
     */
    private fun decode(action: String, type: String) = AutomationActionParser.decodeSceneAction(app, action, type, null)

    @Test
    fun doorLockReadsBackLockAndUnlockAsWritten() {
        // On a door lock, sw=on reads back as lock and sw=off as unlock, each with its own index
        // and label.
        val lock = decode("a=1&z=4&sw=on", "device_type.door_lock")
        assertEquals(EditActionFragment.ACTION_DOOR_LOCK_INDEX to app.getString(R.string.v2_ha_action_to_lock), lock.action to lock.actionString)
        val unlock = decode("a=1&z=4&sw=off", "device_type.door_lock")
        assertEquals(EditActionFragment.ACTION_DOOR_UNLOCK_INDEX to app.getString(R.string.v2_ha_action_to_unlock), unlock.action to unlock.actionString)
        // the same token on a switch is switch on
        assertEquals(EditActionFragment.ACTION_SWITCH_ON_INDEX, decode("a=1&z=4&sw=on", "device_type.switch").action)
    }

    @Test
    fun levelModeAndSceneTokens() {
        // A shutter's sw=99 reads back as open at 100%, while a dimmer's sw=40 keeps 40%. The list
        // text joins the label and the level with a semicolon.
        assertEquals(app.getString(R.string.v2_ha_action_open) + ";100%", decode("a=1&z=3&sw=99", "device_type.shutter").actionString)
        assertEquals(app.getString(R.string.v2_ha_action_switch_on) + ";40%", decode("a=1&z=3&sw=40", "device_type.dimmer").actionString)
        // a=2 with m=2 decodes as a mode change whose area is "2" and whose mode is 2.
        val mode = decode("a=2&m=2", "")
        assertEquals(Triple(EditActionFragment.MODE_CHANGE, "2", 2), Triple(mode.actionType, mode.area, mode.mode))
        // trigger=USR10001 decodes as applying a scene, and sceneNo keeps only the 10001 after the
        // USR prefix.
        val scene = decode("a=1&trigger=USR10001", "")
        assertEquals(EditActionFragment.APPLY_SCENE to "10001", scene.actionType to scene.sceneNo)
    }
}
