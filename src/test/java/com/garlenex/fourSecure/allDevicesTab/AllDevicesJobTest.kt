package com.garlenex.fourSecure.allDevicesTab

import android.app.Activity
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.homeTab.TabsTest
import com.garlenex.fourSecure.mainfragment.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AllDevicesJobTest : TabsTest() {
    private fun names(main: Activity) = rowTexts(main.findViewById(R.id.recycler_view), R.id.name_text_view)

    /** Taps the home tab's button of area [number] once the panel's area names are in. */
    private fun pickArea(main: Activity, number: Int, name: String) {
        selectTab(main, MainFragment.TAB_SECURITY)
        val area = main.findViewById<TextView>(if (number == 1) R.id.area1_text_view else R.id.area2_text_view)
        assertTrue(await { area.text == name })
        area.performClick()
    }

    @Test
    fun theTabListsTheAreaPickedOnTheHomeTabWithItsFaultAndOpenFilters() {
        useShopSeed()
        val main = loginToHome("guard", "guard1234")

        pickArea(main, 2, "Office")
        selectTab(main, MainFragment.TAB_ALL_DEVICE)
        assertTrue(await { names(main) == listOf("Office motion") })
        assertTrue(await { main.findViewById<TextView>(R.id.all_text_view).text == "All : 1" })

        pickArea(main, 1, "Shop floor")
        selectTab(main, MainFragment.TAB_ALL_DEVICE)
        assertTrue(await { names(main) == listOf("Shop door", "Till motion") })
        main.findViewById<TextView>(R.id.fault_text_view).performClick()
        assertTrue(await { names(main) == listOf("Till motion") })
        assertEquals("Fault : 1", main.findViewById<TextView>(R.id.fault_text_view).text)
        main.findViewById<TextView>(R.id.dc_text_view).performClick()
        assertTrue(await { names(main) == listOf("Shop door") })
    }
}
