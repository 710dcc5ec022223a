/*
 * Drives the all-devices tab after a login, with TabsTest's helpers and its test server. One test
 * picks an area on the home tab and checks that the tab lists only that area's devices and that
 * its Fault and DC filters narrow the rows. The other test learns a contact through the add menu,
 * names it, then excludes it, and checks the server's device list after each step.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorNTactFlavor
import com.garlenex.fourSecure.homeTab.TabsTest
import com.garlenex.fourSecure.mainfragment.MainFragment
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AllDevicesJobTest : TabsTest() {
    /**
     * Device names of the list rows in screen order; callers wrap it in await because the rows
     * fill only after the server answers.
     */
    private fun names(main: Activity) = rowTexts(main.findViewById(R.id.recycler_view), R.id.name_text_view)

    /** Taps the home tab's button of area [number] once the panel's area names are in. */
    private fun pickArea(main: Activity, number: Int, name: String) {
        // The area buttons sit on the security tab, so that tab is selected first; number 1 picks
        // the first area view and any other number the second.
        selectTab(main, MainFragment.TAB_SECURITY)
        val area = main.findViewById<TextView>(if (number == 1) R.id.area1_text_view else R.id.area2_text_view)
        // Waits for the panel's area name so the tap lands on the named area, not on a still-empty
        // label.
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
        // The All counter follows the picked area: Office holds one device.
        assertTrue(await { main.findViewById<TextView>(R.id.all_text_view).text == "All : 1" })

        pickArea(main, 1, "Shop floor")
        selectTab(main, MainFragment.TAB_ALL_DEVICE)
        assertTrue(await { names(main) == listOf("Shop door", "Till motion") })
        main.findViewById<TextView>(R.id.fault_text_view).performClick()
        assertTrue(await { names(main) == listOf("Till motion") })
        assertEquals("Fault : 1", main.findViewById<TextView>(R.id.fault_text_view).text)
        main.findViewById<TextView>(R.id.dc_text_view).performClick()
        // Till motion, the only fault row, is gone and Shop door stays, so the DC filter replaces
        // the Fault filter rather than narrowing its result.
        assertTrue(await { names(main) == listOf("Shop door") })
    }

    /**
     * Device ids the server holds for this panel, in array order, so the learn and exclude steps
     * can be checked on the server side.
     */
    private fun workshopDevices() = server.panel("00:1D:94:0A:00:04").getJSONArray("devices").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("device_id") } }

    @Test
    fun theMasterUserLearnsADeviceNamesItAndExcludesIt() {
        useFlavor(FlavorNTactFlavor())
        val main = loginToHome("work", "work1234")
        selectTab(main, MainFragment.TAB_ALL_DEVICE)
        assertTrue(await { names(main) == listOf("Workshop door", "Bench motion") })
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        assertTrue(toolbar.menu.findItem(R.id.add_button).isVisible && toolbar.menu.findItem(R.id.remove_button).isVisible)

        // Learning: the panel finds the contact whose pairing button is pressed.
        shadowOf(main).clickMenuItem(R.id.add_button)
        val learning = next(main)
        assertTrue(await { Screen.texts(learning).contains("De type door contact") })
        learning.findViewById<View>(R.id.device_radio_button).performClick()
        learning.findViewById<Button>(R.id.confirm_button).performClick()
        assertTrue(await { dialogTexts(latestDialog()).contains("Wifi wizard learning success\nName device") })
        // The server's panel already holds the learned ZW33 when the success dialog shows, before
        // the device has a name.
        assertEquals(listOf("ZW31", "ZW32", "ZW33"), workshopDevices())
        latestDialog()!!.findViewById<View>(R.id.ok_button).performClick()
        val edit = next(learning)
        val name = edit.findViewById<EditText>(R.id.device_name_edit_text)
        // The naming screen proposes Zone 3 until the user types another name.
        assertEquals("Zone 3", name.text.toString())
        name.setText("Garage door")
        edit.findViewById<Button>(R.id.confirm_button).performClick()
        assertTrue(await { dialogTexts(latestDialog()).contains("Add device complete") })

        // Exclusion: the learned contact, its button still pressed, leaves the panel.
        selectTab(main, MainFragment.TAB_SECURITY)
        // Leaving the tab and coming back reloads the list, which now ends with the renamed
        // device.
        selectTab(main, MainFragment.TAB_ALL_DEVICE)
        assertTrue(await { names(main) == listOf("Workshop door", "Bench motion", "Garage door") })
        shadowOf(main).clickMenuItem(R.id.remove_button)
        val exclusion = next(main)
        val done = exclusion.findViewById<Button>(R.id.confirm_button)
        // The confirm button turns to Ok once exclusion has finished, and only then is the server
        // list checked for ZW33's removal.
        assertTrue(await { done.text == "Ok" })
        assertEquals(listOf("ZW31", "ZW32"), workshopDevices())
        done.performClick()
        assertTrue(exclusion.isFinishing)
    }
}
