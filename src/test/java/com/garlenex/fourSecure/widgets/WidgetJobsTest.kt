/*
 * Plays the home screen's widget host for the mode and scene widgets. Each test logs in with
 * remember-me, creates a widget id through Robolectric's AppWidgetManager shadow, and saves or
 * configures that widget's settings. It then delivers the update broadcast and clicks the views
 * the provider rendered, or fires their pending intents. Results are checked in the widget's
 * stored configuration in WidgetData, in the rendered views, in started screens and dialogs, and
 * in the panel state the test server keeps.
 */
package com.garlenex.fourSecure.widgets

import android.app.Activity
import android.app.PendingIntent
import android.app.ProgressDialog
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.widgets.PanelMode
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import com.garlenex.fourSecure.widgets.mode.ModeAppWidgetProvider
import com.garlenex.fourSecure.widgets.mode.configs.ModeWidgetConfigActivity
import com.garlenex.fourSecure.widgets.mode.database.ModeEntity
import com.garlenex.fourSecure.widgets.scene.SceneAppWidgetProvider
import com.garlenex.fourSecure.widgets.scene.SceneWidgetService
import com.garlenex.fourSecure.widgets.scene.configs.SceneWidgetConfigActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Home-screen widgets: the host's part (update broadcast, widget views, clicks) is played here. */
class WidgetJobsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Both are getters, so each use fetches the current application and its widget-manager shadow
     * instead of keeping values from construction.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private val home = "00:1D:94:0A:00:01"

    /** Logs in from the launcher with remember-me checked, which the widgets need. */
    private fun loginRemembered(account: String, password: String) {
        // A JVM-wide system property set before the first screen starts; it stays set for later
        // tests run in the same JVM.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        val login = Flows.launch()
        login.findViewById<EditText>(R.id.username_text_field).setText(account)
        login.findViewById<EditText>(R.id.password_text_field).setText(password)
        login.findViewById<CheckBox>(R.id.remember_me_checkBox).isChecked = true
        login.findViewById<Button>(R.id.submit_button).performClick()
        // the login answer (and a first login's CLEAR_CONFIGS broadcast) is in once the next screen starts
        assertTrue(Screen.waitUntil { Flows.startedScreen(login) != null })
    }

    private fun configure(cls: Class<out Activity>, widgetId: Int): Activity {
        // Builds the intent a host sends when a widget needs configuring: an explicit component
        // and the widget id as an extra. Flows.start keeps the controller, so endScreens tears the
        // screen down.
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(ComponentName(app, cls))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        return Flows.start(intent)
    }

    /** Widget ids restart at 1 in each test, while WidgetData keeps its databases for the whole class. */
    @After
    fun clearWidgetRows() {
        val manager = AppWidgetManager.getInstance(app)
        // Deletes the saved row for every id the manager holds, for each of the two providers.
        manager.getAppWidgetIds(ComponentName(app, ModeAppWidgetProvider::class.java)).forEach { WidgetData.deleteModeConfig(it) }
        manager.getAppWidgetIds(ComponentName(app, SceneAppWidgetProvider::class.java)).forEach { WidgetData.deleteSceneConfig(it) }
    }

    /**
     * area is one-based here: area 1 reads index 0 of the server's areas array.
     */
    private fun areaMode(area: Int) = server.panel(home).getJSONArray("areas").getJSONObject(area - 1).getString("mode")

    /** A mode widget saved for Home, area 1, shown after the host's update broadcast. */
    private fun modeWidget(): Int {
        val id = widgets.createWidget(ModeAppWidgetProvider::class.java, R.layout.widget_mode)
        // The area is saved as the string "1", the same form the config test expects in its
        // ModeEntity ("2").
        WidgetData.saveModeConfig(id, home, "Home", "1")
        // the host's update broadcast, delivered to this widget's provider
        widgets.getAppWidgetProviderFor(id).onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(ComponentName(app, ModeAppWidgetProvider::class.java)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        assertTrue(Screen.waitUntil { widgets.getViewFor(id).findViewById<TextView>(R.id.panel_name_text_view).text.toString() == "Home" })
        return id
    }

    private fun tapModeButton(id: Int, button: Int): Intent {
        // Clicking the rendered view fires its pending intent. The activity it starts is only
        // recorded, not created, so callers hand the intent to Flows.start.
        widgets.getViewFor(id).findViewById<ImageView>(button).performClick()
        return shadowOf(app).nextStartedActivity
    }

    private fun typePin(keypad: Activity, pin: String) {
        val keys = intArrayOf(R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9)
        // Digits index the key array in the same way, by character minus '0': '9' selects button9.
        pin.forEach { keypad.findViewById<TextView>(keys[it - '0']).performClick() }
    }

    @Test
    fun configureModeWidgetForPanelAndArea() {
        loginRemembered("demo", "demo1234")
        val id = widgets.createWidget(ModeAppWidgetProvider::class.java, R.layout.widget_mode)
        val config = configure(ModeWidgetConfigActivity::class.java, id)
        val panels = config.findViewById<Spinner>(R.id.panel_spinner)
        val areas = config.findViewById<Spinner>(R.id.area_spinner)
        assertTrue(Screen.waitUntil { panels.adapter.count == 2 })
        // Position 0 is Home, the panel name the saved row is checked against.
        panels.setSelection(0)
        assertTrue(Screen.waitUntil { areas.adapter.count == 3 })
        // Position 1 is the second area, which is saved as "2" and shown as Area 2.
        areas.setSelection(1)
        // A condition that never holds, so 300 ms pass on both clocks before Save is tapped.
        Screen.waitUntil(300) { false }
        config.findViewById<Button>(R.id.save_button).performClick()

        // Save must set RESULT_OK, which a widget host needs in order to keep the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(config).resultCode)
        assertEquals(ModeEntity(id, home, "Home", "2"), WidgetData.getModeConfig(id))
        assertTrue(Screen.waitUntil { widgets.getViewFor(id).findViewById<TextView>(R.id.area_text_view).text.toString() == "Area 2" })
    }

    @Test
    fun armFromTheWidgetWithThePinKeypad() {
        loginRemembered("demo", "demo1234")
        val id = modeWidget()
        // The keypad is the activity that the arm button's pending intent asked to start.
        val keypad = Flows.start(tapModeButton(id, R.id.arm_image_view))
        typePin(keypad, "1234")

        // the mode is set and the answer has reached the keypad, which closes
        assertTrue(Screen.waitUntil { areaMode(1) == "arm" && keypad.isFinishing })
    }

    @Test
    fun wrongPinLeavesTheModeAndSaysSo() {
        loginRemembered("demo", "demo1234")
        val id = modeWidget()
        // Home is tapped while area 1 is disarmed, so a wrong PIN must leave disarm in place.
        val keypad = Flows.start(tapModeButton(id, R.id.home_image_view))
        typePin(keypad, "9999")

        // the keypad's loading dialog shows until the stand-in answers; the answer's dialog follows it
        assertTrue(Screen.waitUntil { ShadowDialog.getLatestDialog().let { it !is ProgressDialog && it?.isShowing == true } })
        // text2 is the answer dialog's message view, which must hold the wrong-PIN string.
        assertEquals(app.getString(R.string.v2_mg_pin_wrong),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.text2).text.toString())
        assertEquals("disarm", areaMode(1))
    }

    @Test
    fun eachModeButtonOpensTheKeypadForItsOwnMode() {
        loginRemembered("demo", "demo1234")
        val id = modeWidget()
        // Only the intents are read and no keypad is started; each intent carries the mode to set
        // under EXTRA_KEY_MODE_CONTROL.
        val modes = listOf(R.id.home_image_view, R.id.arm_image_view, R.id.disarm_image_view)
            .map { tapModeButton(id, it).getSerializableExtra(ModeAppWidgetProvider.EXTRA_KEY_MODE_CONTROL) }
        assertEquals(listOf(PanelMode.Home, PanelMode.Arm, PanelMode.Disarm), modes)
    }

    @Test
    fun configureSceneWidgetAndApplyAScene() {
        loginRemembered("demo", "demo1234")
        val id = widgets.createWidget(SceneAppWidgetProvider::class.java, R.layout.widget_scene)
        val config = configure(SceneWidgetConfigActivity::class.java, id)
        val panels = config.findViewById<Spinner>(R.id.panel_spinner)
        val scenes = config.findViewById<Spinner>(R.id.scene_spinner)
        assertTrue(Screen.waitUntil { panels.adapter.count == 2 })
        panels.setSelection(0)
        // the panel's scenes, as its scene list in the app shows them (stubs/server/ha-scenes.json)
        assertTrue(Screen.waitUntil { scenes.adapter.count == 3 })
        // the user checks "Good night" and "Leave home" in the drop-down list
        scenes.adapter.getDropDownView(0, null, scenes).performClick()
        // Position 2 is the third scene; position 1 stays unchecked.
        scenes.adapter.getDropDownView(2, null, scenes).performClick()
        config.findViewById<Button>(R.id.save_button).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(config).resultCode)

        // the host fills the grid from the widget's service: two scenes and the add cell
        val factory = Robolectric.setupService(SceneWidgetService::class.java)
            .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        assertEquals(3, factory.count)
        // The grid's tag holds the click template PendingIntent. Sending it with a cell's fill-in
        // intent merges the two, as the host does on a tap.
        val template = widgets.getViewFor(id).findViewById<GridView>(R.id.grid_view).tag as PendingIntent
        // Cell 1 is the factory's second cell; after this, the server must record only scene "3".
        template.send(app, 0, fillInOf(factory.getViewAt(1)))

        assertTrue(Screen.waitUntil { server.panel(home).optJSONArray("applied_scenes")?.toString() == "[\"3\"]" })
        assertTrue(Screen.waitUntil { ShadowToast.showedToast(app.getString(R.string.v2_mg_scene_apply_successful)) })
    }

    @Test
    fun anotherUsersLoginClearsTheWidgetSettings() {
        loginRemembered("demo", "demo1234")
        val id = modeWidget()
        // A second remembered login, as another user, is what must wipe demo's widget row.
        loginRemembered("solo", "solo1234")
        assertTrue(Screen.waitUntil { WidgetData.getModeConfig(id) == null })
    }

    /** The fill-in intent a RemoteViewsFactory cell carries (setOnClickFillInIntent). */
    private fun fillInOf(cell: RemoteViews): Intent {
        // Reads the private action list of RemoteViews by reflection, so this depends on the field
        // names mActions and mFillIntent in the SDK the test runs on.
        val actions = ReflectionHelpers.getField<List<Any>>(cell, "mActions")
        for (action in actions) {
            var c: Class<*>? = action.javaClass
            // The RemoteResponse field may sit on a base class of the action, so each class up the
            // chain is searched, and the first matching field's fill intent is returned.
            while (c != null) {
                c.declaredFields.firstOrNull { it.type == RemoteViews.RemoteResponse::class.java }?.let { f ->
                    f.isAccessible = true
                    return ReflectionHelpers.getField(f.get(action), "mFillIntent")
                }
                c = c.superclass
            }
        }
        // Reached when no action of the cell carries a RemoteResponse, i.e. the cell set no
        // fill-in intent.
        error("no fill-in intent")
    }
}
