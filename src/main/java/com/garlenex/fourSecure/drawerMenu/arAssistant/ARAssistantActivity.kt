/*
 * Entry activity for the AR assistant. It hosts device selection as its single fragment, and
 * onCreate titles the action bar after the base setup runs.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.drawerMenu.arAssistant.arSelectDevice.ARSelectDeviceFragment

class ARAssistantActivity : SingleFragmentActivity() {

    /**
     * The assistant's first fragment is device selection, not an installation view.
     */
    override fun createFragment(): Fragment = ARSelectDeviceFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The let block runs only when an action bar exists, so no title is set without one.
        supportActionBar?.let {
            it.setTitle(getString(R.string.v2_ar_assistant))
        }
    }

    companion object {

        /**
         * Intent with no extras; the device selection fragment needs no starting data.
         */
        fun newIntent(packageContext: Context): Intent = Intent(packageContext, ARAssistantActivity::class.java)
    }
}
