/*
 * Opens the keypad screen hosting WidgetKeypadFragment when a widget mode button is tapped, with
 * the toolbar hidden.
 */
package com.garlenex.fourSecure.widgets.mode

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.SingleFragmentActivity

class WidgetKeypadActivity : SingleFragmentActivity() {

    companion object {
        fun newIntent(packageContext: Context) = Intent(packageContext, WidgetKeypadActivity::class.java).apply {
            // A new task is required because widget taps start this activity from outside any
            // existing activity.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
    }

    override fun createFragment(): Fragment {
        return WidgetKeypadFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCheckIdle = false
        hideToolbar(true)
    }
}
