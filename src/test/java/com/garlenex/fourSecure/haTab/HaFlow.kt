package com.garlenex.fourSecure.haTab

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.mainfragment.MainFragment
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** HA job tests: screens they started are ended after each. */
abstract class HaTest : com.garlenex.fourSecure.testing.AppTest() {
    @After
    fun endScreens() = HaFlow.endScreens()
}

/** Steps the HA job tests share: log in to the main screen, open an automation page, find rows. */
object HaFlow {
    private val controllers = ArrayList<ActivityController<out Activity>>()

    /** Launcher, then solo/solo1234 (one panel): the main screen. */
    fun mainScreen(): Activity = login("solo", "solo1234")

    /** Launcher, then the login typed: the screen that follows. */
    fun login(account: String, password: String): Activity {
        val context = RuntimeEnvironment.getApplication()
        val login = start(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        Flows.typeLogin(login, account, password)
        return next(login)
    }

    /** The screen [from] starts next, started as the system would. */
    fun next(from: Activity, timeoutMs: Long = 10_000): Activity {
        var intent: Intent? = null
        check(Screen.waitUntil(timeoutMs) { intent = Flows.startedScreen(from); intent != null }) { "no screen started: ${Screen.texts(from)}" }
        return start(intent!!)
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity {
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
        controllers.add(controller)
        return controller.setup().get().also { Screen.waitUntil(20) { false } }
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

    /** Taps the main screen's automation tab (the HA hub), then the hub's [button] (device_button, room_button, ...). */
    fun hubPage(main: Activity, button: Int) {
        val fm = (main as AppCompatActivity).supportFragmentManager
        check(Screen.waitUntil { (main.findViewById<TabLayout>(R.id.tabs)?.tabCount ?: 0) > 0 }) { "no tabs: ${Screen.texts(main)}" }
        val tab = fm.fragments.filterIsInstance<MainFragment>().first().mTabList.indexOfFirst { it.fragment is HAFragment }
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(tab)!!.select()
        check(Screen.waitUntil { main.findViewById<View>(button)?.isShown == true }) { "no hub: ${Screen.texts(main)}" }
        main.findViewById<View>(button).performClick()
    }

    /** Shows an automation page in the main screen's container, as the HA hub's buttons do. */
    fun open(main: Activity, page: Fragment) {
        (main as AppCompatActivity).supportFragmentManager.beginTransaction()
            .add(R.id.fragmentContainer, page).commitNow()
    }

    /** The list row whose text views show [text]. */
    fun row(activity: Activity, text: String): View? {
        fun find(v: View): RecyclerView? =
            v as? RecyclerView ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val lists = ArrayList<RecyclerView>()
        fun all(v: View) {
            if (v is RecyclerView && v.isShown) lists.add(v)
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) all(v.getChildAt(i))
        }
        all(activity.window.decorView)
        for (list in lists) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            for (i in 0 until list.childCount) {
                val child = list.getChildAt(i)
                if (texts(child).contains(text)) return child
            }
        }
        return null
    }

    private fun texts(v: View): List<String> {
        val out = ArrayList<String>()
        fun walk(x: View) {
            if (x is TextView && x.isShown) out.add(x.text.toString())
            if (x is android.view.ViewGroup) for (i in 0 until x.childCount) walk(x.getChildAt(i))
        }
        walk(v)
        return out
    }
}
