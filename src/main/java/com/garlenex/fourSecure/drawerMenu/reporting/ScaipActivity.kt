/*
 * Opens SCAIP settings by supplying a new ScaipFragment to the single-fragment base activity, then
 * titles the toolbar and installs it as the support action bar.
 */
package com.garlenex.fourSecure.drawerMenu.reporting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class ScaipActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return ScaipFragment.newInstance()
    }

    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, ScaipActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.v2_setting_scaip)
        setSupportActionBar(toolbar)

    }

    /**
     * Back simply finishes this activity without calling the superclass handler.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
