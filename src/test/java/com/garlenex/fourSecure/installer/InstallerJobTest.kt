/*
 * Drives the installer side of the app through the login screen against the test server: logging
 * in, the panel list and its search, adding, editing and deleting panels, panel code login,
 * dashboard faults, sign-up and token expiry. installerLoginScreen swaps the FlavorFactory
 * singleton before launching. installerLogin then types the credentials, builds
 * InstallerMainActivity from the intent the login screen started, and waits until the panel list
 * was requested and each expected row is drawn. Each main screen built this way is kept so
 * userAgain can stop it and reset the static state. Checks poll with Screen.waitUntil, since
 * screens change only after the server's replies.
 */
package com.garlenex.fourSecure.installer

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.SearchView
import androidx.appcompat.app.AlertDialog
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorByDemesFlavor
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.installer.login.InstallerAddPanelActivity
import com.garlenex.fourSecure.installer.login.InstallerCodeLoginActivity
import com.garlenex.fourSecure.login.LoginActivity
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/**
 * Installer mode from the login screen. The default flavor (EL) shows no user/installer toggle,
 * so these tests log in under FlavorByDemesFlavor, which shows it (isShowInstallerLogin).
 */
class InstallerJobTest : AppTest() {
    /**
     * Set only by installerLogin, so a test that never logs in must not call backToList, or the
     * lateinit read throws.
     */
    private lateinit var main: ActivityController<InstallerMainActivity>
    /**
     * Only the main screens built directly with Robolectric are added here, and userAgain stops
     * them newest first.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    /** The screen [from] starts, once the stand-in has answered (AppTest ends it after the test). */
    private fun next(from: Activity): Activity = Flows.next(from)

    /**
     * Runs after every test, also after a failed one.
     */
    @After
    fun userAgain() {
        // The screens stop (their list observers and polls end with them), as leaving the app does.
        for (c in screens.reversed()) try { c.pause().stop() } catch (e: Exception) { }
        // Clearing the singleton by reflection keeps the installer flavor from leaking into later
        // tests that share the process.
        ReflectionHelpers.setStaticField(FlavorFactory::class.java, "m_Instance", null)
        // Static fields outlive a test, so the login identity is put back to 1 for the next one.
        GlobalInfo.sLoginIdentity = 1
    }

    /** The login screen with its installer toggle chosen. */
    private fun installerLoginScreen(): Activity {
        // Set before Flows.launch, because the login screen builds its toggle from the flavor it
        // finds when it starts.
        ReflectionHelpers.setStaticField(FlavorFactory::class.java, "m_Instance", FlavorByDemesFlavor())
        val login = Flows.launch()
        login.findViewById<View>(R.id.installer_text_view).performClick()
        return login
    }

    /** Installer toggle, ID and password, Log in: the installer main screen with its panel list. */
    private fun installerLogin(account: String = "inst", password: String = "inst1234", panels: List<String> = listOf("Home", "Cottage")): InstallerMainActivity {
        val login = installerLoginScreen()
        Flows.typeLogin(login, account, password)
        var started: android.content.Intent? = null
        // The lambda stores the intent as a side effect; waitUntil turns true as soon as the login
        // screen has started any screen.
        assertTrue(Screen.waitUntil { started = Flows.startedScreen(login); started != null })
        // Building from the captured intent passes its extras to InstallerMainActivity. setup()
        // takes the screen through create, start and resume.
        main = Robolectric.buildActivity(InstallerMainActivity::class.java, started).setup()
        screens += main
        // Both conditions must hold together: the GET of the panel list is in the server's log,
        // and every named panel has a drawn row.
        assertTrue(Screen.waitUntil { server.requests().contains("GET installer/panel") && panels.all { Screen.row(main.get(), it) != null } })
        return main.get()
    }

    /** Back on the list from a screen it opened: it reads the list again. */
    private fun backToList() {
        // A pause followed by a resume stands for coming back from another screen.
        main.pause().resume()
    }

    /**
     * Long-presses a panel row, then clicks the named option in the dialog that opens. The option
     * must match one item's text exactly; otherwise indexOf yields -1 and no real item is clicked.
     */
    private fun longPress(activity: Activity, panel: String, option: String) {
        Screen.row(activity, panel)!!.findViewById<View>(R.id.root_view).performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Reads each dialog item's text in adapter order, so an option's index in this list is
        // also its list position.
        val items = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        dialog.listView.performItemClick(null, items.indexOf(option), 0)
    }

    @Test
    fun installerLoginOpensTheInstallerMainScreenWithItsTabs() {
        val screen = installerLogin()
        val tabs = screen.findViewById<TabLayout>(R.id.tabs)
        // The installer main screen has exactly three tabs: panels, batch config and dashboard.
        assertEquals(3, tabs.tabCount)
        // containsAll ignores the order of the requests and any repeats.
        assertTrue(server.requests().containsAll(listOf("POST installer/login", "GET installer/info", "GET installer/panel")))
        // The account ID typed at login is shown on the main screen.
        assertTrue(Screen.texts(screen).contains("inst"))
        tabs.getTabAt(1)!!.select()
        // The page counts only once its fragment is resumed, not merely added.
        assertTrue("batch config page", Screen.waitUntil { screen.supportFragmentManager.fragments.any { it is com.garlenex.fourSecure.installer.login.InstallerBatchConfigFragment && it.isResumed } })
        tabs.getTabAt(2)!!.select()
        // The safe calls keep the wait polling until the list view and its adapter exist and hold
        // three groups.
        assertTrue("dashboard groups", Screen.waitUntil { screen.findViewById<ExpandableListView>(R.id.expandable_list_view)?.expandableListAdapter?.groupCount == 3 })
    }

    @Test
    fun aWrongInstallerPasswordShowsTheErrorAndTheRightOneLogsIn() {
        val login = installerLoginScreen()
        // The same login screen is reused for both tries, so the second login runs after the error
        // has been shown.
        Flows.typeLogin(login, "inst", "wrong123")
        assertTrue(Screen.waitUntil { Screen.texts(login).contains(login.getString(R.string.v2_mg_login_wrong_id_password)) })
        Flows.typeLogin(login, "inst", "inst1234")
        // Compares class names, since startedScreen returns the intent the screen started rather
        // than an activity.
        assertTrue(Screen.waitUntil { Flows.startedScreen(login)?.component?.className == InstallerMainActivity::class.java.name })
    }

    @Test
    fun searchKeepsThePanelsWhoseNameOrMacMatches() {
        val screen = installerLogin()
        screen.findViewById<View>(R.id.search_panel_button).performClick()
        // The query is part of a MAC address. Home is 00:1d:94:0a:00:01, as the delete test shows,
        // which lacks 0a:00:02, so Home's row must go while Cottage's stays.
        screen.findViewById<SearchView>(R.id.search_view).setQuery("0a:00:02", false)
        assertTrue(Screen.waitUntil { Screen.row(screen, "Home") == null })
        assertTrue(Screen.row(screen, "Cottage") != null)
    }

    @Test
    fun addedPanelJoinsTheList() {
        val screen = installerLogin()
        screen.findViewById<View>(R.id.add_panel_button).performClick()
        val add = next(screen)
        assertTrue(add is InstallerAddPanelActivity)
        // Only the last three bytes are typed. The added row then shows 00:1d:94:0a:00:03, as the
        // last assertion checks.
        add.findViewById<EditText>(R.id.mac_address_4).setText("0a")
        add.findViewById<EditText>(R.id.mac_address_5).setText("00")
        add.findViewById<EditText>(R.id.mac_address_6).setText("03")
        add.findViewById<EditText>(R.id.device_name_text_field).setText("Studio")
        add.findViewById<Button>(R.id.confirm_button).performClick()
        // backToList comes only after the POST is logged; otherwise the list could be re-read
        // before the new panel exists.
        assertTrue(Screen.waitUntil { server.requests().contains("POST installer/panel") })
        backToList()
        assertTrue(Screen.waitUntil { Screen.row(screen, "Studio") != null })
        assertTrue(Screen.texts(screen).contains("00:1d:94:0a:00:03"))
    }

    @Test
    fun editedPanelShowsItsNewName() {
        val screen = installerLogin()
        longPress(screen, "Home", screen.getString(R.string.v2_edit))
        val edit = next(screen)
        // The edit screen opens filled with the panel's current name.
        assertEquals("Home", edit.findViewById<EditText>(R.id.device_name_text_field).text.toString())
        edit.findViewById<EditText>(R.id.device_name_text_field).setText("Villa")
        edit.findViewById<Button>(R.id.confirm_button).performClick()
        // Waiting for the edit screen to finish makes sure the change was saved before the list
        // reads again.
        assertTrue(Screen.waitUntil { edit.isFinishing })
        backToList()
        assertTrue(Screen.waitUntil { Screen.row(screen, "Villa") != null })
    }

    @Test
    fun deletedPanelLeavesTheList() {
        val screen = installerLogin()
        // The delete option opens a confirm dialog, and its positive button sends the delete.
        longPress(screen, "Cottage", screen.getString(R.string.v2_delete))
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(Screen.waitUntil { Screen.row(screen, "Cottage") == null })
        assertTrue(Screen.row(screen, "Home") != null)

        // Another session takes Home off the list meanwhile: the server refuses this delete, and
        // the wait dialog still goes.
        val other = java.net.URL(server.baseUrl() + "installer/panel?mac=00:1d:94:0a:00:01").openConnection() as java.net.HttpURLConnection
        // Deletes Home directly over HTTP, outside the app, as another session would.
        other.requestMethod = "DELETE"
        // Uses the token the app's login stored, so the server accepts the request as coming from
        // the same account.
        other.setRequestProperty("token", GlobalInfo.sToken)
        // Reading responseCode sends the request. A 200 means Home is already gone before the app
        // tries to delete it.
        assertEquals(200, other.responseCode)
        longPress(screen, "Home", screen.getString(R.string.v2_delete))
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Three deletes in all: the app's Cottage, the direct one, then the app's Home, which the
        // server refuses.
        assertTrue(Screen.waitUntil { server.requests().count { it == "DELETE installer/panel" } == 3 })
        // Even after the refusal, the latest dialog must end up hidden.
        assertTrue(Screen.waitUntil { !ShadowDialog.getLatestDialog().isShowing })
    }

    @Test
    fun panelCodeLoginOpensThatPanelsMainScreen() {
        val screen = installerLogin()
        // A plain click on a row, as opposed to the long press, opens the code login for that
        // panel.
        Screen.row(screen, "Home")!!.findViewById<View>(R.id.root_view).performClick()
        val codeLogin = next(screen)
        assertTrue(codeLogin is InstallerCodeLoginActivity)
        codeLogin.findViewById<EditText>(R.id.installer_code_edit_text).setText("1234")
        codeLogin.findViewById<Button>(R.id.confirm_button).performClick()
        assertTrue(next(codeLogin) is MainActivity)
        // The chosen panel's address is kept in lower case in GlobalInfo.
        assertEquals("00:1d:94:0a:00:01", GlobalInfo.sMacID)
        assertTrue(server.requests().containsAll(listOf("POST installer/access", "GET panel/provision/v2")))
    }

    @Test
    fun wrongPanelCodeSaysSoAndStays() {
        val screen = installerLogin()
        Screen.row(screen, "Cottage")!!.findViewById<View>(R.id.root_view).performClick()
        val codeLogin = next(screen)
        // The code that opens Home is refused for Cottage, so codes are checked per panel.
        codeLogin.findViewById<EditText>(R.id.installer_code_edit_text).setText("1234")
        codeLogin.findViewById<Button>(R.id.confirm_button).performClick()
        val wrong = codeLogin.getString(R.string.v2_mg_installer_code_wrong)
        // Searches every shown dialog, not just the latest, for the wrong-code text.
        assertTrue(Screen.waitUntil { ShadowDialog.getShownDialogs().any { d -> d.isShowing && Screen.find(d.window!!.decorView, wrong) != null } })
        // No screen was started, so the user stays on the code login.
        assertNull(Flows.startedScreen(codeLogin))
    }

    @Test
    fun dashboardFaultOpensTheDevicesWithThatFault() {
        val screen = installerLogin()
        screen.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        assertTrue(Screen.waitUntil { screen.findViewById<ExpandableListView>(R.id.expandable_list_view)?.expandableListAdapter?.groupCount == 3 })
        val list = screen.findViewById<ExpandableListView>(R.id.expandable_list_view)
        val adapter = list.expandableListAdapter
        // Finds the fault group by its title rather than its position. first throws if none of the
        // three groups has that title.
        val devices = (0 until 3).first { (adapter.getGroup(it) as DashboardGroup).title == "device_faults" }
        list.expandGroup(devices)
        // Brings the BatteryLow entry into view so its row is created.
        list.setSelectedChild(devices, DeviceFaultType.BatteryLow.toIndex(), true)
        val title = DeviceFaultType.BatteryLow.toTitle()
        assertTrue("${Screen.texts(screen)}", Screen.waitUntil { Screen.find(list, title) != null })
        var row: View = Screen.find(list, title)!!
        // Climbs from the title text up to the first ancestor with a click listener, which is the
        // clickable row.
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        // The fault list is recognized by a device name starting with Kitchen smoke.
        assertTrue(Screen.waitUntil { Screen.texts(screen).any { it.startsWith("Kitchen smoke") } })
        assertTrue(server.requests().contains("GET installer/dashboard/device_fault"))
    }

    @Test
    fun installerSignsUpInFourStepsAndThenLogsIn() {
        val login = installerLoginScreen()
        login.findViewById<View>(R.id.new_user_button).performClick()
        // The sign-up flow is one activity whose steps are fragments.
        val signUp = next(login) as androidx.fragment.app.FragmentActivity
        // The newest fragment is the current step. Each call looks it up again, so it follows the
        // wizard as it moves on.
        fun step() = signUp.supportFragmentManager.fragments.last().requireView()
        fun type(id: Int, text: String) = step().findViewById<EditText>(id).setText(text)
        type(R.id.user_id_text_field, "newinst")
        type(R.id.password_text_field, "Newinst1234")
        type(R.id.confirm_password_text_field, "Newinst1234")
        type(R.id.username_text_field, "Nina Newinst")
        type(R.id.email_text_field, "nina@example.com")
        type(R.id.phone_text_field, "5550333")
        step().findViewById<android.widget.CheckBox>(R.id.agree_terms_checkBox).isChecked = true
        step().findViewById<Button>(R.id.confirm_button).performClick()
        // The verify code field appearing marks the second step.
        assertTrue(Screen.waitUntil { step().findViewById<EditText>(R.id.verify_code_edit_text) != null })
        step().findViewById<View>(R.id.resend_code_text_view).performClick()
        // The code is typed after a resend, so the resend must not block the step.
        type(R.id.verify_code_edit_text, "246810")
        step().findViewById<Button>(R.id.confirm_button).performClick()
        // Prints the logged requests if the dealer spinner never gets its two entries.
        assertTrue("${server.requests()}", Screen.waitUntil { step().findViewById<android.widget.Spinner>(R.id.dealer_spinner)?.adapter?.count == 2 })
        step().findViewById<Button>(R.id.confirm_button).performClick()
        // The description text marks the fourth and last step.
        assertTrue(Screen.waitUntil { step().findViewById<View>(R.id.description_text_view) != null })
        assertTrue(server.requests().containsAll(listOf("POST register/resend_verify_code", "POST installer/dealer")))
        step().findViewById<Button>(R.id.confirm_button).performClick()
        // Checked without waiting, so the last confirm finishes the sign-up screen at once.
        assertTrue(signUp.isFinishing)
        // A new account has no panels, so an empty list is passed and the empty view is checked
        // instead of rows.
        val screen = installerLogin("newinst", "Newinst1234", emptyList())
        assertTrue(Screen.waitUntil { screen.findViewById<View>(R.id.list_empty).isShown })
    }

    @Test
    fun expiredTokenLeadsBackToTheLoginScreen() {
        val screen = installerLogin()
        // All tokens go invalid while the main screen is open.
        server.expireTokens()
        // Re-reading the list sends a request with the expired token.
        backToList()
        assertTrue(Screen.waitUntil { Flows.startedScreen(screen)?.component?.className == LoginActivity::class.java.name })
    }
}
