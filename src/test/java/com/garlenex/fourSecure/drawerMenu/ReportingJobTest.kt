/*
 * Turns on the plan's reporting flag and opens the reporting row. It saves a SCAIP account twice
 * through its form and then switches the reporting type. Server state is read after each form
 * finishes, and the type choice is read back from shared preferences.
 */
package com.garlenex.fourSecure.drawerMenu

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.drawerMenu.reporting.ReportingType
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReportingJobTest : AppTest() {
    @Test
    fun reportingRowSavesScaipAccountAndType() {
        // The flag goes into the server data before mainScreen logs in, so the plan read at login
        // carries it.
        Drawer.offer(server, "00:1D:94:0A:00:02", "reporting")
        val reporting = Drawer.open(Drawer.mainScreen(), R.id.reporting)
        // VoIP is the type ticked while none has been picked.
        assertTrue(reporting.findViewById<RadioButton>(R.id.voip_radio_button).isChecked)

        reporting.findViewById<View>(R.id.scaip_title_block).performClick()
        val scaip = Drawer.next(reporting)
        // The form fetches the existing account first, and typing waits for that GET so the values
        // go in after the load.
        assertTrue(Screen.waitUntil { server.requests().contains("GET register/scaip_account") })
        scaip.findViewById<EditText>(R.id.account_no_editText).setText("7001")
        scaip.findViewById<EditText>(R.id.phone_number_editText).setText("5550199")
        // Host and port are typed together in one field.
        scaip.findViewById<EditText>(R.id.server_editText).setText("alarms.example.com:5060")
        scaip.findViewById<View>(R.id.btn_save).performClick()
        assertTrue(Screen.waitUntil { scaip.isFinishing })
        val saved = server.user("solo").getJSONObject("drawer").getJSONObject("scaip")
        // Saving splits "host:port" at the colon into server_ip and server_port, and stores the
        // account with activate "1".
        assertEquals("7001 5550199 alarms.example.com 5060 1", listOf("scaip_no", "default_phone_number", "server_ip", "server_port", "activate").joinToString(" ") { saved.getString(it) })
        // Opened again, a port typed into the port field is the one saved.
        reporting.findViewById<View>(R.id.scaip_title_block).performClick()
        val again = Drawer.next(reporting)
        // On reopening, the port split off at the first save shows in its own field.
        assertTrue(Screen.waitUntil { again.findViewById<EditText>(R.id.port_editText).text.toString() == "5060" })
        again.findViewById<EditText>(R.id.port_editText).setText("5061")
        again.findViewById<View>(R.id.btn_save).performClick()
        assertTrue(Screen.waitUntil { again.isFinishing })
        assertEquals("5061", server.user("solo").getJSONObject("drawer").getJSONObject("scaip").getString("server_port"))

        reporting.findViewById<RadioButton>(R.id.scaip_radio_button).performClick()
        // Ticking the SCAIP radio is stored in shared preferences at once. getReportingType is
        // given VoIP's name as the fallback for when nothing is stored.
        assertEquals(ReportingType.SCAIP, SharedPreferencesHelper(reporting).getReportingType(ReportingType.VoIP.name))
        assertTrue(!reporting.findViewById<RadioButton>(R.id.voip_radio_button).isChecked)
    }
}
