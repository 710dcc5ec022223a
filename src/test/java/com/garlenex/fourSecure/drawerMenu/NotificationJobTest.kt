/*
 * Covers the drawer's notification screens. One test changes the push level through a list dialog
 * and checks the device list and the server's drawer record. The other adds an extra report
 * address through the add form. Every sub-screen is reached with Drawer.next from the overview,
 * and server state is read only after the screen has shown the change.
 */
package com.garlenex.fourSecure.drawerMenu

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class NotificationJobTest : AppTest() {
    /**
     * Waits for the latest dialog and finds [item]'s index by the text of the adapter's items. It
     * then clicks that row and confirms with the positive button. first() throws when no item
     * matches, which fails the test.
     */
    private fun pick(item: String) {
        assertTrue(Screen.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
        list.performItemClick(null, index, index.toLong())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun pushSettingChangesLevelAndListsDevices() {
        val overview = Drawer.open(Drawer.mainScreen(), R.id.notification_setting)
        // The failure message carries the server's request log and the screen's texts, so a
        // stalled load shows where it stopped.
        assertTrue(server.requests().toString() + Screen.texts(overview), Screen.waitUntil { Screen.texts(overview).contains("All") })

        overview.findViewById<View>(R.id.push_setting_button).performClick()
        val push = Drawer.next(overview)
        // The push screen shows the current level and one line per registered phone.
        assertTrue(Screen.waitUntil { Screen.texts(push).containsAll(listOf("All", "Pixel 7 / Kitchen tablet", "iPhone 14 / Travel phone")) })

        push.findViewById<View>(R.id.push_status_block).performClick()
        pick("None")
        assertTrue(Screen.waitUntil { Screen.texts(push).contains("None") })
        // Picking None must reach the server as send_pn_report "0" in the user's drawer record.
        assertEquals("0", server.user("solo").getJSONObject("drawer").getString("send_pn_report"))
    }

    @Test
    fun emailReportAddsExtraAddress() {
        val overview = Drawer.open(Drawer.mainScreen(), R.id.notification_setting)
        overview.findViewById<View>(R.id.email_report_button).performClick()
        val report = Drawer.next(overview)
        assertTrue(Screen.waitUntil { Screen.texts(report).containsAll(listOf("sam.solo@example.com", "neighbour@example.com")) })

        report.findViewById<View>(R.id.add_group).performClick()
        val add = Drawer.next(report)
        add.findViewById<android.widget.EditText>(R.id.name_editText).setText("Office")
        add.findViewById<android.widget.EditText>(R.id.extral_email_editText).setText("office@example.com")
        add.findViewById<View>(R.id.btn_save).performClick()
        // The form must finish before the server record is read.
        assertTrue(Screen.waitUntil { add.isFinishing })

        val mails = server.user("solo").getJSONObject("drawer").getJSONArray("extra_mails")
        // The seed already holds one extra address, so two remain after the add and the new one
        // sits at index 1.
        assertEquals(2, mails.length())
        assertEquals("office@example.com", mails.getJSONObject(1).getString("mail_address"))
    }
}
