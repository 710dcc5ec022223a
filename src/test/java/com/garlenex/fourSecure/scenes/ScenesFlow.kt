package com.garlenex.fourSecure.scenes

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.haTab.HaFlow
import com.garlenex.fourSecure.testing.Flows
import com.garlenex.fourSecure.testing.Screen
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** From the launcher to the automation tab's scene or rule page (account "solo": one panel, Cottage), and the editors. */
object ScenesFlow {
    const val MAC = "00:1D:94:0A:00:02"

    fun start(intent: Intent): Activity = Flows.start(intent)

    /** Logs in as solo, picks the automation tab and taps its Scene (or Rule) button. */
    fun open(button: Int): Activity {
        val main = HaFlow.mainScreen()
        HaFlow.hubPage(main, button)
        Screen.waitUntil(300) { false }
        return main
    }

    /** The shown list row whose name_text_view reads [name]. */
    fun row(activity: Activity, name: String): View? {
        fun lists(v: View): List<RecyclerView> = when {
            !v.isShown -> emptyList()
            v is RecyclerView -> listOf(v)
            v is ViewGroup -> (0 until v.childCount).flatMap { lists(v.getChildAt(it)) }
            else -> emptyList()
        }
        for (list in lists(activity.window.decorView)) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            for (i in 0 until list.childCount) {
                val child = list.getChildAt(i)
                if (child.findViewById<TextView>(R.id.name_text_view)?.text?.toString() == name) return child
            }
        }
        return null
    }

    /** Long-presses the row showing [name], picks Delete and confirms with OK. */
    fun delete(activity: Activity, name: String) {
        row(activity, name)!!.performLongClick()
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        menu.listView.performItemClick(null, 0, 0)
        Screen.waitUntil(200) { false }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok_button).performClick()
    }

    /** Chooses the item reading [text] in [spinner], as a tap in its drop-down does. */
    fun select(spinner: Spinner, text: String) {
        val i = (0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString() == text }
        spinner.setSelection(i)
        Screen.waitUntil(200) { false }
    }

    /** Starts the editor [from] asked for with startActivityForResult, lets [fill] work it, taps Save and hands the result back. */
    fun edit(from: Activity, fill: (Activity) -> Unit) {
        val request = shadowOf(from).nextStartedActivityForResult
        val editor = start(request.intent)
        fill(editor)
        editor.findViewById<View>(R.id.save_button).performClick()
        check(editor.isFinishing) { "editor stays open: ${Screen.texts(editor)}" }
        shadowOf(from).receiveResult(request.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        Screen.waitUntil(200) { false }
    }
}
