package com.garlenex.fourSecure.drawerMenu.code

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

/** Hosts the removal of PIN codes: extras array (the area's PincodeSettings) and area. */
class PinCodeRemoveActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment = PinCodeRemoveFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mToolbar.setTitle(R.string.v2_panel_pincode_setting)
    }
}
