package com.garlenex.fourSecure.drawerMenu

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.SingleFragmentActivity

/** Hosts ByPassFragment: the one-time bypass of the faults listed in the "fault_array" extra. */
class ByPassActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment = ByPassFragment.newInstance()

    companion object {
        @JvmStatic
        fun newIntent(packageContext: Context): Intent = Intent(packageContext, ByPassActivity::class.java)
    }
}
