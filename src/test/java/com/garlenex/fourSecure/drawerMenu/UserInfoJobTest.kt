package com.garlenex.fourSecure.drawerMenu

import android.app.Dialog
import android.widget.Button
import android.widget.EditText
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class UserInfoJobTest : AppTest() {
    @Test
    fun userInfoRowShowsAccountAndSavesNewEmail() {
        val info = Drawer.open(Drawer.mainScreen(), R.id.user_info)
        assertTrue(Screen.waitUntil { Screen.texts(info).containsAll(listOf("solo", "sam.solo@example.com", "+15550101")) })

        info.findViewById<android.view.View>(R.id.email_block).performClick()
        assertTrue(Screen.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.email_editText).setText("sam@new.example.com")
        dialog.findViewById<Button>(R.id.submit_button).performClick()

        assertTrue(Screen.waitUntil { Screen.texts(info).contains("sam@new.example.com") })
        assertEquals("sam@new.example.com", server.user("solo").getString("mail_address"))
    }
}
