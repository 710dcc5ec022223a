package com.garlenex.fourSecure.drawerMenu.code

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

/** Hosts the PIN code form: a new code (extras area, no) or an edit (also username, pincode, latch). */
class PinCodeAddActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment = PinCodeAddFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mToolbar.setTitle(R.string.v2_panel_pincode_setting)
    }
}
