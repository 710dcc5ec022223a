/*
 * Hosts LoginCaptchaFragment for three entry paths and defines the intent contract callers use.
 * newIntent stores the CaptchaEntry and userId as extras under the companion keys, and onCreate
 * hides the toolbar.
 */
package com.garlenex.fourSecure.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.SingleFragmentActivity

/**
 * Hosts LoginCaptchaFragment. Receives the entry point (CaptchaEntry) and the
 * userId from the caller as intent extras.
 */
class LoginCaptchaActivity : SingleFragmentActivity() {

    enum class CaptchaEntry {
        LOGIN,
        ADD_LINKED_PANEL,
        ADD_LINKED_USER
    }

    companion object {
        const val KEY_EXTRA_CAPTCHA_ENTRY = "captcha_entry"
        const val KEY_EXTRA_USER_ID = "user_id"

        fun newIntent(packageContext: Context, entry: CaptchaEntry, userId: String): Intent {
            val intent = Intent(packageContext, LoginCaptchaActivity::class.java)
            // Enums are Serializable, so this resolves to the Serializable putExtra overload and
            // must be read back as such.
            intent.putExtra(KEY_EXTRA_CAPTCHA_ENTRY, entry)
            intent.putExtra(KEY_EXTRA_USER_ID, userId)
            return intent
        }
    }

    override fun createFragment(): Fragment {
        // A new fragment is created with no arguments, so the extras stay only on this activity's
        // intent.
        return LoginCaptchaFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCheckIdle = false
        hideToolbar(true)
    }
}
