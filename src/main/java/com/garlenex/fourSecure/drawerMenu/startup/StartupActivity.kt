package com.garlenex.fourSecure.drawerMenu.startup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

/**
 * Hosts StartupFragment. Callers add the extra "tabs" (StartupFragment.EXTRA_KEY_TABS, the shown
 * tabs' startup numbers), which the fragment reads from this activity's intent.
 */
class StartupActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment = StartupFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.v2_hd_startup_page)
        setSupportActionBar(toolbar)
    }

    companion object {
        fun newIntent(packageContext: Context?): Intent = Intent(packageContext, StartupActivity::class.java)
    }
}
