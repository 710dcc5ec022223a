/*
 * Checks three user info rows of the drawer. The email is edited in a dialog on the info screen,
 * and the phone number in a screen with a country spinner. The time zone screen is reached through
 * a master-code keypad under a flavor swapped in by reflection. Each test checks the server's user
 * record after the change is saved.
 */
package com.garlenex.fourSecure.drawerMenu

import android.app.Dialog
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorNTactFlavor
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

class UserInfoJobTest : AppTest() {
    @Test
    fun userInfoRowShowsAccountAndSavesNewEmail() {
        val info = Drawer.open(Drawer.mainScreen(), R.id.user_info)
        // The account name, mail address and phone number all come from the server's user record.
        assertTrue(Screen.waitUntil { Screen.texts(info).containsAll(listOf("solo", "sam.solo@example.com", "+15550101")) })

        info.findViewById<android.view.View>(R.id.email_block).performClick()
        assertTrue(Screen.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        // The email editor is a dialog, not a new screen, so its views come from ShadowDialog's
        // latest dialog.
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.email_editText).setText("sam@new.example.com")
        dialog.findViewById<Button>(R.id.submit_button).performClick()

        assertTrue(Screen.waitUntil { Screen.texts(info).contains("sam@new.example.com") })
        // Both the info screen and the server's user record must hold the new address.
        assertEquals("sam@new.example.com", server.user("solo").getString("mail_address"))
    }

    /** The country list arrives (its spinner's listener is called with no row view), a country is picked and the number saved. */
    @Test
    fun phoneRowSavesNewNumberWithPickedCountry() {
        val info = Drawer.open(Drawer.mainScreen(), R.id.user_info)
        info.findViewById<android.view.View>(R.id.phone_block).performClick()
        val phone = Drawer.next(info)
        val country = phone.findViewById<Spinner>(R.id.country_code)
        // Three entries in the adapter show that the country list has been loaded.
        assertTrue(Screen.waitUntil { country.adapter.count == 3 })
        country.setSelection(1)
        phone.findViewById<EditText>(R.id.account_no_editText).setText("912345678")
        phone.findViewById<Button>(R.id.btn_save).performClick()

        assertTrue(Screen.waitUntil { phone.isFinishing })
        // The number is saved as the picked country's code, a dash, then the typed digits.
        assertEquals("886-912345678", server.user("solo").getString("mobile_phone"))
    }

    /** NTact shows the panel's time zone; with the area disarmed the master code opens the time zone screen. */
    @Test
    fun timeZoneIsSavedAfterTheMasterCode() {
        // The flavor singleton is set by reflection before login so the screens built afterwards
        // use it. The finally block puts null back so later tests do not keep this flavor.
        ReflectionHelpers.setStaticField(FlavorFactory::class.java, "m_Instance", FlavorNTactFlavor())
        try {
            // The first area is disarmed in the server data before login, so the app reads it that
            // way.
            server.panel("00:1D:94:0A:00:02").getJSONArray("areas").getJSONObject(0).put("mode", "disarm")
            val info = Drawer.open(Drawer.mainScreen(), R.id.user_info)
            assertTrue(Screen.waitUntil { Screen.texts(info).contains("(GMT-05:00) Eastern Time (US & Canada)") })
            info.findViewById<android.view.View>(R.id.time_zone_block).performClick()
            // The keypad dialog is ready once its 4 key exists.
            assertTrue(Screen.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<android.view.View>(R.id.button4) != null })
            val pad = ShadowDialog.getLatestDialog()
            // The four keys are tapped in this order to enter the master code.
            for (digit in listOf(R.id.button4, R.id.button3, R.id.button2, R.id.button1)) pad.findViewById<android.view.View>(digit).performClick()

            val zone = Drawer.next(info)
            val spinner = zone.findViewById<Spinner>(R.id.time_zone_spinner)
            // The spinner lists display names, and first() throws if the wanted one is missing.
            spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == "(GMT-10:00) Hawaii" })
            zone.findViewById<Button>(R.id.btn_save).performClick()
            assertTrue(Screen.waitUntil { zone.isFinishing })
            // The picked display name is saved as its IANA zone id.
            assertEquals("Pacific/Honolulu", server.user("solo").getJSONObject("drawer").getString("timezone"))
        } finally {
            ReflectionHelpers.setStaticField(FlavorFactory::class.java, "m_Instance", null)
        }
    }
}
