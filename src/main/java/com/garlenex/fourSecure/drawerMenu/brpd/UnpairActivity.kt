/*
 * Hosts UnpairFragment for one paired device, whose MAC arrives as an intent extra put there by
 * newIntent. On creation it looks up the stored binding for the current GlobalInfo MAC ID, the
 * user and the device MAC. It then shows that binding's name as the action bar title.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler

class UnpairActivity : SingleFragmentActivity() {

    private var mDeviceMac = ""
    private var mDeviceID = ""

    override fun createFragment(): Fragment {
        return UnpairFragment.newInstance(mDeviceMac)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The extra is read before super.onCreate, so createFragment gets the MAC if it runs
        // during that call. A missing extra becomes an empty string.
        mDeviceMac = intent.getStringExtra(EXTRA_DEVICE_MAC) ?: ""
        super.onCreate(savedInstanceState)

        val HAPI = GlobalInfo.sMacID
        val userID = GlobalInfo.sUserID

        val DBHandler = BRPDDatabaseHandler(this@UnpairActivity)
        val dbData = DBHandler.getBindByMac(HAPI, userID, mDeviceMac)

        supportActionBar?.let { it.title = dbData!!.name }

        hideToolbarLogo(true)
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        val EXTRA_DEVICE_MAC = "device_mac"

        fun newIntent(packageContext: Context, mac: String): Intent {
            val intent = Intent(packageContext, UnpairActivity::class.java)
            intent.putExtra(EXTRA_DEVICE_MAC, mac)
            return intent
        }
    }
}
