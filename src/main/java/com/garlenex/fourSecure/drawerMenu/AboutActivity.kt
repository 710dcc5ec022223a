package com.garlenex.fourSecure.drawerMenu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

/** The drawer's About page: hosts AboutFragment under a toolbar titled "About". */
class AboutActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment = AboutFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.v2_about)
        setSupportActionBar(toolbar)
    }

    companion object {
        fun newIntent(packageContext: Context?): Intent = Intent(packageContext, AboutActivity::class.java)
    }
}
