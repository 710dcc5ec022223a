package com.garlenex.fourSecure.healthcareTab

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.login.LoginActivity
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.MedicalsCenter
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Health care (moves to src/test with the area's files once the chart stand-in is in the build).
 * Nothing in the program opens these screens yet (the health-care tab's fragment is not in the
 * tree); the tests start them as a medical device row's tap does, after a login and a last-record
 * read, against the stand-in's medical data (stubs/server/medical.json: solo's Cottage panel has a
 * blood-pressure monitor in area 1, zone 7, used by "Sam").
 */
class HealthcareJobsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val cottage = "00:1D:94:0A:00:02"

    private fun loginAndReadLastRecords() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.username_text_field).setText("solo")
        login.findViewById<EditText>(R.id.password_text_field).setText("solo1234")
        login.findViewById<Button>(R.id.submit_button).performClick()
        assertTrue(Screen.waitUntil { shadowOf(login).nextStartedActivity != null })
        val host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        val fragment = PollingCommandFragment()
        host.supportFragmentManager.beginTransaction().add(fragment, "host").commitNow()
        var done = false
        MedicalsCenter.getInstace().requestDataUpdate(null, fragment, object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() { done = true }
            override fun onDataUpdatedSuccessfulForControl() {}
            override fun onDataUpdatedFailed() {}
        }, false)
        assertTrue(Screen.waitUntil { done })
    }

    private fun openHistory(): Activity =
        Robolectric.buildActivity(HCDeviceDetailActivity::class.java,
            HCDeviceDetailActivity.newIntent(app, "1", "7")).setup().get()

    @Test
    fun bloodPressureHistoryOfTheLastWeek() {
        loginAndReadLastRecords()
        val detail = openHistory()
        val table = detail.findViewById<TableLayout>(R.id.hc_records)
        assertTrue(Screen.waitUntil { table.childCount >= 2 })
        assertEquals("Sam", detail.findViewById<TextView>(R.id.user_name_text).text.toString())
        assertEquals("119", detail.findViewById<TextView>(R.id.bp_sys_text).text.toString())
        println("History shows: " + Screen.texts(detail))
    }

    @Test
    fun renameAHealthUser() {
        loginAndReadLastRecords()
        val detail = openHistory()
        assertTrue(Screen.waitUntil { detail.findViewById<TextView>(R.id.user_name_text).text.toString() == "Sam" })
        detail.findViewById<android.view.View>(R.id.user_block).performClick()
        val select = Robolectric.buildActivity(HCUserSelectActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        val list = select.findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(Screen.waitUntil { list.adapter!!.itemCount == 4 })
        select.findViewById<ImageView>(R.id.edit_button).performClick()
        select.findViewById<EditText>(R.id.user2_name_edit).setText("Robin")
        select.findViewById<Button>(R.id.save_button).performClick()
        assertTrue(Screen.waitUntil {
            server.panel(cottage).getJSONObject("medical").getJSONObject("users").getJSONArray("1-7").optString(1) == "Robin"
        })
    }
}
