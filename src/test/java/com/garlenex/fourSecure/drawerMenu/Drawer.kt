package com.garlenex.fourSecure.drawerMenu

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import java.io.File
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.stub.PortalServerStub
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** A person's way to the drawer's settings screens: log in from the launcher, tap a drawer row. */
object Drawer {
    /** The next screen [from] starts, once the stand-in has answered, started as the system would. */
    fun next(from: Activity, timeoutMs: Long = 10_000): Activity = Flows.next(from, timeoutMs)

    /** Logs in as solo/solo1234 (one panel) from the launcher, with remember-me if [remember]; returns the main screen. */
    fun mainScreen(account: String = "solo", password: String = "solo1234", remember: Boolean = false): Activity {
        val login = Flows.launch()
        login.findViewById<CheckBox>(R.id.remember_me_checkBox).isChecked = remember
        Flows.typeLogin(login, account, password)
        val main = next(login, 30_000)
        check(Screen.waitUntil { isMade(main) }) { "no drawer; screen shows ${Screen.texts(main)}" }
        return main
    }

    /** Whether the main screen's drawer is made: its rows stand in the layout from the start and are wired once the voucher level is read. */
    fun isMade(main: Activity): Boolean = main.findViewById<View>(R.id.logout)?.hasOnClickListeners() == true

    /** Gives the panel [mac] the seed's default plan with the feature [flag] on. */
    fun offer(server: PortalServerStub, mac: String, flag: String) {
        val provision = JSONObject(File(PortalServerStub.DEFAULT_SEED).readText()).getJSONObject("provision")
        provision.getJSONObject("feature_plan").put(flag, "1")
        server.panel(mac).put("provision", provision)
    }

    /** Taps the drawer row [rowId] of the main screen and returns the screen it opens. */
    fun open(main: Activity, rowId: Int): Activity {
        val row = main.findViewById<View>(rowId)
        check(row.visibility == View.VISIBLE) { "drawer row hidden" }
        while (shadowOf(main).nextStartedActivity != null) Unit
        row.performClick()
        return next(main)
    }
}
