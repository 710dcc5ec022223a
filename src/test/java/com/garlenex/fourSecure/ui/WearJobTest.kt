/*
 * Drives the watch app under Robolectric against the test server. Each test logs in on the watch
 * login screen and reaches the mode page, then taps mode buttons, types PINs, picks a scene or
 * logs out. Results are checked both in what the app shows and in the panel state the server keeps
 * for home. The helpers build on each other in order: logIn, modePage, then tap and typePin, which
 * setMode joins with a wait on the server's mode and the button's selected state.
 */
package com.garlenex.fourSecure.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.WearApplication
import com.garlenex.fourSecure.WearStart
import com.garlenex.fourSecure.model.SceneData
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@Config(application = WearApplication::class)
class WearJobTest : AppTest() {
    /**
     * Key of demo's Home panel in the server's state; every server-side check in this class reads
     * this panel.
     */
    private val home = "00:1D:94:0A:00:01"

    private fun logIn(password: String): android.app.Activity {
        val login = WearStart.launchWatch()
        // Steps the looper's clock in 20 ms rounds until more than 1200 ms have passed since boot,
        // before the fields are filled; the 1500 ms limit bounds the wait, and its result is not
        // checked.
        Screen.waitUntil(1500) { SystemClock.elapsedRealtime() > 1200 }
        login.findViewById<EditText>(R.id.editText_username).setText("demo")
        login.findViewById<EditText>(R.id.editText_password).setText(password)
        login.findViewById<Button>(R.id.button_login).performClick()
        // Returns the login screen itself, not the screen that follows, so a caller can either
        // wait for the next screen or check that none started.
        return login
    }

    /** The mode page of demo's first panel (Home), once its areas have come in. */
    private fun modePage(): FragmentActivity {
        val main = Flows.next(logIn("demo1234")) as FragmentActivity
        assertTrue(Screen.waitUntil { Screen.texts(main).contains("Area 1") })
        return main
    }

    /** A tap as a person makes it: more than a second after the last one (the buttons drop quicker taps). */
    private fun tap(main: FragmentActivity, id: Int) {
        // idleFor moves only the looper's clock, by 1100 ms, before the click; idle() afterwards
        // runs whatever the click posted, such as showing the PIN dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        main.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pinDialog(main: FragmentActivity) =
        main.supportFragmentManager.findFragmentByTag("PinCodeDialogFragment") as DialogFragment?

    private fun typePin(main: FragmentActivity, pin: String) {
        // Throws unless a PIN dialog is attached, so this must follow a tap that opens one.
        val dialog = pinDialog(main)!!.requireView()
        val keys = intArrayOf(R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
            R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9)
        // Each digit indexes the key array by its character minus '0', e.g. '4' - '0' = 4 selects
        // button_4; a non-digit would fall outside the array.
        pin.forEach { dialog.findViewById<Button>(keys[it - '0']).performClick() }
    }

    /**
     * area is a zero-based index into the server's areas array, so the default reads the first
     * area.
     */
    private fun modeAtStandIn(area: Int = 0) =
        server.panel(home).getJSONArray("areas").getJSONObject(area).getString("mode")

    private fun setMode(main: FragmentActivity, button: Int, mode: String) {
        tap(main, button)
        typePin(main, "1234")
        assertTrue(Screen.waitUntil { modeAtStandIn() == mode && main.findViewById<View>(button).isSelected })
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
        // The condition never holds, so the full 3000 ms pass on both the wall clock and the
        // looper's clock, which gives a wrong login time to start a screen if it were going to.
        Screen.waitUntil(3000) { false }
        // startedScreen skips intents for other packages, so null means the app started none of
        // its own screens.
        assertTrue(Flows.startedScreen(login) == null)
    }

    @Test
    fun armDisarmAndHomeWithThePin() {
        val main = modePage()
        assertTrue(main.findViewById<View>(R.id.button_disarm).isSelected)
        setMode(main, R.id.button_arm, "arm")
        // Armed, the watch offers only disarm: Home asks for no PIN and sends nothing.
        tap(main, R.id.button_home)
        assertNull(pinDialog(main))
        setMode(main, R.id.button_disarm, "disarm")
        setMode(main, R.id.button_home, "home")
        assertFalse(main.findViewById<View>(R.id.button_disarm).isSelected)
    }

    @Test
    fun wrongPinLeavesTheModeAndShowsTheError() {
        val main = modePage()
        tap(main, R.id.button_arm)
        typePin(main, "9999")
        assertTrue(Screen.waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        assertEquals("disarm", modeAtStandIn())
        assertFalse(main.findViewById<View>(R.id.button_arm).isSelected)
    }

    @Test
    fun scenePageAppliesAScene() {
        val main = modePage()
        main.findViewById<ViewPager2>(R.id.pager).setCurrentItem(1, false)
        val grid = main.findViewById<GridView>(R.id.grid_view)
        assertTrue(Screen.waitUntil { grid.adapter.count == 3 })
        // Position of the Party scene; first throws if no scene has that name.
        val party = (0 until grid.adapter.count).first { (grid.adapter.getItem(it) as SceneData).name == "Party" }
        grid.performItemClick(grid.getChildAt(party), party, party.toLong())
        assertTrue(Screen.waitUntil { ShadowToast.showedToast(main.getString(R.string.v2_mg_scene_apply_successful)) })
        assertEquals("2", server.panel(home).getJSONArray("applied_scenes").getString(0))
    }

    @Test
    fun logoutReturnsToTheLoginScreen() {
        val main = modePage()
        @Suppress("DEPRECATION") main.onBackPressed()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var next: android.content.Intent? = null
        // The started intent is read through the application's shadow; next is a var so the wait's
        // lambda can keep it.
        assertTrue(Screen.waitUntil { next = app.nextStartedActivity; next != null })
        assertEquals(LoginActivity::class.java.name, next!!.component!!.className)
        assertTrue(main.isFinishing)
    }
}
