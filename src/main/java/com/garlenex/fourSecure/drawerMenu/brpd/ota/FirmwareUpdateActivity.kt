/*
 * Hosts the firmware update flow, starting with DownloadFragment, which reads the firmware URL
 * from this activity's intent under EXTRA_KEY_FIRMWARE_URL. Pressing back asks for confirmation
 * and, on yes, finishes with result 2, the same code the fragment sets on failure or cancel.
 */
package com.garlenex.fourSecure.drawerMenu.brpd.ota

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.drawerMenu.brpd.UnpairActivity
import com.garlenex.fourSecure.helpers.DialogUtils

class FirmwareUpdateActivity : SingleFragmentActivity() {

    override var mCheckIdle = false
    lateinit var mDeviceMac: String

    override fun createFragment(): Fragment {
        return DownloadFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        // A missing MAC becomes an empty string, so the lateinit field is always set after
        // onCreate.
        mDeviceMac = intent.getStringExtra(UnpairActivity.EXTRA_DEVICE_MAC) ?: ""
    }

    override fun onBackPressed() {
        showConfirmExitDialog()
    }

    private fun showConfirmExitDialog() {
        DialogUtils.showCommonDialog(this, null,
            getString(R.string.v2_yes),
            getString(R.string.v2_cancel),
            getString(R.string.v2_mg_confirm_cancel),
            {
                setResult(2)
                finish()
            })
    }

    companion object {

        const val EXTRA_KEY_FIRMWARE_URL = "firmware_url"
        /**
         * Key for passing the downloaded file path from DownloadFragment to OADFragment.
         */
        const val EXTRA_KEY_FILE_PATH = "file_path"

        /**
         * The caller must add EXTRA_KEY_FIRMWARE_URL itself, or no download starts.
         */
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, FirmwareUpdateActivity::class.java)
        }
    }
}
