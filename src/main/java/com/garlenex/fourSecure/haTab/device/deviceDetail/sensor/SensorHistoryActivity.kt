/*
 * Hosts SensorHistoryFragment as the single fragment of the screen and sets the action bar title
 * to the details string.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail.sensor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class SensorHistoryActivity : SingleFragmentActivity() {
    companion object {
        /**
         * Gives callers an Intent that opens this activity.
         */
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, SensorHistoryActivity::class.java)
        }
    }

    override fun createFragment(): Fragment {
        return SensorHistoryFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The title is set after super.onCreate, and the safe call skips it when there is no
        // action bar.
        this.supportActionBar?.title = getString(R.string.v2_details)
    }
}
