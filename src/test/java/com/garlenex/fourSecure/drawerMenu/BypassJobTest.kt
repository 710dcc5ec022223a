/*
 * Ticks one device's bypass box on the drawer's bypass screen and checks the panel record on the
 * server. It then reopens the screen to see the tick read back.
 */
package com.garlenex.fourSecure.drawerMenu

import android.app.Activity
import android.widget.CheckBox
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BypassJobTest : AppTest() {
    /**
     * The bypass check box in the row showing [device], or null while that row is not on screen.
     */
    private fun box(bypass: Activity, device: String) = Screen.row(bypass, device)?.findViewById<CheckBox>(R.id.check_bypass)

    @Test
    fun tickedDeviceIsBypassedAndShowsTickedOnTheNextRead() {
        val main = Drawer.mainScreen()
        val bypass = Drawer.open(main, R.id.device_bypass)
        assertTrue(Screen.waitUntil { box(bypass, "Lamp") != null })
        assertFalse(box(bypass, "Lamp")!!.isChecked)
        box(bypass, "Lamp")!!.performClick()
        // The tap sends a PUT panel/device, and waiting for it keeps the panel read below from
        // racing that request.
        assertTrue(Screen.waitUntil { server.requests().contains("PUT panel/device") })
        // Index 1 of the panel's device array is expected to be the lamp, and one tick must store
        // its bypass as the string "1".
        val lamp = server.panel("00:1D:94:0A:00:02").getJSONArray("devices").getJSONObject(1)
        assertEquals("ZW12 1", "${lamp.getString("device_id")} ${lamp.getString("bypass")}")

        val again = Drawer.open(main, R.id.device_bypass)
        assertTrue(Screen.waitUntil { box(again, "Lamp")?.isChecked == true })
        // The other lamp stays unticked, so only the tapped row changed.
        assertFalse(box(again, "Desk lamp")!!.isChecked)
    }
}
