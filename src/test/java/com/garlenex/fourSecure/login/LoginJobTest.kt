/*
 * Covers the plain user login screen. It checks what the screen shows at start, where a login
 * leads for an account with one panel or with two, and that a newer translation is fetched at
 * login. It also checks that a wrong password keeps the user on the screen and that empty fields
 * keep login disabled.
 */
package com.garlenex.fourSecure.login

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginJobTest : AppTest() {
    @Test
    fun appStartsToTheLoginScreen() {
        val login = Flows.launch()
        assertTrue(login is LoginActivity)
        assertTrue(Screen.texts(login).contains("Log in"))
    }

    @Test
    fun userWithTwoPanelsGoesToPanelSelection() {
        // Flows.login returns the screen the login opened.
        val next = Flows.login("demo", "demo1234")
        assertTrue(next is PanelSelectionActivity)
        assertTrue(server.requests().contains("POST auth/login"))
    }

    @Test
    fun aNewerTranslationIsFetchedAtLogin() {
        // Raises the version the server reports for this user, so the server's translation is
        // newer than the app's.
        server.user("solo").put("translation_version", "2000000000")
        // Robolectric reports external storage as mounted from here on, the condition this fetch
        // runs under.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED)
        Flows.login("solo", "solo1234")
        // The fetch may come after the next screen opens, so the test waits for it.
        assertTrue(Screen.waitUntil { server.requests().contains("GET static/translation") })
    }

    @Test
    fun userWithOnePanelGoesStraightToTheMainScreen() {
        assertTrue(Flows.login("solo", "solo1234") is MainActivity)
    }

    @Test
    fun wrongPasswordStaysOnLoginAndSaysSo() {
        val login = Flows.launch()
        Flows.typeLogin(login, "demo", "wrong")
        val reminder = login.findViewById<TextView>(R.id.wrong_password_reminder_text_view)
        // The reminder must be both visible and filled in.
        assertTrue(Screen.waitUntil { reminder.visibility == View.VISIBLE && reminder.text.isNotEmpty() })
        // No screen was started.
        assertNull(Flows.startedScreen(login))
    }

    @Test
    fun emptyFieldsKeepLoginOff() {
        val login = Flows.launch()
        // Nothing has been typed, so the login button starts off disabled.
        assertEquals(false, login.findViewById<Button>(R.id.submit_button).isEnabled)
    }
}
