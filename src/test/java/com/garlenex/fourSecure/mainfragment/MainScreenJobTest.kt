/*
 * Checks the main screen of a user with one panel. The screen shows its tabs and polls the panel
 * again and again. Logging out from the drawer leads back to the login screen, and so does a token
 * that expires while the screen is open.
 */
package com.garlenex.fourSecure.mainfragment

import android.app.Activity
import android.widget.Button
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.drawerMenu.Drawer
import com.garlenex.fourSecure.login.LoginActivity
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class MainScreenJobTest : AppTest() {
    /**
     * Set by logIn before each test, which also checks it is the main screen.
     */
    private lateinit var main: Activity

    @Before
    fun logIn() {
        main = Flows.login("solo", "solo1234")
        assertTrue(main is MainActivity)
    }

    /**
     * Counts the online polls the server has logged so far.
     */
    private fun polls() = server.requests().count { it == "GET panel/online" }

    @Test
    fun mainScreenShowsItsTabsAndKeepsPollingThePanel() {
        assertTrue(Screen.waitUntil { (main.findViewById<TabLayout>(R.id.tabs)?.tabCount ?: 0) > 0 })
        // Polling counts as repeating once two or more polls are logged, allowed up to 20 s.
        assertTrue(Screen.waitUntil(20_000) { polls() >= 2 })
    }

    @Test
    fun logoutFromTheDrawerReturnsToLogin() {
        assertTrue(Screen.waitUntil { Drawer.isMade(main) })
        main.findViewById<android.view.View>(R.id.logout).performClick()
        // A 500 ms pause for the logout confirm dialog to show.
        Screen.waitUntil(500) { false }
        // Takes the last shown dialog that has an OK button, which is the confirm dialog.
        ShadowDialog.getShownDialogs().last { it.findViewById<Button>(R.id.ok_button) != null }
            .findViewById<Button>(R.id.ok_button).performClick()
        assertTrue(Flows.next(main) is LoginActivity)
        assertTrue(server.requests().contains("POST auth/logout"))
    }

    @Test
    fun anExpiredTokenLogsOut() {
        // At least one poll must succeed first, so the logout below follows from the expiry alone.
        assertTrue(Screen.waitUntil { polls() >= 1 })
        server.expireTokens()
        // Waits up to 30 s, since the expired token is noticed only on a later request.
        assertTrue(Flows.next(main, 30_000) is LoginActivity)
    }
}
