/*
 * Checks that a third wrong password in a row sends the user from the login screen to
 * LoginCaptchaActivity. The captcha is answered with the text the server keeps for that user.
 * After the result dialog is confirmed, the next login screen accepts the right password.
 */
package com.garlenex.fourSecure.login

import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class LoginCaptchaJobTest : AppTest() {
    @Test
    fun tooManyWrongPasswordsLockTheLoginUntilTheCaptchaIsAnswered() {
        val login = Flows.launch()
        val password = login.findViewById<EditText>(R.id.password_text_field)
        // The first two wrong tries stay on the login screen.
        repeat(2) {
            Flows.typeLogin(login, "demo", "wrong")
            // Each refused try clears the password field, which shows the reply arrived before the
            // next try.
            assertTrue(Screen.waitUntil { password.text.isEmpty() })
        }
        Flows.typeLogin(login, "demo", "wrong")
        // The third wrong try opens the captcha screen instead.
        val captcha = Flows.next(login)
        assertTrue(captcha is LoginCaptchaActivity)

        val image = captcha.findViewById<ImageView>(R.id.captcha_image)
        // The image is drawn only after it has loaded, so the wait comes before the answer is
        // typed.
        assertTrue(Screen.waitUntil { image.drawable != null })
        // The expected answer is read from the server's record of the user.
        captcha.findViewById<EditText>(R.id.captcha_input).setText(server.user("demo").getString("captcha_text"))
        captcha.findViewById<Button>(R.id.submit_button).performClick()
        assertTrue(Screen.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<Button>(R.id.ok_button)?.isShown == true })
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.ok_button).performClick()

        val again = Flows.next(captcha)
        assertTrue(again is LoginActivity)
        Flows.typeLogin(again, "demo", "demo1234")
        assertTrue(Flows.next(again) is PanelSelectionActivity)
    }
}
