/*
 * Opens the SD-card loop recording screen for one camera: newIntent stores the camera sid under
 * PLAYBACK_SETTING_EXTRA, SingleFragmentActivity hosts the fragment returned by createFragment,
 * and onCreate sets the action bar title after the base class has built the screen.
 */
package com.garlenex.fourSecure.camTab.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

/** Host of the SD-card loop recording switch of one camera (extra PLAYBACK_SETTING_EXTRA = sid). */
class PlayBackSettingActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment = PlayBackSettingFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title is set only when the theme provides an action bar; without one, nothing
        // happens.
        supportActionBar?.title = getString(R.string.v2_cm_setting_sdrecording)
    }

    companion object {
        const val PLAYBACK_SETTING_EXTRA = "playback_setting_sid"

        fun newIntent(packageContext: Context, sid: String): Intent {
            return Intent(packageContext, PlayBackSettingActivity::class.java).apply {
                putExtra(PLAYBACK_SETTING_EXTRA, sid)
            }
        }
    }
}
