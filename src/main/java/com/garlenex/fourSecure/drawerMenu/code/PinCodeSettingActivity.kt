/*
 * Hosts the PIN code list in a single-fragment activity and titles its toolbar. newIntent builds
 * the plain explicit intent that opens it.
 */
package com.garlenex.fourSecure.drawerMenu.code

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

/** Hosts the drawer's PIN code list (drawer row code). */
class PinCodeSettingActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment = PinCodeSettingFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // mToolbar is only used after super.onCreate has run.
        mToolbar.setTitle(R.string.v2_panel_pincode_setting)
    }

    companion object {
        /**
         * The intent carries no extras.
         */
        fun newIntent(packageContext: Context): Intent = Intent(packageContext, PinCodeSettingActivity::class.java)
    }
}
