package com.garlenex.fourSecure.haTab

import android.view.View
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.haTab.group.GroupFragment
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertTrue
import org.junit.Test

/** Groups, from the page the HA hub opens. */
class HaJobsTest : AppTest() {
    private val cottage = "00:1D:94:0A:00:02"

    private fun device(sid: String) = server.panel(cottage).getJSONArray("devices").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("device_id") == sid }
    }

    @Test
    fun switchingAGroupOnSwitchesAllItsDevices() {
        val main = HaFlow.mainScreen()
        HaFlow.open(main, GroupFragment.newInstance())
        assertTrue(Screen.waitUntil { HaFlow.row(main, main.getString(R.string.v2_filter_switch)) != null })
        HaFlow.row(main, main.getString(R.string.v2_filter_switch))!!.performClick()
        val groups = HaFlow.next(main)
        assertTrue(Screen.waitUntil { HaFlow.row(groups, "Lights") != null })

        HaFlow.row(groups, "Lights")!!.findViewById<View>(R.id.switch_on).performClick()

        assertTrue(Screen.waitUntil {
            device("ZW12").getString("status_switch") == "device_status.on" &&
                device("ZW17").getString("status_switch") == "device_status.on"
        })
    }

}
