/*
 * Volley success callback for the installer logout request. It ignores the JSON body, dismisses
 * the progress dialog if it is still showing, and finishes the activity, but only while the
 * activity is not already finishing.
 */
package com.garlenex.fourSecure.helpers

import android.app.ProgressDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * Dismisses the progress dialog and finishes the activity once the installer logout request succeeds.
 */
internal class LogoutForInstallerResponseListener<T>
    (private var activityWeakReference: WeakReference<*>, private var dialogWeakReference: WeakReference<*>) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        val activity = activityWeakReference.get() as AppCompatActivity?
        if (activity != null && !activity.isFinishing) {
            // The dialog may already be gone, so a null or hidden dialog is skipped and the
            // activity is still finished.
            val dialog = dialogWeakReference.get() as ProgressDialog?
            if (dialog != null && dialog.isShowing) {
                dialog.dismiss()
            }
            activity.finish()
        }
    }
}
