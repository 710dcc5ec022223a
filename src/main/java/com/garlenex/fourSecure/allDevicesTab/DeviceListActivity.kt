/*
 * Hosts DeviceListFragment in the single-fragment activity and titles the screen from the panel
 * mode in its launch intent. newIntent stores the mode as an extra, and onCreate reads it back
 * after super.onCreate, mapping each known mode to a string resource.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class DeviceListActivity: SingleFragmentActivity() {

    override var mCheckIdle: Boolean = false

    companion object {
        // for fragment intent extra
        const val EXTRA_KEY_PANEL_MODE = "panel_mode"

        /**
         * PanelMode is stored through the Serializable overload of putExtra, matching the
         * getSerializableExtra read in onCreate.
         */
        fun newIntent(packageContext: Context, panelMode : DeviceListFragment.PanelMode) : Intent {
            // onCreate picks the title from the intent extra set below; an intent without it
            // shows an empty title.
            return Intent(packageContext, DeviceListActivity::class.java).apply {
                putExtra(EXTRA_KEY_PANEL_MODE, panelMode)
            }
        }
    }

    override fun createFragment(): Fragment {
        return DeviceListFragment.instance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The safe cast turns a missing or foreign extra into null, which lands in the else
        // branch; e.g. EXCLUSION_MODE yields v2_setting_exclusion, while no extra yields an empty
        // title.
        val title: CharSequence? = when(intent.getSerializableExtra(EXTRA_KEY_PANEL_MODE) as? DeviceListFragment.PanelMode){
            DeviceListFragment.PanelMode.LEARNING_MODE -> getString(R.string.v2_setting_add)
            DeviceListFragment.PanelMode.EXCLUSION_MODE -> getString(R.string.v2_setting_exclusion)
            else -> ""
        }
        supportActionBar
        if(title !=null)  setTitle(title)
    }
}
