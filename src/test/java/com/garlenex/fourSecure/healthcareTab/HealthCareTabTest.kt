package com.garlenex.fourSecure.healthcareTab

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.mainfragment.MainFragment
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import com.github.mikephil.charting.charts.LineChart
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.TimeZone

/**
 * The health care tab of the stand-in user care (ZX panel "Care home" with the healthcare
 * feature): a blood monitor (area 1, zone 7; users Dana and Dan), a bathroom scale, an ear
 * thermometer and a glucose meter, with the readings of stubs/server/medical.json, dated days
 * before the stand-in's (UTC) today.
 */
class HealthCareTabTest : AppTest() {
    private val care = "00:1D:94:0A:0C:01"
    private val zone = TimeZone.getDefault()

    @Before fun utc() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    @After fun restore() = TimeZone.setDefault(zone)

    /** Logs in as care; the health care tab shows first and lists its devices. */
    private fun openHealthCareTab(): Activity {
        val main = Flows.login("care", "care1234")
        assertTrue(Screen.texts(main).toString(), Screen.waitUntil(20_000) { rows(main).size == 4 })
        return main
    }

    /** The texts of each row of the device list, laid out on a tall screen (a row is taller than the default one). */
    private fun rows(main: Activity): List<List<String>> {
        val list = main.findViewById<RecyclerView>(R.id.recycler_view) ?: return emptyList()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        return (0 until list.childCount).map { Screen.texts(list.getChildAt(it)) }
    }

    /** Taps the row of the device [name]: its history screen. */
    private fun openDevice(main: Activity, name: String): Activity {
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        list.getChildAt(rows(main).indexOfFirst { it.contains(name) }).performClick()
        return Flows.next(main)
    }

    /** Taps the blood monitor's row: its history screen, once Dana's last readings show. */
    private fun openBloodMonitor(main: Activity): Activity {
        val detail = openDevice(main, "Blood monitor")
        assertTrue(Screen.waitUntil { detail.findViewById<TextView>(R.id.user_name_text).text.toString() == "Dana" })
        return detail
    }

    /** Taps the date view [id] and picks the day [daysAgo] days before today. */
    private fun pickDay(detail: Activity, id: Int, daysAgo: Long) {
        detail.findViewById<View>(id).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val day = LocalDate.now(ZoneOffset.UTC).minusDays(daysAgo)
        picker.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screen.waitUntil(300) { false }
    }

    /** Chooses option [option] (0: a specified date, 1: a custom range) in the options dialog. */
    private fun chooseOption(detail: Activity, option: Int) {
        detail.findViewById<View>(R.id.options_block).performClick()
        val options = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        options.performItemClick(options.adapter.getView(option, null, options), option, option.toLong())
        assertTrue(Screen.waitUntil { detail.findViewById<View>(R.id.end_date_text_view).isShown })
    }

    /** Chooses the custom range [from]..[to] days ago and applies it. */
    private fun showRange(detail: Activity, from: Long, to: Long) {
        chooseOption(detail, 1)
        pickDay(detail, R.id.begin_date_text_view, from)
        pickDay(detail, R.id.end_date_text_view, to)
        detail.findViewById<View>(R.id.apply_image_view).performClick()
    }

    /** The history table's second column (the systolic pressure, or a one-value device's reading), when it shows. */
    private fun values(detail: Activity): List<String> {
        val table = detail.findViewById<TableLayout>(R.id.hc_records)
        if (!table.isShown) return emptyList()
        return (1 until table.childCount).map { ((table.getChildAt(it) as TableRow).getChildAt(1) as TextView).text.toString() }
    }

    @Test
    fun healthCareTabListsTheMedicalDevicesWithTheirLastReadings() {
        val main = openHealthCareTab()
        // On a ZX panel the health care tab takes the security tab's place.
        val host = (main as AppCompatActivity).supportFragmentManager.fragments.first { it is MainFragment } as MainFragment
        assertEquals(listOf(MainFragment.TAB_HEALTH_CARE, MainFragment.TAB_EVENT), host.mTabList.map { it.index })
        // Dana's (user 1's) latest blood pressure and glucose, and her latest weight.
        val (monitor, scale, _, glucose) = rows(main)
        val day = LocalDate.now(ZoneOffset.UTC).minusDays(1).toString().replace('-', '/')
        assertEquals(listOf("Blood monitor", "Dana", day, "08:05", "118", "77", "64", day, "07:30", "92", "mg/dL"), monitor)
        assertEquals(listOf("Bathroom scale", day, "07:00", "63.8", main.getString(R.string.v2_de_weight_kg)), scale)
        assertEquals(listOf("Glucose meter", "Dana", day, "07:45", "96", "mg/dL"), glucose)
    }

    @Test
    fun aThermometersAndAScalesHistoryOverARangeAndOverOneDay() {
        val main = openHealthCareTab()
        // The panel's device list, which names the history screen, is read as the tab shows.
        assertTrue(Screen.waitUntil { DevicesCenter.getInstace().getDeviceByAreaZone("1", "9") != null })
        val detail = openDevice(main, "Ear thermometer")
        assertEquals("Ear thermometer", (detail as AppCompatActivity).supportActionBar!!.title)
        showRange(detail, 6, 0)
        assertTrue(Screen.waitUntil { values(detail) == listOf("36.6", "36.9", "37.4") })
        // The range's date fields and the search button read the applied range back.
        pickDay(detail, R.id.pvt_begin_date, 1)
        detail.findViewById<View>(R.id.pvt_date_search).performClick()
        assertTrue(Screen.waitUntil { values(detail) == listOf("36.9", "37.4") })
        showRange(detail, 6, 4)
        assertTrue(Screen.waitUntil { Screen.texts(detail).contains(detail.getString(R.string.v2_de_no_data)) })
        detail.finish()
        val scale = openDevice(main, "Bathroom scale")
        chooseOption(scale, 0)
        pickDay(scale, R.id.end_date_text_view, 1)
        scale.findViewById<View>(R.id.apply_image_view).performClick()
        assertTrue(Screen.waitUntil { values(scale) == listOf("64.0", "63.8") })
    }

    @Test
    fun aRowOpensTheHistoryChartAndTableAndAnotherRangeShowsOtherReadings() {
        val detail = openBloodMonitor(openHealthCareTab())
        showRange(detail, 6, 0)
        assertTrue(Screen.waitUntil { values(detail) == listOf("121", "118") })
        val chart = detail.findViewById<LineChart>(R.id.hc_chart)
        assertTrue(chart.isShown)
        assertEquals(2, chart.data.getDataSets()[0].entryCount)
        showRange(detail, 3, 2)
        assertTrue(Screen.waitUntil { values(detail) == listOf("121") })
        // A specified date: its one date view is the whole range.
        chooseOption(detail, 0)
        pickDay(detail, R.id.end_date_text_view, 1)
        detail.findViewById<View>(R.id.apply_image_view).performClick()
        assertTrue(Screen.waitUntil { values(detail) == listOf("118") })
    }

    @Test
    fun aHealthUserIsRenamedThroughTheUserPicker() {
        val detail = openBloodMonitor(openHealthCareTab())
        detail.findViewById<View>(R.id.user_block).performClick()
        val picker = Flows.next(detail)
        assertTrue(Screen.waitUntil { picker.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount == 4 })
        picker.findViewById<View>(R.id.edit_button).performClick()
        picker.findViewById<EditText>(R.id.user2_name_edit).setText("Robin")
        picker.findViewById<View>(R.id.save_button).performClick()
        assertTrue(Screen.waitUntil { Screen.texts(picker).containsAll(listOf("Dana", "Robin")) })
        assertEquals("Robin", server.panel(care).getJSONObject("medical").getJSONObject("users").getJSONArray("1-7").getString(1))
    }

    @Test
    fun aPanelWithoutMedicalDevicesShowsTheEmptyList() {
        server.panel(care).put("medical", JSONObject().put("devices", JSONArray()).put("users", JSONObject()).put("readings", JSONArray()))
        val main = Flows.login("care", "care1234")
        assertTrue(Screen.waitUntil { Screen.texts(main).contains(main.getString(R.string.v2_mg_no_data_found)) })
    }
}
