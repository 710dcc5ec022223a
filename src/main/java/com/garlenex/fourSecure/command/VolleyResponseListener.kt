package com.garlenex.fourSecure.command

import com.android.volley.Response
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * Volley response listener class with a constructor, the counterpart of VolleyErrorListener
 *
 * @param outerclass The fragment that sent the request
 * @param mShowProgressDialog If true, the fragment's progress dialog count is decreased on response.
 */
abstract class VolleyResponseListener(outerclass: CommandFragment?, private val mShowProgressDialog: Boolean = false) : Response.Listener<JSONObject> {

    /**
     * Held weakly so a pending request does not keep a closed fragment alive; a cleared reference
     * ends handling early.
     */
    private val mOuterClassRef: WeakReference<CommandFragment?> = WeakReference(outerclass)

    abstract fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment)

    override fun onResponse(response: JSONObject) {
        val fragment = mOuterClassRef.get()

        // When the fragment is gone or detached, the response is dropped.
        if (fragment?.isAdded != true) {
            return
        }

        // Each answered request takes one off the dialog count, and the dialog is cleared once the
        // count reaches zero.
        if (mShowProgressDialog) {
            if (fragment.finishOneCommand("on RESPONSE: finishes")) {
                fragment.clearCommandSentDialog()
            }
        }

        onResponseExecute(response, fragment)
    }
}
