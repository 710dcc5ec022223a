/*
 * Hosts a panel selection fragment in a single-fragment activity, hides the toolbar on creation,
 * and sends the first Back key press to the fragment instead of the default handling.
 */
package com.garlenex.fourSecure.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.SingleFragmentActivity

class PanelSelectionActivity : SingleFragmentActivity() {

    /**
     * Set only in createFragment; reading it in onKeyDown before that has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mPanelSelectionFragment: PanelSelectionFragment

    override fun createFragment(): Fragment {
        mPanelSelectionFragment = PanelSelectionFragment.newInstance()
        return mPanelSelectionFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideToolbar(true)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true marks the press handled, so the default Back behaviour is skipped;
        // presses held down and repeating fall through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            mPanelSelectionFragment.onBackKeyPressed()
            return true
        }

        // If it wasn't the Back key or it is a repeated press, pass on to the super
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        fun newIntent(packageContext: Context): Intent = Intent(packageContext, PanelSelectionActivity::class.java)
    }
}
