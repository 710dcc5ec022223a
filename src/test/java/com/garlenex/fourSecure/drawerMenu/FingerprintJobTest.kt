/*
 * Turns on the plan's biometric flag for the panel and opens the fingerprint row after a
 * remember-me login. It then confirms the enable dialog. After that the toggle must be ticked, and
 * shared preferences must hold the login type and the bound account.
 */
package com.garlenex.fourSecure.drawerMenu

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.decryptedWithAES128
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** The biometric setting, offered by the plan ("bios"); Robolectric's biometric manager reports a usable, enrolled sensor. */
class FingerprintJobTest : AppTest() {
    @Test
    fun fingerprintRowBindsBiometricLoginAfterConfirm() {
        // The flag goes into the server data before mainScreen logs in, so the plan read during
        // login already carries it.
        Drawer.offer(server, "00:1D:94:0A:00:02", "bios")
        val screen = Drawer.open(Drawer.mainScreen(remember = true), R.id.fingerprint)
        val toggle = screen.findViewById<SwitchCompat>(R.id.userinfo_login_toggle)
        assertFalse(toggle.isChecked)

        screen.findViewById<View>(R.id.userinfo_login_button).performClick()
        assertTrue(Screen.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        // The dialog's views are searched from its window's decor view, where its text and OK
        // button live.
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        assertNotNull(Screen.find(dialog, screen.getString(R.string.v2_mg_bio_enable_remember_me_automatically)))
        dialog.findViewById<View>(R.id.ok_button).performClick()

        // The toggle is read straight after the tap with no wait, so OK must tick it on the spot.
        assertTrue(toggle.isChecked)
        val prefs = SharedPreferencesHelper(screen)
        assertEquals(1, prefs.getLoginType(0))
        // The bound user is stored encrypted, and decrypting it must give back the login account.
        assertEquals("solo", prefs.getFingerprintBindingUser("").decryptedWithAES128())
    }
}
