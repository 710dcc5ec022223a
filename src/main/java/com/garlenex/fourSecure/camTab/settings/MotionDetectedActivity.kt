package com.garlenex.fourSecure.camTab.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

/** Host of the motion-detection regions screen of one camera (extra camera_sid). */
class MotionDetectedActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment = MotionDetectedFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = getString(R.string.v2_cm_motion_detection)
    }

    companion object {
        /** The fragment reads this key; an empty sid means the first camera. */
        const val EXTRA_CAMERA_SID = "camera_sid"

        fun newIntent(packageContext: Context, sid: String): Intent {
            return Intent(packageContext, MotionDetectedActivity::class.java).apply {
                putExtra(EXTRA_CAMERA_SID, sid)
            }
        }
    }
}
