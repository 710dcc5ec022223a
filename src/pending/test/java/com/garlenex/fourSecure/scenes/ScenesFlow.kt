package com.garlenex.fourSecure.scenes

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.testing.Screen
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** From the launcher to the main screen (account "solo" has one panel), and hosting a list as HAFragment does. */
object ScenesFlow {
    const val MAC = "00:1D:94:0A:00:02"

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    fun mainScreen(): AppCompatActivity {
        val context = RuntimeEnvironment.getApplication()
        val login = start(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        login.findViewById<EditText>(R.id.username_text_field).setText("solo")
        login.findViewById<EditText>(R.id.password_text_field).setText("solo1234")
        login.findViewById<Button>(R.id.submit_button).performClick()
        var next: Intent? = null
        check(Screen.waitUntil { next = shadowOf(login).nextStartedActivity; next?.component != null }) { "no main screen: ${Screen.texts(login)}" }
        return start(next!!) as AppCompatActivity
    }

    /** HAFragment's Scene / Rule buttons: add the list to R.id.fragmentContainer on the back stack. */
    fun host(main: AppCompatActivity, fragment: Fragment) {
        main.supportFragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment).addToBackStack(null).commit()
        Screen.waitUntil(500) { false }
    }

    /** The visible row of a list whose name_text_view shows [name]. */
    fun row(root: View, name: String): View? {
        if (root.visibility != View.VISIBLE) return null
        if (root is ViewGroup) {
            val label = root.findViewById<android.widget.TextView>(R.id.name_text_view)
            if (label != null && label.parent === root && label.text.toString() == name) return root
            for (i in 0 until root.childCount) row(root.getChildAt(i), name)?.let { return it }
        }
        return null
    }
}
