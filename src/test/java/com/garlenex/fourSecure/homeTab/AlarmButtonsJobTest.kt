package com.garlenex.fourSecure.homeTab

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.mainfragment.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The home tab's panic and SOS buttons (feature plan siren_button and sos_button) of the stand-in user work. */
class AlarmButtonsJobTest : TabsTest() {
    private fun touch(v: View, action: Int) = v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0f, 0f, 0))

    @Test
    fun panicAndAHeldSosReachThePanelAndShowInTheEvents() {
        val main = loginToHome("work", "work1234")

        main.findViewById<View>(R.id.panic_btn_image_view).performClick()
        assertTrue(dialogTexts(latestDialog()).contains("Panic button activate siren"))
        latestDialog()!!.findViewById<View>(R.id.ok_button).performClick()
        assertTrue(await { requestCount("POST panel/test_siren") == 1 })

        // SOS is sent once the button has been held for 3 s.
        val sos = main.findViewById<View>(R.id.sos_image_view)
        touch(sos, MotionEvent.ACTION_DOWN)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))
        touch(sos, MotionEvent.ACTION_UP)
        assertTrue(await { ShadowToast.showedToast("Help sent") })
        // Then the phone's location report (GPS, cid 1772) for that emergency.
        assertTrue(await { server.panel(WORKSHOP).optJSONArray("reported_events")?.optJSONObject(0)?.optString("cid") == "1772" })

        selectTab(main, MainFragment.TAB_EVENT)
        val titles = { rowTexts(main.findViewById(R.id.events_recycler_view), R.id.event_description_text_view) }
        assertTrue(await { titles() == listOf("Emergency", "Panic") })
        val events = server.panel(WORKSHOP).getJSONArray("events")
        assertEquals("1101 1120", "${events.getJSONObject(0).getString("cid_code")} ${events.getJSONObject(1).getString("cid_code")}")
    }

    @Test
    fun anSosHoldThatIsCancelledSendsNoHelp() {
        val main = loginToHome("work", "work1234")

        // A gesture the system cancels (a parent takes the touch) ends the hold as lifting does.
        val sos = main.findViewById<View>(R.id.sos_image_view)
        touch(sos, MotionEvent.ACTION_DOWN)
        touch(sos, MotionEvent.ACTION_CANCEL)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))
        await(1_000) { false }
        assertEquals(0, requestCount("POST panel/trigger"))
    }

    companion object {
        const val WORKSHOP = "00:1D:94:0A:00:04"
    }
}
