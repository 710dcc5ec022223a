package com.garlenex.fourSecure.scanLocalDevices

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * Target of the login screen's LAN button and of the "switch to LAN" prompts, all shown only when
 * the flavor's shouldShowLanScanFragment() is true (no flavor in this tree sets it). The LAN scan
 * screen itself is not part of this tree, so the activity has no content of its own.
 */
class LanScanActivity : AppCompatActivity() {

    companion object {
        fun newIntent(packageContext: Context?): Intent {
            return Intent(packageContext, LanScanActivity::class.java)
        }
    }
}
