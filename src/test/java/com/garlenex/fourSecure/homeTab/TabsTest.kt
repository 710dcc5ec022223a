package com.garlenex.fourSecure.homeTab

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorBase
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.mainfragment.MainFragment
import com.garlenex.fourSecure.stub.PortalServerStub
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.nio.file.Paths
import java.time.Duration

/**
 * What the security-tab tests share: the "guard" seed (one XML v3 panel, two areas, an open door
 * and a fault in area 1), logging in to the main screen, choosing a tab, reading dialogs and
 * another product flavor for flavor hooks.
 */
abstract class TabsTest : AppTest() {

    /** Puts the default flavor back (AppTest ends the screens). */
    @After
    fun endScreens() {
        ReflectionHelpers.setStaticField(FlavorFactory::class.java, "m_Instance", null)
    }

    /** Restarts the stand-in with stubs/server/tabs-seed.json (user guard/guard1234, panel Shop). */
    fun useShopSeed() {
        server.stop()
        server = PortalServerStub(Paths.get("stubs/server/tabs-seed.json"))
        server.start(PORT)
    }

    fun useFlavor(flavor: FlavorBase) {
        ReflectionHelpers.setStaticField(FlavorFactory::class.java, "m_Instance", flavor)
    }

    /** From the launcher through the login screen to the screen that follows (one panel: the main screen). */
    fun login(account: String, password: String): Activity = Flows.login(account, password)

    /** The screen [from] starts next (intents for other apps are passed over), started as the system would. */
    fun next(from: Activity): Activity = Flows.next(from, 20_000)

    /** The main screen once the home tab shows its modes. */
    fun loginToHome(account: String, password: String): Activity {
        val main = login(account, password)
        check(Screen.waitUntil { server.requests().contains("GET panel/mode") && main.findViewById<View>(R.id.current_mode_textview) != null }) {
            "home tab not shown: ${Screen.texts(main)}"
        }
        await(500) { false }
        return main
    }

    fun tabs(main: Activity): TabLayout = main.findViewById(R.id.tabs)

    /** Taps the tab whose startup-page number is [tab] (MainFragment.TAB_*). */
    fun selectTab(main: Activity, tab: Int) {
        val host = (main as AppCompatActivity).supportFragmentManager.fragments.first { it is MainFragment } as MainFragment
        tabs(main).getTabAt(host.mTabList.indexOfFirst { it.index == tab })!!.select()
        await(300) { false }
    }

    /** Per row of [list] (laid out as a tall screen), the text of the first of [ids] the row has. */
    fun rowTexts(list: RecyclerView, vararg ids: Int): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).mapNotNull { i -> ids.asList().firstNotNullOfOrNull { list.getChildAt(i).findViewById<TextView>(it) }?.text?.toString() }
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** The texts a dialog shows. */
    fun dialogTexts(dialog: Dialog?): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        dialog?.window?.decorView?.let { walk(it) }
        return out
    }

    fun requestCount(key: String): Int = server.requests().count { it == key }

    /**
     * Runs the main looper until [done] holds, while the stand-in answers. Its clock moves on by
     * one frame now and then, so lists lay out their new rows; with [clock] it moves on 50 ms a
     * round, so delayed work (countdowns) runs.
     */
    fun await(timeoutMs: Long = 10_000, clock: Boolean = false, done: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + timeoutMs
        var round = 0
        while (System.currentTimeMillis() < end) {
            if (clock) looper.idleFor(Duration.ofMillis(50))
            else if (round++ % 10 == 0) looper.idleFor(Duration.ofMillis(17))
            else looper.idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }
}
