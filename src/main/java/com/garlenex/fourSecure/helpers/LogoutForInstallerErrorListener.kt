/*
 * Volley error callback for the installer logout request. While the activity is alive, it closes
 * the progress dialog if it is shown and then finishes the activity.
 */
package com.garlenex.fourSecure.helpers

import android.app.ProgressDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.android.volley.VolleyError
import java.lang.ref.WeakReference

/**
 * Dismisses the progress dialog and finishes the activity when the installer logout request fails.
 */
internal class LogoutForInstallerErrorListener
    (private var activityWeakReference: WeakReference<*>, private var dialogWeakReference: WeakReference<*>) : Response.ErrorListener {

    // The error value is not inspected, so every kind of failure takes the same path.
    override fun onErrorResponse(error: VolleyError) {
        // A weak reference may already be cleared and give null. The casts assume an
        // AppCompatActivity and a ProgressDialog.
        val activity = activityWeakReference.get() as AppCompatActivity?
        if (activity != null && !activity.isFinishing) {
            val dialog = dialogWeakReference.get() as ProgressDialog?
            if (dialog != null && dialog.isShowing) {
                dialog.dismiss()
            }
            activity.finish()
        }
    }
}
