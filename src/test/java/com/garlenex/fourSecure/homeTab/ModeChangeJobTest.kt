package com.garlenex.fourSecure.homeTab

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.PanelCenter
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ModeChangeJobTest : TabsTest() {
    private val away = "Security mode away"

    private fun mode(main: Activity): String = main.findViewById<TextView>(R.id.current_mode_textview).text.toString()

    /** Taps the mode button that shows [tag] and types [pin] on the PIN pad. */
    private fun tapModeAndTypePin(main: Activity, tag: String, pin: String) {
        val button = listOf(R.id.left_button, R.id.center_button, R.id.right_button)
            .map { main.findViewById<ImageView>(it) }.first { it.tag == tag }
        button.performClick()
        val pad = latestDialog()!!
        for (digit in pin) {
            pad.findViewById<View>(resources("button$digit")).performClick()
        }
    }

    private fun resources(name: String): Int = R.id::class.java.getField(name).getInt(null)

    @Test
    fun armFromTheHomeTabChangesTheModeTheNextPollReports() {
        val main = loginToHome("solo", "solo1234")
        assertEquals("Security mode home", mode(main))

        tapModeAndTypePin(main, away, "4321")

        assertTrue(Screen.waitUntil { mode(main) == away })
        assertEquals("arm", server.panel("00:1D:94:0A:00:02").getJSONArray("areas").getJSONObject(0).getString("mode"))
        // The cached mode is the protocol value, so a redraw before the next poll keeps "away".
        assertEquals("arm", PanelCenter.getInstace().panel.mAreaModes[0].mMode)
        var polled = false
        PanelCenter.getInstace().requestDataUpdate(null, object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() { polled = true }
            override fun onDataUpdatedFailed() {}
            override fun onDataUpdatedSuccessfulForControl() {}
        })
        assertTrue(Screen.waitUntil { polled })
        assertEquals("arm", PanelCenter.getInstace().panel.mAreaModes[0].mMode)
    }

    @Test
    fun wrongPinIsRefusedAndSaidSo() {
        val main = loginToHome("solo", "solo1234")
        tapModeAndTypePin(main, away, "1111")

        assertTrue(Screen.waitUntil { dialogTexts(latestDialog()).contains("Pin wrong") })
        assertEquals("Security mode home", mode(main))
        assertEquals("home", server.panel("00:1D:94:0A:00:02").getJSONArray("areas").getJSONObject(0).getString("mode"))
    }
}
