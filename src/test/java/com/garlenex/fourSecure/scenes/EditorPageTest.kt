package com.garlenex.fourSecure.scenes

import android.app.Activity
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.installer.JSInterface
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Screen
import java.net.URL
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The scene and rule lists' web editor (the login answer's automation links, served by the stand-in).
 * No script runs under Robolectric, so the test plays the page's part through the JSInterface the list gives it.
 */
class EditorPageTest : AppTest() {
    /** The page the list loaded for [id] names [title]; it says it has loaded, shows full screen, and its Back button returns to a list read again. */
    private fun editAndReturn(main: Activity, web: WebView, id: String, title: String, listRead: String) {
        assertTrue(Screen.waitUntil { shadowOf(web).lastLoadedUrl?.endsWith("&id=$id") == true })
        val url = shadowOf(web).lastLoadedUrl
        assertTrue(url, url.startsWith("http://127.0.0.1:$PORT/") && URL(url).readText().contains("<h1>$title</h1>"))
        val page = shadowOf(web).getJavascriptInterface("JSInterface") as JSInterface
        val bar = (main as AppCompatActivity).supportActionBar!!
        page.DoneLoading()
        assertTrue(Screen.waitUntil { web.visibility == View.VISIBLE && !bar.isShowing })
        val reads = server.requests().count { it == listRead }
        page.BackToSceneRuleList()
        assertTrue(Screen.waitUntil { server.requests().count { it == listRead } > reads })
        assertFalse(web.visibility == View.VISIBLE)
        assertTrue(bar.isShowing)
    }

    @Test
    fun sceneRowAndAddButtonOpenTheSceneEditorPage() {
        val main = ScenesFlow.open(R.id.scene_button)
        assertTrue(Screen.waitUntil { ScenesFlow.row(main, "Back home") != null })
        val web = main.findViewById<WebView>(R.id.web_view_scene)
        ScenesFlow.row(main, "Back home")!!.performClick()
        editAndReturn(main, web, "10001", "Back home", "GET ha/scenes")
        shadowOf(main).clickMenuItem(R.id.add_button)
        editAndReturn(main, web, "new", "New scene", "GET ha/scenes")
    }

    @Test
    fun ruleRowOpensTheRuleEditorPage() {
        val main = ScenesFlow.open(R.id.rule_button)
        assertTrue(Screen.waitUntil { ScenesFlow.row(main, "Night arm") != null })
        ScenesFlow.row(main, "Night arm")!!.performClick()
        editAndReturn(main, main.findViewById(R.id.web_view_rule), "2", "Night arm", "GET ha/rules")
    }
}
