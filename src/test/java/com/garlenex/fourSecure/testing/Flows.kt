package com.garlenex.fourSecure.testing

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.garlenex.fourSecure.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** The ways a person goes through the phone app from its launcher, for job tests. */
object Flows {
    fun launch(): Activity {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return start(intent)
    }

    private val controllers = ArrayList<ActivityController<out Activity>>()

    /** Starts the screen and lets its first frame be drawn, as the system does before any answer comes back. */
    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity {
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
        controllers.add(controller)
        return controller.setup().get().also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
    }

    /** Ends the screens started, so their polling (with this test's token) can't end the next test's session. */
    fun endScreens() {
        for (controller in controllers.reversed()) {
            try {
                controller.pause().stop().destroy()
            } catch (e: Exception) {
                // already finished
            }
        }
        controllers.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** [screen] goes to the background and comes back, as when a screen it started ends. */
    fun comeBack(screen: Activity) {
        controllers.first { it.get() === screen }.pause().resume()
    }

    /** [screen] rebuilt by the system, as after a rotation: the new screen, its fragments restored from saved state. */
    fun recreate(screen: Activity): Activity = controllers.first { it.get() === screen }.recreate().get()

    /** Types the credentials on the login screen and taps Log in. */
    fun typeLogin(login: Activity, account: String, password: String) {
        login.findViewById<EditText>(R.id.username_text_field).setText(account)
        login.findViewById<EditText>(R.id.password_text_field).setText(password)
        login.findViewById<Button>(R.id.submit_button).performClick()
    }

    /** The next app screen [from] has started, if any (the system's permission prompts are passed over). */
    fun startedScreen(from: Activity): Intent? {
        while (true) {
            val intent = shadowOf(from).nextStartedActivity ?: return null
            if (intent.component?.packageName == from.packageName) return intent
        }
    }

    /** The next screen [from] starts, once the stand-in has answered, started as the system would. */
    fun next(from: Activity, timeoutMs: Long = 10_000): Activity {
        var intent: Intent? = null
        check(Screen.waitUntil(timeoutMs) { intent = startedScreen(from); intent != null }) {
            "no screen started; screen shows ${Screen.texts(from)}"
        }
        return start(intent!!)
    }

    /** Once [screen] has finished, hands the result it set to [from], which started it for a result, as the system does. */
    fun returnResult(screen: Activity, from: Activity) {
        check(Screen.waitUntil { screen.isFinishing }) { "${screen.javaClass.simpleName} has not finished; it shows ${Screen.texts(screen)}" }
        shadowOf(from).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /** From the launcher to the screen that follows a login (panel selection or the main screen). */
    fun login(account: String, password: String): Activity {
        val login = launch()
        typeLogin(login, account, password)
        return next(login)
    }
}
