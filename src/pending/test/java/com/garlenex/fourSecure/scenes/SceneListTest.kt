package com.garlenex.fourSecure.scenes

import android.widget.ImageView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.haTab.scene.SceneFragment
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SceneListTest : AppTest() {
    @Test
    fun listsScenesAndAppliesOne() {
        val main = ScenesFlow.mainScreen()
        ScenesFlow.host(main, SceneFragment())
        assertTrue(Screen.texts(main).toString(), Screen.waitUntil { ScenesFlow.row(main.window.decorView, "Leave cottage") != null })
        assertTrue(Screen.texts(main).contains("Back home"))

        ScenesFlow.row(main.window.decorView, "Back home")!!.findViewById<ImageView>(R.id.toggle).performClick()

        assertTrue(Screen.waitUntil { server.panel(ScenesFlow.MAC).optJSONArray("applied_scenes") != null })
        assertEquals("[\"10001\"]", server.panel(ScenesFlow.MAC).getJSONArray("applied_scenes").toString())
    }
}
