/*
 * Logs resume and destroy events under the subclass name and hands the fragment to the leak
 * watcher once its view is gone.
 */
package com.garlenex.fourSecure

import android.content.Context

import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.helpers.LogUtils

open class BaseFragment : Fragment() {

    /**
     * Returns a non-null Context; the !! throws NullPointerException when called while the
     * fragment is detached.
     */
    override fun getContext(): Context {
        return super.getContext() !!
    }


    override fun onDestroyView() {
        super.onDestroyView()

        // Leak Canary
        val refWatcher = MyApplication.getRefWatcher(requireActivity())
        if (refWatcher != null) {
            refWatcher!!.watch(this)
        }
    }

    override fun onResume() {
        super.onResume()
        LogUtils.i("climax.4secure", "[" + this.javaClass.simpleName + "][onResume] ")
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtils.w("climax.4secure", "[" + this.javaClass.simpleName + "][onDestroy] ")
    }


}
