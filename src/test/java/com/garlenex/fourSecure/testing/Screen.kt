package com.garlenex.fourSecure.testing

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garlenex.fourSecure.R
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What a person sees and does on a screen under Robolectric: visible texts, typing, clicks, waiting for answers. */
object Screen {
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    /** The visible, non-blank texts under [root]. */
    fun texts(root: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** The visible view showing [text], under [root]. */
    fun find(root: View, text: String): View? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** The list row (a RecyclerView's child) that shows [text]. */
    fun row(activity: Activity, text: String): View? {
        var v: View? = find(activity.window.decorView, text) ?: return null
        while (v != null && v.parent !is androidx.recyclerview.widget.RecyclerView) v = v.parent as? View
        return v
    }

    /** The camera tab's cell (cam1 to cam8) that shows [text]. */
    fun cameraCell(activity: Activity, text: String): View =
        listOf(R.id.cam1, R.id.cam2, R.id.cam3, R.id.cam4, R.id.cam5, R.id.cam6, R.id.cam7, R.id.cam8)
            .map { activity.findViewById<View>(it) }.first { texts(it).contains(text) }

    /**
     * Lets time pass on the main looper (frames, timers, answers) until [done] holds, while the
     * stand-in server answers on its own threads. It gives up once [timeoutMs] have passed on the
     * wall clock and on the looper's clock both, so on a busy machine, where a round takes longer,
     * the app's posted delays still pass.
     */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        var looperMs = 0L
        while (System.currentTimeMillis() < end || looperMs < timeoutMs) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            looperMs += 20
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }
}
