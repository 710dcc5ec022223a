package com.garlenex.fourSecure.ui

import android.os.SystemClock
import android.widget.Button
import android.widget.EditText
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.WearApplication
import com.garlenex.fourSecure.WearStart
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(application = WearApplication::class)
class WearJobTest : AppTest() {
    private fun logIn(password: String): android.app.Activity {
        val login = WearStart.launchWatch()
        Screen.waitUntil(1500) { SystemClock.elapsedRealtime() > 1200 }
        login.findViewById<EditText>(R.id.editText_username).setText("demo")
        login.findViewById<EditText>(R.id.editText_password).setText(password)
        login.findViewById<Button>(R.id.button_login).performClick()
        return login
    }

    @Test
    fun watchLogsInToItsModePage() {
        val main = Flows.next(logIn("demo1234"))
        assertTrue(main is MainActivity)
        assertTrue(Screen.waitUntil { Screen.texts(main).contains("Area 1") })
    }

    @Test
    fun wrongPasswordKeepsTheWatchOnLogin() {
        val login = logIn("nope")
        Screen.waitUntil(3000) { false }
        assertTrue(Flows.startedScreen(login) == null)
    }
}
