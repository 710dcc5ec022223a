/*
 * Returns to LoginActivity by treating the view as a Fragment, starting the activity and finishing
 * the host. If the view is not a Fragment or is detached, nothing happens.
 */
package com.garlenex.fourSecure.login.forgetPassword

import android.content.Intent
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.login.LoginActivity

class LoginForgetPasswordRouter(override var view: LoginForgetPasswordContract.View?): LoginForgetPasswordContract.Router {
    override fun navigateToLoginActivity() {
        val fragment = this.view as? Fragment ?: return
        fragment.activity?.let { activity ->
            val intent = Intent()
            intent.setClass(activity, LoginActivity::class.java)
            fragment.startActivity(intent)
            activity.finish()
        }
    }
}
