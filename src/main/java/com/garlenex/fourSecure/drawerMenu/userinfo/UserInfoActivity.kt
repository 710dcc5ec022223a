package com.garlenex.fourSecure.drawerMenu.userinfo

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.SingleFragmentActivity

/**
 * Hosts the account page (UserInfoFragment). Callers may add the extra "avatar_url"
 * (UserInfoFragment.EXTRA_KEY_AVATAR_URL), which the fragment reads from this activity's intent.
 */
class UserInfoActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return UserInfoFragment.newInstance()
    }

    companion object {
        fun newIntent(packageContext: Context?): Intent {
            return Intent(packageContext, UserInfoActivity::class.java)
        }
    }
}
