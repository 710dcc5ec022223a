/*
 * Opens a single-fragment screen for naming a device, with a toolbar titled from the v2_de_name
 * string. newIntent stores area, zone, sid and the current device name as string extras under the
 * companion keys.
 */
package com.garlenex.fourSecure.drawerMenu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class SetDeviceNameActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return SetDeviceNameFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        toolbar.title = resources.getString(R.string.v2_de_name)
        // The title is set on the Toolbar object before it becomes the support action bar.
        setSupportActionBar(toolbar)
    }

    companion object {
        val EXTRA_DEVICE_NAME = "device_name"
        val EXTRA_DEVICE_AREA = "device_area"
        val EXTRA_DEVICE_ZONE = "device_zone"
        val EXTRA_DEVICE_SID = "device_sid"
        /**
         * All four values are stored as String extras, so a reader must use getStringExtra with
         * these keys. The parameter order (area, zone, sid, name) differs from the order in which
         * the keys are declared.
         */
        fun newIntent(packageContext: Context, area: String, zone: String, sid: String, deviceName : String): Intent {
            val intent = Intent(packageContext, SetDeviceNameActivity::class.java)
            intent.putExtra(EXTRA_DEVICE_AREA, area)
            intent.putExtra(EXTRA_DEVICE_ZONE, zone)
            intent.putExtra(EXTRA_DEVICE_SID, sid)
            intent.putExtra(EXTRA_DEVICE_NAME, deviceName)
            return intent
        }
    }
}
