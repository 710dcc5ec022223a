/*
 * Checks mode changes from the home tab: a mode button opens a PIN pad, and the digits tapped on
 * it decide whether the panel arms. The tests cover four cases: a change that the panel takes and
 * that a later poll keeps, a wrong PIN, and a shop panel that offers a one-time bypass of its
 * faults and then retries with it. The fourth is a second area whose exit delay shows an overlay
 * until the mode turns. Each test reads the result both from the screen and from the server's
 * panel data.
 */
package com.garlenex.fourSecure.homeTab

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.PanelCenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import com.garlenex.fourSecure.drawerMenu.ByPassActivity

class ModeChangeJobTest : TabsTest() {
    /**
     * The label that shows once the mode is away; it is also the tag that finds the away button.
     */
    private val away = "Security mode away"

    private fun mode(main: Activity): String = main.findViewById<TextView>(R.id.current_mode_textview).text.toString()

    /** Taps the mode button that shows [tag] and types [pin] on the PIN pad. */
    private fun tapModeAndTypePin(main: Activity, tag: String, pin: String) {
        // Finds the button by its tag, not by its position; first throws if none of the three
        // buttons has the tag.
        val button = listOf(R.id.left_button, R.id.center_button, R.id.right_button)
            .map { main.findViewById<ImageView>(it) }.first { it.tag == tag }
        button.performClick()
        // The pad is taken to be the most recent dialog shown.
        val pad = latestDialog()!!
        for (digit in pin) {
            pad.findViewById<View>(resources("button$digit")).performClick()
        }
    }

    /**
     * Looks the name up on the generated id class by reflection; the field is static, hence null
     * as the receiver, and an unknown name throws.
     */
    private fun resources(name: String): Int = R.id::class.java.getField(name).getInt(null)

    @Test
    fun armFromTheHomeTabChangesTheModeTheNextPollReports() {
        val main = loginToHome("solo", "solo1234")
        assertEquals("Security mode home", mode(main))

        tapModeAndTypePin(main, away, "4321")

        assertTrue(await { mode(main) == away })
        // The server stores "arm" for what the screen calls away.
        assertEquals("arm", server.panel("00:1D:94:0A:00:02").getJSONArray("areas").getJSONObject(0).getString("mode"))
        // The cached mode is the protocol value, so a redraw before the next poll keeps "away".
        assertEquals("arm", PanelCenter.getInstace().panel.mAreaModes[0].mMode)
        var polled = false
        // Forces a poll; only the success callback sets the flag, so a failed poll makes the await
        // below time out.
        PanelCenter.getInstace().requestDataUpdate(null, object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() { polled = true }
            override fun onDataUpdatedFailed() {}
            override fun onDataUpdatedSuccessfulForControl() {}
        })
        assertTrue(await { polled })
        assertEquals("arm", PanelCenter.getInstace().panel.mAreaModes[0].mMode)
    }

    @Test
    fun wrongPinIsRefusedAndSaidSo() {
        val main = loginToHome("solo", "solo1234")
        tapModeAndTypePin(main, away, "1111")

        // On failure the message lists the texts of every dialog shown and the requests made.
        assertTrue(ShadowDialog.getShownDialogs().map { dialogTexts(it) }.toString() + server.requests(), await { dialogTexts(latestDialog()).contains("Pin wrong") })
        assertEquals("Security mode home", mode(main))
        // Neither the screen nor the server's first area changed.
        assertEquals("home", server.panel("00:1D:94:0A:00:02").getJSONArray("areas").getJSONObject(0).getString("mode"))
    }

    @Test
    fun armingOverAnOpenDoorOffersTheOneTimeBypassAndRetriesWithIt() {
        useShopSeed()
        val main = loginToHome("guard", "guard1234")
        tapModeAndTypePin(main, away, "2580")

        // 400 "996" with panelCode "29" on an XML v3 panel: the one-time bypass offer, then the faults to tick.
        assertTrue(await { dialogTexts(latestDialog()).contains("Security mode change fault one time bypass") })
        // Accepting the offer starts the screen that lists the faults.
        latestDialog()!!.findViewById<View>(R.id.ok_button).performClick()
        val bypass = next(main)
        assertTrue(bypass is ByPassActivity)
        val faults = bypass.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf("Shop door", "Till motion"), rowTexts(faults, R.id.device_name))
        assertEquals(listOf("open", "tamper_open"), rowTexts(faults, R.id.device_fault))
        val confirm = bypass.findViewById<Button>(R.id.bypass_button)
        for (i in 0 until faults.childCount) {
            // The confirm button is checked before each tick, so it stays off until every fault
            // row is ticked.
            assertFalse(confirm.isEnabled)
            faults.getChildAt(i).findViewById<CheckBox>(R.id.check_bypass).performClick()
        }
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        // Hands the bypass screen's result to the main screen as the system would; the retry
        // starts from that result.
        Flows.returnResult(bypass, main)

        // The retry carries bypass "1": the stand-in arms over the open door.
        assertTrue(await { mode(main) == away })
        assertEquals("arm", server.panel(SHOP).getJSONArray("areas").getJSONObject(0).getString("mode"))
    }

    @Test
    fun twoAreasAreButtonsAndAnExitDelayCountsDownBeforeTheModeTurns() {
        useShopSeed()
        val main = loginToHome("guard", "guard1234")
        val office = main.findViewById<TextView>(R.id.area2_text_view)
        // The second area's label fills in once the panel's areas load; tapping it makes area
        // index 1 the one the mode change acts on.
        assertTrue(Screen.texts(main).toString() + server.requests(), await { office.text == "Office" })
        assertEquals("Shop floor", main.findViewById<TextView>(R.id.area1_text_view).text)
        office.performClick()

        tapModeAndTypePin(main, away, "2580")
        val overlay = main.findViewById<View>(R.id.loding_block)
        assertTrue(await { overlay.visibility == View.VISIBLE })
        // The server has already armed the second area while the overlay still counts down.
        assertEquals("arm", server.panel(SHOP).getJSONArray("areas").getJSONObject(1).getString("mode"))
        // With the clock option the looper moves on 50 ms a round, so the delayed countdown runs
        // and the overlay goes away.
        assertTrue(await(6000, clock = true) { overlay.visibility == View.GONE && mode(main) == away })
        // Area 1 keeps its own mode.
        main.findViewById<TextView>(R.id.area1_text_view).performClick()
        assertEquals("Security mode disarm", mode(main))
    }

    companion object {
        /**
         * The key of the shop seed's panel, used to read its state on the server.
         */
        const val SHOP = "00:1D:94:0A:00:03"
    }
}
