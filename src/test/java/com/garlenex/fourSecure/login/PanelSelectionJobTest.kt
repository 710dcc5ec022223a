/*
 * Exercises the panel list that a user with two panels reaches after login. It covers opening a
 * panel, how switching panels changes the user's level, and each row's favorite, rename and delete
 * options. logIn runs before each test and waits until both the Home and Cottage rows are drawn,
 * so every test starts from the full list. openOptions taps a row's options block and returns the
 * newest dialog; choose then clicks the item whose text matches. Results are checked both in the
 * server's records and in the rows on screen.
 */
package com.garlenex.fourSecure.login

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.LevelType
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class PanelSelectionJobTest : AppTest() {
    /**
     * Set by logIn before each test.
     */
    private lateinit var selection: PanelSelectionActivity
    /**
     * Home's address as the server's panel and user records hold it, in upper case.
     */
    private val home = "00:1D:94:0A:00:01"

    @Before
    fun logIn() {
        selection = Flows.login("demo", "demo1234") as PanelSelectionActivity
        assertTrue(Screen.waitUntil { Screen.row(selection, "Home") != null && Screen.row(selection, "Cottage") != null })
    }

    private fun openOptions(panel: String): AlertDialog {
        Screen.row(selection, panel)!!.findViewById<View>(R.id.panel_options_block).performClick()
        // The condition is never true, so this is just a 500 ms pause for the options dialog to
        // appear. The result is ignored.
        Screen.waitUntil(500) { false }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun choose(dialog: AlertDialog, option: String) {
        // Item texts in adapter order, so an option's index is its list position. An option that
        // is not in the list gives -1.
        val items = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        dialog.listView.performItemClick(null, items.indexOf(option), 0)
    }

    @Test
    fun choosingAPanelOpensTheMainScreen() {
        Screen.row(selection, "Home")!!.findViewById<View>(R.id.panel_icon_image_view).performClick()
        assertTrue(Flows.next(selection) is MainActivity)
        // Opening a panel posts the chosen panel, then loads its provisioning.
        assertTrue(server.requests().containsAll(listOf("POST panels/panel", "GET panel/provision/v2")))
    }

    @Test
    fun switchingToAPanelWhereTheUserIsManagerMakesThemManager() {
        // The server then sends level 9 for Home and level 0 for the other panel.
        server.panel(home).put("level", "9")
        server.panel("00:1D:94:0A:00:02").put("level", "0")
        Screen.row(selection, "Home")!!.findViewById<View>(R.id.panel_icon_image_view).performClick()
        val main = Flows.next(selection)
        // Per this check, level 9 on Home leaves the user at Normal.
        assertTrue(Screen.waitUntil { GlobalInfo.sSecomUserLevel == LevelType.Normal })

        main.findViewById<View>(R.id.switch_panel_image_view).performClick()
        val again = Flows.next(main)
        assertTrue(Screen.waitUntil { Screen.row(again, "Cottage") != null })
        Screen.row(again, "Cottage")!!.findViewById<View>(R.id.panel_icon_image_view).performClick()
        assertTrue(Flows.next(again) is MainActivity)
        // After switching to Cottage, whose level was set to 0, the user is Manager.
        assertEquals(LevelType.Manager, GlobalInfo.sSecomUserLevel)
    }

    @Test
    fun favoriteIsSetAtTheServerAndMarkedOnTheRow() {
        choose(openOptions("Home"), selection.getString(R.string.v2_samp_set_favorite))
        // The server stores the favorite as the panel's address.
        assertTrue(Screen.waitUntil { server.user("demo").optString("favorite") == home })
        assertTrue(Screen.waitUntil {
            Screen.row(selection, "Home")?.findViewById<View>(R.id.panel_favorite_icon_image_view)?.visibility == View.VISIBLE
        })
    }

    @Test
    fun renameChangesTheNameAtTheServerAndInTheList() {
        choose(openOptions("Home"), selection.getString(R.string.v2_rename))
        Screen.waitUntil(500) { false }
        // Picks the last shown dialog that has a name field, which is the rename dialog rather
        // than the options list.
        val dialog: Dialog = ShadowDialog.getShownDialogs().last { it.findViewById<EditText>(R.id.panel_name_edit_text) != null }
        dialog.findViewById<EditText>(R.id.panel_name_edit_text).setText("Villa")
        dialog.findViewById<Button>(R.id.submit_button).performClick()
        assertTrue(Screen.waitUntil { Screen.row(selection, "Villa") != null })
        // The new name is checked at the server as well as on screen.
        assertEquals("Villa", server.panel(home).getString("name"))
    }

    /**
     * Deletes through the options list, confirms with OK and waits until the row is gone.
     */
    private fun delete(panel: String) {
        choose(openOptions(panel), selection.getString(R.string.v2_delete))
        Screen.waitUntil(500) { false }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.ok_button).performClick()
        assertTrue(Screen.waitUntil { Screen.row(selection, panel) == null })
    }

    @Test
    fun deleteUnlinksThePanelAtTheServerAndDropsItsRow() {
        // Home without a subscription, so that the list lets it go too once the refreshed list
        // after the first delete holds that.
        server.panel(home).put("is_subscribed", "0")
        // Cottage is deleted first, with the list still holding both panels.
        delete("Cottage")
        // Only Home remains in the user's panel list at the server.
        assertEquals(listOf(home), (0 until server.user("demo").getJSONArray("panels").length())
            .map { server.user("demo").getJSONArray("panels").getString(it) })
        // The last panel goes too: the empty list the server then sends leaves no row.
        delete("Home")
        // Deleting Home leaves the user's panel list empty at the server.
        assertEquals(0, server.user("demo").getJSONArray("panels").length())
    }
}
