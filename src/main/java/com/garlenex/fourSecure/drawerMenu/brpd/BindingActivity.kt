/*
 * Opens the zone-binding screen for one device. The device MAC and name travel as intent extras
 * from newIntent into onCreate, and from there into BindingFragment.newInstance. The back key is
 * intercepted so that leaving the screen needs confirmation in a dialog.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.DialogUtils

class BindingActivity : SingleFragmentActivity() {
    private var mDeviceMac = ""
    private var mDeviceName = ""

    override fun createFragment(): Fragment {
        return BindingFragment.newInstance(mDeviceMac,mDeviceName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The extras are read before super.onCreate, so the fields already hold the intent values
        // if createFragment runs during that call. A missing extra becomes an empty string.
        mDeviceMac = intent.getStringExtra(EXTRA_DEVICE_MAC) ?: ""
        mDeviceName = intent.getStringExtra(EXTRA_DEVICE_NAME) ?: ""
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.v2_de_brpd_zone_binding)
        hideToolbarLogo(true)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is consumed by returning true. onBackPressed runs only when the user
        // confirms the exit alert, and cancelling keeps the screen open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DialogUtils.showCommonDialog( this,null, MyApplication.instance.getString(R.string.v2_ok) ,MyApplication.instance.getString(R.string.v2_cancel),MyApplication.instance.getString(R.string.v2_wifi_wizard_exit_alert), {
                this@BindingActivity.onBackPressed()
            })
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        val EXTRA_DEVICE_MAC = "device_mac"
        val EXTRA_DEVICE_NAME = "device_name"

        /**
         * Puts both values under the keys that onCreate reads back, so the two sides must keep
         * using the same constants.
         */
        fun newIntent(packageContext: Context, mac: String, name: String): Intent {
            val intent = Intent(packageContext, BindingActivity::class.java)
            intent.putExtra(EXTRA_DEVICE_MAC,mac)
            intent.putExtra(EXTRA_DEVICE_NAME,name)
            return intent
        }
    }
}
