package com.garlenex.fourSecure.camTab

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.SingleFragmentActivity
import java.lang.ref.WeakReference

/**
 * Full view of one P2P/MJPEG camera (IPCamP2PDeviceDetailFragment), found by area and zone; the
 * MAC is the camera's (or the VDP's) own id. Runs in landscape (see the manifest): the fragment
 * starts its streams in a landscape layout pass. Back goes to the fragment, which hangs up first.
 */
class IPCamDeviceDetailActivity : SingleFragmentActivity() {
    private var mFragmentWeakReference: WeakReference<IPCamP2PDeviceDetailFragment>? = null
    private var mDeviceArea: String? = null
    private var mDeviceZone: String? = null
    private var mVDPMac: String? = null

    override fun createFragment(): Fragment {
        val fragment = IPCamP2PDeviceDetailFragment.newInstance().apply {
            mDeviceArea = this@IPCamDeviceDetailActivity.mDeviceArea
            mDeviceZone = this@IPCamDeviceDetailActivity.mDeviceZone
            mVDPMac = this@IPCamDeviceDetailActivity.mVDPMac
        }
        mFragmentWeakReference = WeakReference(fragment)
        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate, which calls createFragment.
        mDeviceArea = intent.getStringExtra(EXTRA_AREA)
        mDeviceZone = intent.getStringExtra(EXTRA_ZONE)
        mVDPMac = intent.getStringExtra(EXTRA_MAC)
        super.onCreate(savedInstanceState)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            val fragment = mFragmentWeakReference?.get()
            if (fragment != null && fragment.isAdded) {
                fragment.backKeyPressed()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        private const val EXTRA_AREA = "IPCAM_DEVICE_AREA"
        private const val EXTRA_ZONE = "IPCAM_DEVICE_ZONE"
        private const val EXTRA_MAC = "IPCAM_DEVICE_MAC"

        @JvmStatic
        fun newIntent(packageContext: Context, area: String, zone: String, mac: String): Intent {
            return Intent(packageContext, IPCamDeviceDetailActivity::class.java).apply {
                putExtra(EXTRA_AREA, area)
                putExtra(EXTRA_ZONE, zone)
                putExtra(EXTRA_MAC, mac)
            }
        }
    }
}
