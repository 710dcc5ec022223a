/*
 * Hosts the mode widget's settings screen: the inherited single-fragment activity shows the
 * fragment returned by createFragment, and onCreate titles the action bar with the widget-setting
 * string.
 */
package com.garlenex.fourSecure.widgets.mode.configs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class ModeWidgetConfigActivity : SingleFragmentActivity() {
    companion object {
        fun newIntent(packageContext: Context) =
            Intent(packageContext, ModeWidgetConfigActivity::class.java)
    }
    override fun createFragment(): Fragment = ModeWidgetConfigFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set after super.onCreate, so it replaces any value the base class assigns to mCheckIdle
        // during its own onCreate.
        mCheckIdle = false
        supportActionBar?.title = getString(R.string.v2_widget_setting)
    }
}
