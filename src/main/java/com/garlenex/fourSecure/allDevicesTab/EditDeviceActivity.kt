/*
 * Hosts EditDeviceFragment and builds its launch intent, which carries a list of device infos and
 * an entry-point type under the two companion keys. The screen title is the fixed text "Device
 * Info", whatever the extras hold.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

import java.util.ArrayList

class EditDeviceActivity : SingleFragmentActivity() {

    companion object {

        val EXTRA_KEY_DEVICE_INFOS = "device_infos"
        val EXTRA_KEY_ENTRY_POINT = "entry_point"

        /**
         * Both values travel through the Serializable overload of putExtra, so each DeviceInfo in
         * the list must be serializable when the intent is marshalled.
         */
        fun newIntent(packageContext: Context, deviceInfos: ArrayList<EditDeviceFragment.DeviceInfo>, entryPointType: EditDeviceFragment.EntryPointType): Intent {
            val intent = Intent(packageContext, EditDeviceActivity::class.java)
            intent.putExtra(EXTRA_KEY_DEVICE_INFOS, deviceInfos)
            intent.putExtra(EXTRA_KEY_ENTRY_POINT, entryPointType)
            return intent
        }
    }

    override fun createFragment(): Fragment {
        return EditDeviceFragment.instance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val title = "Device Info"

        supportActionBar

        if(title !=null)  setTitle(title)
    }
}
