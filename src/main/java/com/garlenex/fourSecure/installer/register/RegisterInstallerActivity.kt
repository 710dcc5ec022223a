/*
 * Hosts the installer registration wizard in a single-fragment activity, titles its action bar and
 * decides what the back key does. Back pops the top back-stack entry only when its name is not one
 * of the two blocked step classes and the fragment found under that name is added and visible.
 * With an empty back stack it asks for confirmation and finishes only if the user agrees.
 * newIntent builds the intent that starts this activity.
 */
package com.garlenex.fourSecure.installer.register

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.DialogUtils

class RegisterInstallerActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return RegisterInstallerFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(getString(R.string.v2_new_installer))
    }

    override fun onBackPressed() {
        val fragmentCount = supportFragmentManager.backStackEntryCount
        if (fragmentCount > 0) {
            val entry = supportFragmentManager.getBackStackEntryAt(fragmentCount - 1)
            // The entry name is also used as the fragment tag, so steps must be pushed with their
            // class name as the back-stack name for both the block list and the lookup below to
            // match.
            if (isEnableBack(entry.name)) {
                val fragment = supportFragmentManager.findFragmentByTag(entry.name)
                // If the fragment is missing, detached or hidden, the press does nothing at all:
                // nothing is popped and no dialog is shown.
                if (fragment != null && fragment.isAdded && fragment.isVisible) {
                    supportFragmentManager.popBackStack()
                }
            }
        } else {
            // super.onBackPressed is never called, so at the root step the activity only closes
            // through the dialog's positive button.
            showExitWizzardDialog()
        }
    }

    // Going back is not allowed from the dealer selection and success steps
    private fun isEnableBack(tag: String?): Boolean {
        // A null tag, or any name other than the two listed, leaves back enabled.
        var isEnable = true

        if (tag != null) {
            when (tag) {
                RegisterInstallerDealerSelectionFragment::class.java.name,
                RegisterInstallerSuccessFragment::class.java.name -> isEnable = false
            }
        }

        return isEnable
    }

    private fun showExitWizzardDialog() {
        val message = MyApplication.instance.getString(R.string.v2_wifi_wizard_exit_alert)
        DialogUtils.showCommonDialog(this,
                positiveButtonText = MyApplication.instance.getString(R.string.v2_yes),
                negativeButtonText = MyApplication.instance.getString(R.string.v2_cancel),
                message = message,
                positiveCallback = { finish() })
    }

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, RegisterInstallerActivity::class.java)
        }
    }
}
