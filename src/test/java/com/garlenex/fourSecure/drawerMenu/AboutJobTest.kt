/*
 * Logs in, opens the drawer's about row, waits for the portal text to appear, then checks that a
 * line starting with "Version " is on the same screen.
 */
package com.garlenex.fourSecure.drawerMenu

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertTrue
import org.junit.Test

class AboutJobTest : AppTest() {
    @Test
    fun aboutRowShowsVersionAndPortalText() {
        val about = Drawer.open(Drawer.mainScreen(), R.id.about)
        assertTrue(Screen.waitUntil { Screen.texts(about).any { it.startsWith("4Secure portal stand-in") } })
        assertTrue(Screen.texts(about).toString(), Screen.texts(about).any { it.startsWith("Version ") })
    }
}
