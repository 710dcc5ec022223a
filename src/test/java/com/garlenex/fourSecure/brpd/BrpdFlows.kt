package com.garlenex.fourSecure.brpd

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.drawerlayout.widget.DrawerLayout
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.drawerMenu.Drawer
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** The steps a user takes in this area's tests: login with remember-me, drawer rows, opened screens. */
object BrpdFlows {
    /** From the launcher: types the credentials, checks remember-me, taps Login and opens the main screen it starts. */
    fun loginToMain(account: String, password: String): MainActivity {
        val login = Flows.launch()
        Screen.waitUntil(2000) { login.findViewById<View>(R.id.submit_button) != null }
        login.findViewById<EditText>(R.id.username_text_field).setText(account)
        login.findViewById<EditText>(R.id.password_text_field).setText(password)
        login.findViewById<CheckBox>(R.id.remember_me_checkBox).isChecked = true
        login.findViewById<View>(R.id.submit_button).performClick()
        val main = next(login, MainActivity::class.java)
        assertTrue(Screen.waitUntil { Drawer.isMade(main) })
        return main
    }

    /** Taps a row of the main screen's right drawer. */
    fun tapDrawerRow(main: Activity, rowId: Int) {
        main.findViewById<DrawerLayout>(R.id.drawer_layout)?.openDrawer(android.view.Gravity.END)
        val row = main.findViewById<View>(rowId)
        assertTrue("drawer row shown", row.visibility == View.VISIBLE)
        row.performClick()
    }

    /** The activity [from] started last, built and shown as the system would. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        var intent: android.content.Intent? = null
        assertTrue("${cls.simpleName} started", Screen.waitUntil {
            var started = shadowOf(from).nextStartedActivity
            while (started != null && started.component?.className != cls.name) started = shadowOf(from).nextStartedActivity
            intent = started
            started != null
        })
        return cls.cast(Flows.start(intent!!))
    }
}
