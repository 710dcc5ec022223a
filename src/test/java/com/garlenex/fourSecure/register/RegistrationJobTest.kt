/*
 * Covers registration and password recovery from the login screen. openForm picks New user, then
 * panel, and waits for the form with its MAC fields. fill types the account and panel details,
 * with only the last MAC byte varying, and submits. The tests cover a known panel, an unknown one
 * and an empty byte, plus the reset mail. linkPage logs demo in, opens the add row under the two
 * existing panels and fills in the link form; link submits it and checks the server now lists the
 * third panel. A failed link with a changed password can be retried after the password is
 * restored.
 */
package com.garlenex.fourSecure.register

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.login.LoginForgetPasswordActivity
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class RegistrationJobTest : AppTest() {
    /**
     * The wizard shows one step at a time, so the newest fragment is the current page, or null
     * before any step is added.
     */
    private fun fragment(activity: Activity) = (activity as FragmentActivity).supportFragmentManager.fragments.lastOrNull()

    /** Login screen, New user, panel, Next: the registration form. */
    private fun openForm(): Activity {
        val login = Flows.launch()
        login.findViewById<View>(R.id.new_user_button).performClick()
        val wizard = Flows.next(login)
        assertTrue(wizard is RegisterUserActivity)
        // The safe call skips the panel choice if the layout has no such button.
        wizard.findViewById<View>(R.id.radio_panel)?.performClick()
        wizard.findViewById<Button>(R.id.next_button).performClick()
        // Waits for both the second step and its MAC fields, since the fragment can be added
        // before its view is ready.
        assertTrue(Screen.waitUntil { fragment(wizard) is RegisterUserFragment2 && wizard.findViewById<View>(R.id.mac_address_4) != null })
        return wizard
    }

    /**
     * Fills every field and submits. mac6 is the only input that changes, so one byte decides
     * which case each test reaches.
     */
    private fun fill(form: Activity, mac6: String) {
        fun type(id: Int, text: String) = form.findViewById<EditText>(id).setText(text)
        type(R.id.username_text_field, "newbie")
        type(R.id.password_text_field, "Newbie1234")
        type(R.id.confirm_password_text_field, "Newbie1234")
        type(R.id.email_text_field, "newbie@example.com")
        type(R.id.phone_text_field, "5550199")
        type(R.id.device_name_text_field, "My cottage")
        type(R.id.mac_address_4, "0a")
        type(R.id.mac_address_5, "00")
        type(R.id.mac_address_6, mac6)
        form.findViewById<CheckBox>(R.id.agree_terms_checkBox).isChecked = true
        form.findViewById<Button>(R.id.submit_button).performClick()
    }

    @Test
    fun newUserRegistersWithAPanelAndThenLogsIn() {
        val form = openForm()
        // With 02, the server links 00:1D:94:0A:00:02 as the new user's first panel.
        fill(form, "02")
        assertTrue(Screen.waitUntil { fragment(form) is RegisterUserFragmentFinished })
        assertEquals("00:1D:94:0A:00:02", server.user("newbie").getJSONArray("panels").getString(0))
        // Next on the finished page closes the wizard.
        form.findViewById<Button>(R.id.next_button).performClick()
        assertTrue(form.isFinishing)
        assertTrue(Flows.login("newbie", "Newbie1234") is MainActivity)
    }

    @Test
    fun unknownPanelKeepsTheFormAndCreatesNoUser() {
        val form = openForm()
        // 7f is sent to the server, which refuses it.
        fill(form, "7f")
        assertTrue(Screen.waitUntil { server.requests().contains("POST register/panel") })
        // A pause so that any step change after the reply would show up before the check.
        Screen.waitUntil(500) { false }
        assertTrue(fragment(form) is RegisterUserFragment2)
        // The refused panel also means no user was created.
        assertEquals(null, server.user("newbie"))
    }

    @Test
    fun emptyMacIsRefusedBeforeAnythingIsSent() {
        val form = openForm()
        // An empty last byte is caught in the app: no request goes out, and a toast is shown.
        fill(form, "")
        Screen.waitUntil(300) { false }
        assertFalse(server.requests().contains("POST register/panel"))
        assertTrue(ShadowToast.getTextOfLatestToast() != null)
    }

    @Test
    fun forgotPasswordSendsTheResetMail() {
        val login = Flows.launch()
        login.findViewById<View>(R.id.forget_password_text_view).performClick()
        val forgot = Flows.next(login)
        assertTrue(forgot is LoginForgetPasswordActivity)
        forgot.findViewById<EditText>(R.id.username_text_field).setText("demo")
        forgot.findViewById<Button>(R.id.submit_button).performClick()
        val sent = forgot.getString(R.string.v2_mg_email_sent)
        assertTrue(Screen.waitUntil { ShadowDialog.getShownDialogs().any { it.isShowing && Screen.find(it.window!!.decorView, sent) != null } })
        // The server counts one reset mail for demo.
        assertEquals(1, server.user("demo").optInt("reset_mails"))
    }

    /** demo logs in (with Remember me or not), taps panel selection's add row and fills in Studio (…:0A:00:03) as [name]: the link page, and the panel selection under it. */
    private fun linkPage(remember: Boolean, name: String): Pair<Activity, Activity> {
        val login = Flows.launch()
        // Whether the password is remembered is set before logging in.
        login.findViewById<CheckBox>(R.id.remember_me_checkBox).isChecked = remember
        Flows.typeLogin(login, "demo", "demo1234")
        val selection = Flows.next(login)
        val list = selection.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.panel_list)
        // Three items: Home, Cottage and the add row. Both the adapter count and the drawn
        // children are checked, so getChildAt(2) below is the add row.
        assertTrue(Screen.waitUntil { list.adapter?.itemCount == 3 && list.childCount == 3 })
        list.getChildAt(2).findViewById<View>(R.id.panel_icon_image_view).performClick()
        val wizard = Flows.next(selection)
        wizard.findViewById<Button>(R.id.next_button).performClick()
        // Waits for the link page and its MAC fields.
        assertTrue(Screen.waitUntil { fragment(wizard) is RegisterLinkPanelInfoFragment && wizard.findViewById<View>(R.id.mac_address_4) != null })
        wizard.findViewById<EditText>(R.id.mac_address_4).setText("0a")
        wizard.findViewById<EditText>(R.id.mac_address_5).setText("00")
        wizard.findViewById<EditText>(R.id.mac_address_6).setText("03")
        wizard.findViewById<EditText>(R.id.device_name_text_field).setText(name)
        return selection to wizard
    }

    /** Submits the link page; the account then holds Studio. */
    private fun link(wizard: Activity) {
        wizard.findViewById<Button>(R.id.submit_button).performClick()
        assertTrue(Screen.waitUntil { fragment(wizard) is RegisterUserFragmentFinished })
        // The new panel is third in the user's list, at index 2, after Home and Cottage.
        assertEquals("00:1D:94:0A:00:03", server.user("demo").getJSONArray("panels").getString(2))
    }

    /** The remembered password is no longer the account's (changed elsewhere since): refused, then linked once it is again, under the name typed. */
    @Test
    fun linkingAnotherPanelRefusesAWrongPasswordThenAddsItUnderItsNewName() {
        val (selection, wizard) = linkPage(remember = true, name = "Barn office")
        // The account's password changes after the link page is open, so the password the app
        // still holds no longer matches.
        server.user("demo").put("password", "changed1")
        wizard.findViewById<Button>(R.id.submit_button).performClick()
        val wrong = wizard.getString(R.string.v2_mg_pw_wrong)
        // The refusal shows the wrong password message in one of the shown dialogs.
        assertTrue(Screen.waitUntil { ShadowDialog.getShownDialogs().any { it.isShowing && Screen.find(it.window!!.decorView, wrong) != null } })
        // Each dialog is closed so the retry starts without stacked dialogs.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        // With the old password restored, the same page links the panel on the second submit.
        server.user("demo").put("password", "demo1234")
        link(wizard)
        wizard.findViewById<Button>(R.id.next_button).performClick()
        // Back on the panel list, the new panel's row shows the name typed on the link page.
        Flows.comeBack(selection)
        assertTrue(Screen.waitUntil { Screen.row(selection, "Barn office") != null })
    }

    @Test
    fun linkingAfterALoginWithoutRememberMe() = link(linkPage(remember = false, name = "Studio").second)
}
