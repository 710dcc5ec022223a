/*
 * Hosts the forgotten-password screen in a single-fragment activity. The fragment receives an
 * identity type converted from GlobalInfo.sLoginIdentity when the fragment is created.
 */
package com.garlenex.fourSecure.login

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.login.forgetPassword.LoginForgetPasswordFragment
import com.garlenex.fourSecure.models.user.LoginUserIdentityType

class LoginForgetPasswordActivity : SingleFragmentActivity() {
    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, LoginForgetPasswordActivity::class.java)
        }
    }

    override fun createFragment(): Fragment {
        val type =
            LoginUserIdentityType.Companion.from(GlobalInfo.sLoginIdentity)
        return LoginForgetPasswordFragment.newInstance(type)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // mCheckIdle is cleared only after the base onCreate has run, so this screen's value is
        // set after the base class's own setup.
        mCheckIdle = false
    }
}
