/*
 * Hosts the installer main fragment and sends the hardware back key to that fragment instead of
 * the default handling. createFragment stores the fragment it builds, so it must run before any
 * key event reaches onKeyDown.
 */
package com.garlenex.fourSecure.installer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent

import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.SingleFragmentActivity

class InstallerMainActivity : SingleFragmentActivity() {

    private lateinit var mInstallerMainFragment: InstallerMainFragment

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, InstallerMainActivity::class.java)
        }
    }

    override fun createFragment(): Fragment {
        mInstallerMainFragment = InstallerMainFragment()
        return mInstallerMainFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only the first back event is consumed; auto-repeated back events and all other keys go
        // to the default handling.
        return if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            if (mInstallerMainFragment != null) mInstallerMainFragment.onBackKeyPressed()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }
}
