/*
 * Shows the radiator offset fragment as the single fragment of this screen and titles the action
 * bar with the details string. newIntent builds the intent that opens it.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail.radiator

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class RadiatorOffsetActivity : SingleFragmentActivity() {

    companion object {
        fun newIntent(packageContext: Context) =
            Intent(packageContext, RadiatorOffsetActivity::class.java)
    }

    override fun createFragment(): Fragment {
        // newInstance takes no arguments, so nothing from the launching intent is handed to the
        // fragment here.
        return RadiatorOffsetFragment.newInstance()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe call leaves the title unset when there is no action bar.
        supportActionBar?.title = getString(R.string.v2_details)
    }
}
