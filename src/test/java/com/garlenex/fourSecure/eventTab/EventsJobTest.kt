/*
 * Tests the event tab's list on the shop panel's seed. The segments (all, alarm) and a picked day
 * narrow the list. A day with no events must empty it, and tapping an event with pictures opens a
 * detail that survives a rebuild and marks the event read. Rows are compared as the flat list of
 * day headers and titles that rows() builds, and each change is awaited.
 */
package com.garlenex.fourSecure.eventTab

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.homeTab.TabsTest
import com.garlenex.fourSecure.mainfragment.MainFragment
import com.garlenex.fourSecure.testing.Flows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EventsJobTest : TabsTest() {
    /** Day headers and event titles, in list order. */
    private fun rows(main: Activity) = rowTexts(main.findViewById(R.id.events_recycler_view), R.id.section_text, R.id.event_description_text_view)

    /**
     * The panel's event with [id] from the server data, where first() throws when none has it.
     */
    private fun event(id: String) = server.panel(SHOP).getJSONArray("events").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("id") == id }
    }

    /** Taps Date and picks [day] December 2026. */
    private fun pickDay(main: Activity, day: Int) {
        main.findViewById<View>(R.id.date_text_view).performClick()
        val picker = latestDialog() as DatePickerDialog
        // DatePicker months count from 0, so 11 is December.
        picker.updateDate(2026, 11, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun segmentsAndADayFilterTheListAndAnImageEventOpensItsDetail() {
        useShopSeed()
        val main = loginToHome("guard", "guard1234")
        selectTab(main, MainFragment.TAB_EVENT)
        val all = listOf("2026-12-15", "Burglary with pictures", "Tamper", "2026-12-14", "Armed away")
        // All three events under their two day headers, the newer day first.
        assertTrue(await { rows(main) == all })

        main.findViewById<View>(R.id.alarm_text_view).performClick()
        // The alarm segment keeps only the event with pictures under its header.
        assertTrue(await { rows(main) == listOf("2026-12-15", "Burglary with pictures") })

        pickDay(main, 14)
        // A picked day narrows the list to that day's single event, even though the alarm segment
        // was tapped before.
        assertTrue(await { rows(main) == listOf("2026-12-14", "Armed away") })

        main.findViewById<View>(R.id.all_text_view).performClick()
        assertTrue(await { rows(main) == all })
        val list = main.findViewById<RecyclerView>(R.id.events_recycler_view)
        // Child 0 is the first day header, so child 1 is the first event row, the one with
        // pictures.
        list.getChildAt(1).performClick()
        // rebuilt by the system, as after a rotation, it still shows the event
        val detail = Flows.recreate(next(main))
        assertTrue(detail is EventDetailActivity)
        assertEquals("Burglary with pictures", detail.findViewById<TextView>(R.id.name_text_view).text)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.next_image).visibility)
        // Opening the event marks it read at the server, which stores "true" as a string.
        assertTrue(await { event("303").getString("read") == "true" })
    }

    @Test
    fun aDayWithoutEventsEmptiesTheList() {
        useShopSeed()
        val main = loginToHome("guard", "guard1234")
        selectTab(main, MainFragment.TAB_EVENT)
        assertTrue(await { rows(main).isNotEmpty() })

        pickDay(main, 1)
        assertTrue(await { rows(main).isEmpty() })
        // With no rows, the empty view must be shown.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.list_empty).visibility)
    }

    companion object {
        const val SHOP = "00:1D:94:0A:00:03"
    }
}
