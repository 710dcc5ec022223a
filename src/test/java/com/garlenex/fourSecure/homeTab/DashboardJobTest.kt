/*
 * Checks the home tab's fault dashboard: the fault counts and status dots on the door-contact and
 * panel tiles, and the dialog a tile tap opens to list those faults. One test uses the shop seed,
 * which has faults; the other uses an account whose panel reports none.
 */
package com.garlenex.fourSecure.homeTab

import android.view.View
import android.widget.TextView
import com.garlenex.fourSecure.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DashboardJobTest : TabsTest() {
    @Test
    fun tilesCountTheFaultsAndATapListsThem() {
        // The seed restarts the server, so it has to load before login.
        useShopSeed()
        val main = loginToHome("guard", "guard1234")
        val dcCount = main.findViewById<TextView>(R.id.dc_status_textview)
        // Waits for the first count to show before reading the other tiles.
        assertTrue(await { dcCount.text == "1" })
        assertEquals("3", main.findViewById<TextView>(R.id.total_dc_count_textview).text)
        assertEquals("1", main.findViewById<TextView>(R.id.panel_status_textview).text)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.dc_status_dot).visibility)

        main.findViewById<View>(R.id.dashboard_door_contact).performClick()
        assertTrue(dialogTexts(latestDialog()).any { it.contains("Shop door") })
        main.findViewById<View>(R.id.dashboard_pane_status).performClick()
        assertTrue(dialogTexts(latestDialog()).any { it.contains("tamper") })
    }

    @Test
    fun aPanelWithoutFaultsShowsNoDots() {
        val main = loginToHome("solo", "solo1234")
        assertTrue(await { requestCount("GET panel/fault") >= 1 })
        // Runs the looper a little longer after the fault request, so the dots are checked after
        // its answer is drawn.
        await(500) { false }
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.dc_status_dot).visibility)
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.panel_status_dot).visibility)
        // The expected total comes from the server's own device list, not from a fixed number.
        val devices = server.panel("00:1D:94:0A:00:02").getJSONArray("devices").length()
        assertEquals(devices.toString(), main.findViewById<TextView>(R.id.total_dc_count_textview).text)
    }
}
