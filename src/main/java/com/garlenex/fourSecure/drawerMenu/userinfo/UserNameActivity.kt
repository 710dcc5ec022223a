/*
 * Hosts UserNameFragment on a single-fragment screen and sets the action bar title to the name
 * string; newIntent builds a plain intent with no extras.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class UserNameActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return UserNameFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // supportActionBar is null when no action bar is present, so the title is set through a
        // safe call and is then skipped.
        val objActionBar = supportActionBar
        objActionBar?.title = getString(R.string.v2_name)
    }

    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, UserNameActivity::class.java)
        }
    }
}
