/*
 * Hosts one BRPDFragment through SingleFragmentActivity and keeps a reference to it. Results for
 * the REQUEST_ENABLE_BT request code are handed straight to that fragment, and every other result
 * goes to the default handling. Pressing back simply closes the activity.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.SingleFragmentActivity

class BRPDActivity : SingleFragmentActivity() {

    /**
     * Assigned only in createFragment. Reading it before that call throws
     * UninitializedPropertyAccessException, which onActivityResult would do if a REQUEST_ENABLE_BT
     * result arrived first.
     */
    lateinit var mFragment: Fragment

    override fun createFragment(): Fragment {
        mFragment = BRPDFragment.newInstance()
        return mFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            BRPDFragment.REQUEST_ENABLE_BT -> {
                mFragment.onActivityResult(requestCode,resultCode,data)
            }
            else -> {
                super.onActivityResult(requestCode,resultCode,data)
            }
        }
    }

    companion object {
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, BRPDActivity::class.java)
        }
    }
}
