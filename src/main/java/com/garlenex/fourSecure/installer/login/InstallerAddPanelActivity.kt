/*
 * Hosts InstallerAddPanelFragment for either adding or editing a panel, a choice that newIntent
 * stores in the intent and onCreate reads back to pick the title. Back presses pop the fragment
 * back stack one entry at a time. They are swallowed while the top entry is the registration
 * success screen or its fragment is not visible, and only an empty stack lets the activity close.
 */
package com.garlenex.fourSecure.installer.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.installer.register.RegisterInstallerSuccessFragment

class InstallerAddPanelActivity : SingleFragmentActivity() {

    enum class Operation {
        ADD,
        EDIT,
    }

    override fun createFragment(): Fragment {
        return InstallerAddPanelFragment()
    }

    private var mOperation = Operation.ADD

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads back the enum that newIntent stored as Serializable, so the intent must carry this
        // extra.
        mOperation = intent.extras?.getSerializable(EXTRA_KEY_OPERATION) as Operation

        supportActionBar?.apply {
            title = when (mOperation) {
                Operation.ADD -> getString(R.string.v2_samp_add_panel)
                // EDIT builds its title from two separate strings joined by one space.
                Operation.EDIT -> String.format("%s %s", getString(R.string.v2_edit), getString(R.string.v2_panel))
            }
        }
    }

    override fun onBackPressed() {
        supportFragmentManager.apply {
            val backStackEntryCount = backStackEntryCount
            // Back-stack entry names double as fragment tags here, so each push must use the same
            // string for both.
            if (backStackEntryCount > 0) {
                val backStackEntryAt = getBackStackEntryAt(backStackEntryCount - 1)
                val tag = backStackEntryAt.name
                if (isEnableBack(tag)) {
                    val childAt: Fragment? = findFragmentByTag(tag)
                    if (childAt != null && childAt.isAdded && childAt.isVisible) {
                        supportFragmentManager.popBackStack()
                    }
                }
            } else {
                // The default handling runs only when the stack is empty.
                super.onBackPressed()
            }
        }
    }

    private fun isEnableBack(tag: String?): Boolean {
        // Compares against the fully qualified class name, so the success fragment must be pushed
        // under that exact name to block back.
        return tag != RegisterInstallerSuccessFragment::class.java.name
    }

    companion object {
        const val EXTRA_KEY_PANEL_INFO = "panel_info"
        const val EXTRA_KEY_OPERATION = "operation"

        fun newIntent(context: Context, operation: Operation): Intent {
            val intent = Intent(context, InstallerAddPanelActivity::class.java)
            intent.putExtra(EXTRA_KEY_OPERATION, operation)
            return intent
        }
    }
}
