/*
 * Exercises the PIN code list reached from the drawer's code row: adding into a free slot, editing
 * with a length check, adding in another area of a multi-area panel, and removing a ticked code.
 * Each form is opened from the list with Drawer.next. back() waits for the form to finish and then
 * hands its result to the list, which reloads. Assertions read the panel's pin_codes array on the
 * server, where each entry is one numbered slot.
 */
package com.garlenex.fourSecure.drawerMenu

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.PanelCenter
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PinCodeJobTest : AppTest() {
    /**
     * The one-panel account's panel, whose pin_codes array every slot check reads.
     */
    private val cottage = "00:1D:94:0A:00:02"

    /**
     * Slot numbers start at 1 and array indexes at 0, so slot(3) reads element 2.
     */
    private fun slot(no: Int) = server.panel(cottage).getJSONArray("pin_codes").getJSONObject(no - 1)

    /** The PIN code list from the drawer's code row: the used slots of area 1, the free one left out. */
    private fun openList(): Activity {
        val list = Drawer.open(Drawer.mainScreen(), R.id.code)
        assertTrue(Screen.waitUntil { Screen.texts(list).containsAll(listOf("Master", "Sam", "Cleaner")) })
        return list
    }

    /** Back from a form: the list gets the form's result and reloads from the panel. */
    private fun back(list: Activity, form: Activity) {
        assertTrue(Screen.waitUntil { form.isFinishing })
        // Waiting for isFinishing first lets the form's save run before the list is told to
        // reload. The result then reaches the list through its shadow, with the form's intent as
        // data.
        shadowOf(list).receiveResult(form.intent, Activity.RESULT_OK, null)
    }

    @Test
    fun addsCodeInFreeSlot() {
        val list = openList()
        // The add action is a menu item, so it is clicked through the activity's shadow rather
        // than a view.
        shadowOf(list).clickMenuItem(R.id.add_button)
        val add = Drawer.next(list)
        add.findViewById<EditText>(R.id.name_edit_text).setText("Guest")
        add.findViewById<EditText>(R.id.pin_code_edit_text).setText("8642")
        add.findViewById<View>(R.id.save_button).performClick()
        back(list, add)

        assertTrue(Screen.waitUntil { Screen.texts(list).contains("Guest") })
        // Slot 3 is the free one that openList leaves out, so the new code must be written there.
        assertEquals("Guest", slot(3).getString("user_name"))
        assertEquals("8642", slot(3).getString("user_code"))
    }

    @Test
    fun editKeepsSlotAndRejectsShortCode() {
        val list = openList()
        Screen.row(list, "Sam")!!.performClick()
        val edit = Drawer.next(list)
        // The edit form opens filled with the tapped row's current code.
        assertEquals("2468", edit.findViewById<EditText>(R.id.pin_code_edit_text).text.toString())
        edit.findViewById<EditText>(R.id.pin_code_edit_text).setText("135")
        edit.findViewById<View>(R.id.save_button).performClick()
        // A three-digit code is refused and the form stays open, while the four-digit code below
        // is accepted.
        assertFalse(edit.isFinishing)
        edit.findViewById<EditText>(R.id.pin_code_edit_text).setText("1350")
        edit.findViewById<View>(R.id.save_button).performClick()
        back(list, edit)

        // The slot is polled because the server write lands after the save. The name in slot 2
        // must stay as it was.
        assertTrue(Screen.waitUntil { slot(2).getString("user_code") == "1350" })
        assertEquals("Sam", slot(2).getString("user_name"))
    }

    /** Home has three areas, picked with the spinner: a code added in area 2 shows after the reload, area 1's stay out. */
    @Test
    fun addsCodeInAnotherAreaOfMultiAreaPanel() {
        val selection = Flows.login("demo", "demo1234")
        assertTrue(Screen.waitUntil { Screen.row(selection, "Home") != null })
        Screen.row(selection, "Home")!!.findViewById<View>(R.id.panel_icon_image_view).performClick()
        val main = Flows.next(selection, 30_000)
        assertTrue(Screen.waitUntil { Drawer.isMade(main) })
        // the panel's modes (and so its three areas) have arrived, as a user sees on the home tab first
        assertTrue(Screen.waitUntil { PanelCenter.instace.panel.mNumberOfAreas == 3 })
        val list = Drawer.open(main, R.id.code)
        assertTrue(Screen.waitUntil { Screen.texts(list).contains("Master") })
        // Position 1 picks area 2, and Master vanishing from the list shows the switch has
        // happened before adding.
        list.findViewById<Spinner>(R.id.area_spinner).setSelection(1)
        assertTrue(Screen.waitUntil { !Screen.texts(list).contains("Master") })

        shadowOf(list).clickMenuItem(R.id.add_button)
        val add = Drawer.next(list)
        add.findViewById<EditText>(R.id.name_edit_text).setText("Guest")
        add.findViewById<EditText>(R.id.pin_code_edit_text).setText("8642")
        add.findViewById<View>(R.id.save_button).performClick()
        back(list, add)

        assertTrue(Screen.waitUntil { Screen.texts(list).contains("Guest") })
        assertFalse(Screen.texts(list).contains("Master"))
        // Index 4 is the fifth pin_codes entry, and the new code must be numbered 1 within area 2.
        val added = server.panel("00:1D:94:0A:00:01").getJSONArray("pin_codes").getJSONObject(4)
        assertEquals("2 1 Guest", "${added.getString("area")} ${added.getString("no")} ${added.getString("user_name")}")
    }

    @Test
    fun removesTickedCode() {
        val list = openList()
        shadowOf(list).clickMenuItem(R.id.remove_button)
        val remove = Drawer.next(list)
        (Screen.find(remove.window.decorView, "Cleaner") as CheckBox).isChecked = true
        remove.findViewById<View>(R.id.delete_button).performClick()
        back(list, remove)

        assertTrue(Screen.waitUntil { !Screen.texts(list).contains("Cleaner") })
        // Removal clears slot 4's name to an empty string instead of dropping the entry, and slot
        // 2 keeps its user.
        assertEquals("", slot(4).getString("user_name"))
        assertEquals("Sam", slot(2).getString("user_name"))
    }
}
