/*
 * Hosts the list screen for one group type. It takes the integer type from its intent, hands it to
 * GroupListFragment and titles the toolbar to match. Callers build the intent with newIntent so
 * that the extra is present.
 */
package com.garlenex.fourSecure.haTab.group

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class GroupListActivity : SingleFragmentActivity() {

    companion object {
        val GROUP_EXTRA = "groupExtra"

        /**
         * type is expected in 0..5, matching GroupFragment's row positions.
         */
        fun newIntent(packageContext: Context, type:Int): Intent {
            val intent = Intent(packageContext, GroupListActivity::class.java)
            intent.putExtra(GROUP_EXTRA, type)
            return intent
        }
    }

    private var mType:Int = 0

    /**
     * The extra must exist, because a missing one makes the cast of null to Int throw. The value
     * is also kept in mType for onCreate.
     */
    override fun createFragment(): Fragment {
        mType = intent.getSerializableExtra(GROUP_EXTRA) as Int
        return GroupListFragment.newInstance(intent.getSerializableExtra(GROUP_EXTRA) as Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        // mType stays 0 unless createFragment has run. Values outside 0..5 leave the toolbar title
        // unchanged.
        when (mType) {
            0 -> {
                toolbar.setTitle(getString(R.string.v2_filter_switch))
            }
            1 -> {
                toolbar.setTitle(getString(R.string.v2_de_type_dimmer))
            }
            2 -> {
                toolbar.setTitle(getString(R.string.v2_de_type_hue))
            }
            3 -> {
                toolbar.setTitle(getString(R.string.v2_de_type_shutter))
            }
            4 -> {
                toolbar.setTitle(getString(R.string.v2_de_type_radiator))
            }
            5 -> {
                toolbar.setTitle(getString(R.string.v2_de_type_thermostat))
            }
        }

        setSupportActionBar(toolbar)
        hideToolbarLogo(true)
    }
}
