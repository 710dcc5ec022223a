/*
 * Opens the scene list and taps the Back home row's toggle to apply that scene, then checks that
 * the server recorded its number. It then deletes Leave cottage through the long-press menu. Both
 * the row and the stored scene must be gone, while Back home stays.
 */
package com.garlenex.fourSecure.scenes

import android.widget.ImageView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SceneListTest : AppTest() {
    @Test
    fun listsScenesAppliesOneAndDeletesAnother() {
        val main = ScenesFlow.open(R.id.scene_button)
        assertTrue(Screen.texts(main).toString(), Screen.waitUntil { ScenesFlow.row(main, "Leave cottage") != null })
        assertTrue(ScenesFlow.row(main, "Back home") != null)

        ScenesFlow.row(main, "Back home")!!.findViewById<ImageView>(R.id.toggle).performClick()
        // applied_scenes only appears on the panel once a scene has been applied, so the wait
        // polls for it to exist.
        assertTrue(Screen.waitUntil { server.panel(ScenesFlow.MAC).optJSONArray("applied_scenes") != null })
        assertEquals("[\"10001\"]", server.panel(ScenesFlow.MAC).getJSONArray("applied_scenes").toString())

        ScenesFlow.delete(main, "Leave cottage")
        assertTrue(Screen.waitUntil { ScenesFlow.row(main, "Leave cottage") == null })
        assertEquals(1, server.panel(ScenesFlow.MAC).getJSONArray("scenes").length())
        assertTrue(ScenesFlow.row(main, "Back home") != null)
    }
}
