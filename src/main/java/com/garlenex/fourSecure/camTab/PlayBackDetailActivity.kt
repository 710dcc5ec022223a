/*
 * Hosts a PlayBackDetailFragment for one device, identified by area, zone and MAC intent extras.
 * onCreate reads the extras before calling super.onCreate, so the fields are filled before the
 * base class's creation step runs. createFragment copies them into the fragment and keeps only a
 * weak reference to it. A non-repeated back key press is handed to the fragment instead of closing
 * the activity.
 */
package com.garlenex.fourSecure.camTab

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.LogUtils
import java.lang.ref.WeakReference

class PlayBackDetailActivity : SingleFragmentActivity(){
    private var mFragmentWeakReference: WeakReference<CommandFragment>? = null
    private var mDeviceArea: String? = null
    private var mDeviceZone: String? = null
    //vdp
    private var mVDPMac: String? = null

    override fun createFragment(): Fragment {
        // The three values are copied onto the fragment's own fields rather than passed as
        // arguments.
        val fragment = PlayBackDetailFragment.newInstance().apply {
            mDeviceArea = this@PlayBackDetailActivity.mDeviceArea
            mDeviceZone = this@PlayBackDetailActivity.mDeviceZone
            mVDPMac = this@PlayBackDetailActivity.mVDPMac
        }
        // A weak reference lets onKeyDown reach the fragment without this activity keeping it
        // alive.
        mFragmentWeakReference = WeakReference(fragment)
        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        mDeviceArea = intent.getStringExtra("IPCAM_DEVICE_AREA")
        mDeviceZone = intent.getStringExtra("IPCAM_DEVICE_ZONE")
        mVDPMac = intent.getStringExtra("IPCAM_DEVICE_MAC")
        super.onCreate(savedInstanceState)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when {
            // Only the first event of a held back key counts. It is always consumed, so the
            // activity never handles back itself. If the fragment is gone or not added, the press
            // does nothing.
            keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0 -> {
                val fragment = mFragmentWeakReference!!.get()
                if (fragment != null && fragment.isAdded) {
                    (fragment as PlayBackDetailFragment).backKeyPressed()
                }
                return true
            }
            else -> return super.onKeyDown(keyCode, event)
        }
    }

    override fun onResume() {
        super.onResume()
        LogUtils.i("climax.4secure", "[PlayBackDetailActivity][onResume]")
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtils.i("climax.4secure", "[PlayBackDetailActivity][onDestroy]")
    }

    companion object {
        /**
         * Puts exactly the three extras that onCreate reads, under the same keys.
         */
        fun newIntent(packageContext: Context, area: String, zone: String, mac: String): Intent {
            return Intent(packageContext, PlayBackDetailActivity::class.java).apply {
                putExtra("IPCAM_DEVICE_AREA", area)
                putExtra("IPCAM_DEVICE_ZONE", zone)
                putExtra("IPCAM_DEVICE_MAC", mac)
            }
        }
    }


}
