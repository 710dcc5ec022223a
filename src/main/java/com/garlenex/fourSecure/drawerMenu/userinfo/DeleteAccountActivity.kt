/*
 * Hosts a DeleteAccountFragment as one screen, opened through newIntent and titled from the
 * v2_account_delete string resource.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class DeleteAccountActivity : SingleFragmentActivity() {

    companion object {
        /**
         * Builds an explicit intent for this activity with no extras, so the fragment gets no
         * arguments from the caller.
         */
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, DeleteAccountActivity::class.java);
        }
    }

    override fun createFragment(): Fragment {
        return DeleteAccountFragment.newInstance();
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        // The safe call leaves the title unset when no support action bar exists.
        supportActionBar?.setTitle(getString(R.string.v2_account_delete))
    }

}
