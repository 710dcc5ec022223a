/*
 * Gives page scripts four callable methods: logout, a back press, and two broadcasts,
 * RWD_BACK_TO_LIST and RWD_DONE_LOADING, for receivers elsewhere.
 */
package com.garlenex.fourSecure.installer

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.UIHelper

class JSInterface(val activity: SingleFragmentActivity, val context: Context) {
    @JavascriptInterface
    fun Logout() {
        UIHelper.logout(activity, null)
    }

    @JavascriptInterface
    fun BackToHAList() {
        // Bridge methods run on a WebView background thread, so the back press is posted to the UI
        // thread.
        activity.runOnUiThread {
            activity.onBackPressed()
        }
    }

    @JavascriptInterface
    fun BackToSceneRuleList() {
        val intent = Intent()
        intent.action = Constants.RWD_BACK_TO_LIST
        context.sendBroadcast(intent)
    }

    @JavascriptInterface
    fun DoneLoading() {
        val intent = Intent()
        intent.action = Constants.RWD_DONE_LOADING
        context.sendBroadcast(intent)
    }
}
