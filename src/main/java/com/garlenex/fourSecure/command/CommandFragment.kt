/*
 * Base fragment that sends REST commands through a Command object and shows one shared progress
 * dialog while counted requests are outstanding. sendRESTCommand raises mDialogCount under the
 * fragment's lock. The request that lifts the count from zero shows the dialog and starts a
 * background thread that polls mCommandSentDialogControlFlag once a second and times out through
 * finishOneCommand. clearGarbages runs on pause and before leaving the activity; it cancels
 * requests tagged with mTagString and the timer, then resets the count, flag and dialog. The
 * companion keeps at most one weakly held token-expiration listener and reads server result codes
 * to show toasts or inform that listener.
 */
package com.garlenex.fourSecure.command

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.garlenex.fourSecure.BaseFragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import java.lang.ref.WeakReference
import java.util.Timer
import org.json.JSONException
import org.json.JSONObject

open class CommandFragment : BaseFragment() {

    /**
     * Number of polling-loop passes, one second each, that the background thread allows before
     * timing out.
     */
    protected val  COMMAND_WAITING_TIME_IN_SECS = 30

    /**
     * Created in onCreate, so calling sendRESTCommand or clearGarbages before onCreate throws an
     * uninitialized-property error.
     */
    protected lateinit var mCommand: Command
    private var mValidateTokenTimer: Timer? = null
    /**
     * Every dialog in this list is dismissed in onDestroy.
     */
    var mDialogs = ArrayList<Dialog>()
    @JvmField var mCommandSentDialog: ProgressDialog? = null
    /**
     * Volatile because the UI thread and the cancel listener write it while the polling thread
     * reads it on each loop pass.
     */
    @Volatile @JvmField var mCommandSentDialogControlFlag: Boolean = false
    /**
     * Count of commands still holding the progress dialog; it is read and written only inside
     * synchronized(this).
     */
    var mDialogCount = 0

    fun startNewActivity(finishSelf: Boolean, intent: Intent) {
        // Cancels pending requests and clears the dialog before the activity finishes or changes,
        // so no callback or dialog outlives it.
        clearGarbages()
        if (finishSelf) {
            requireActivity().finish()
        }
        requireActivity().startActivity(intent)
    }

    fun finishCurrentActivity() {
        clearGarbages()
        try {
            requireActivity().finish()
        } catch (e: Exception) {
            Log.d("JNI", e.localizedMessage)
        }
    }

    fun sendRESTCommand(command: String, token: String?, params: JSONObject,
                        responseListener: VolleyResponseListener, errorListener: VolleyErrorListener, showProgressDialog: Boolean, tag: Any?) {
        // With a null tag the request uses mTagString, so clearGarbages'
        // cancelAllRequests(mTagString) cancels it; a caller-supplied tag escapes that cancel.
        mCommand.sendCommand(command, token, params, responseListener, errorListener, tag ?: mTagString)
        if (showProgressDialog == true) {
            // The check and the increment share one lock, so only the request that moves the count
            // from 0 to 1 shows the dialog; three overlapping requests give one dialog and a count
            // of 3.
            synchronized(this) {
                if (mDialogCount == 0) {
                    showCommandSentDialog()
                }
                mDialogCount += 1
            }
        }
    }

    fun showCommandSentDialog() {
        // Without an attached activity nothing is shown and no polling thread starts.
        val activity = activity ?: return
        activity.runOnUiThread(Runnable {
            mThisWeakRef.get()?.run {
                if (!isAdded) return@Runnable
                //正在發送指令，時間過長可能 取消指令並返回重試。
                mCommandSentDialog = ProgressDialog(context, R.style.ProgressDialogStyle)
                mCommandSentDialog!!.setMessage(UIHelper.getResString(R.string.v2_mg_loading))
                mCommandSentDialog!!.setCancelable(true)
                mCommandSentDialog!!.setCanceledOnTouchOutside(false)
                mCommandSentDialog!!.show()
                // A user cancel zeroes the count and clears the flag, so the polling thread leaves
                // its loop at its next check.
                mCommandSentDialog!!.setOnCancelListener { dialog ->
                    mThisWeakRef.get()?.run {
                        if (
                            !isAdded) return@setOnCancelListener
                        mCommandSentDialogControlFlag = false
                        synchronized(this@CommandFragment) { mDialogCount = 0 }
                        LogUtils.d("climax.4secure",
                                "user FORCES finishes all progress dialog, count = " + mDialogCount)
                    }
                }
            }
            return@Runnable

        })

        // The thread may start before the UI runnable has built the dialog; it waits at least a
        // second before it touches the dialog.
        val thread = Thread(Runnable {
            var loopCount = 1
            mThisWeakRef.get()?.run {
                if (!isAdded) return@Runnable
                // The loop ends when the cancel listener, clearCommandSentDialog or the timeout
                // below sets the flag to false.
                while (mCommandSentDialogControlFlag) {
                    try {
                        Thread.sleep(1000)
                        LogUtils.v("climax.4secure", Thread.currentThread().name + " waited " + loopCount + " secs")
                    } catch (e: Exception) {
                        Helper.logExecptionStackTrace(e)
                    }

                    loopCount += 1
                    // loopCount starts at 1 and rises after each one-second sleep, so the timeout
                    // fires after 29 sleeps, about 29 seconds. While other requests still hold the
                    // count above zero, the timing restarts for them.
                    if (loopCount >= COMMAND_WAITING_TIME_IN_SECS) {
                        //command sent timeout
                        LogUtils.d("climax.4secure", "-----------------command sent time out--------------------")
                        // With a count of 2 at timeout, the count drops to 1 and timing restarts;
                        // at the next timeout it drops to 0, and the dialog is dismissed.
                        if (finishOneCommand("timeout")) {
                            mCommandSentDialogControlFlag = false
                            LogUtils.d("climax.4secure", Thread.currentThread().name + " dismisses dialog")
                            mCommandSentDialog!!.dismiss()
                            break
                        }
                        loopCount = 1
                    }
                }
                LogUtils.v("climax.4secure", "-----------------break command sent thread loop--------------------")
            }

        })

        // The flag is set before start so the thread's first check sees true; otherwise the loop
        // would exit at once.
        mCommandSentDialogControlFlag = true
        thread.start()
    }

    /**
     * Takes one command off the dialog count under this fragment's lock and tells whether none is
     * left. [event] starts the log line, for example "timeout".
     */
    fun finishOneCommand(event: String): Boolean = synchronized(this) {
        // The count can go below zero, for example to -1 when a timeout follows a cancel that
        // zeroed it, and the <= 0 test still reports none left.
        mDialogCount -= 1
        LogUtils.d("climax.4secure", "$event a progress dialog, count = $mDialogCount")
        mDialogCount <= 0
    }

    fun clearCommandSentDialog() {
        // Resets the count under the lock, stops the polling loop and dismisses the dialog; the !!
        // depends on onCreate having set the dialog.
        synchronized(this) { mDialogCount = 0 }
        mCommandSentDialogControlFlag = false
        mCommandSentDialog!!.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCommand = Command()
        mValidateTokenTimer = null
        // Gives clearCommandSentDialog a dialog to dismiss even if no request ever showed one.
        mCommandSentDialog = ProgressDialog(context)
        // The tag comes from the runtime class name, so all instances of the same subclass share
        // one cancel tag.
        mTagString = javaClass.name
        mCommandSentDialogControlFlag = false
    }


    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()

        // Pausing cancels this fragment's tagged requests and dismisses its progress dialog.
        clearGarbages()
    }

    override fun onDestroy() {
        super.onDestroy()
        for (dialog in mDialogs) {
            dialog.dismiss()
        }
    }

    private fun clearGarbages() {
        mCommand.cancelAllRequests(mTagString)
        if (mValidateTokenTimer != null) {
            mValidateTokenTimer?.cancel()
            mValidateTokenTimer = null
        }
        clearCommandSentDialog()
    }
    protected lateinit var mTagString: String

    /**
     * The UI runnable, cancel listener and polling thread get the fragment through this reference
     * and stop if it is null or not added.
     */
    @JvmField val mThisWeakRef = WeakReference(this)

    /**
     * Returns the Command object itself as a tag, which is distinct from mTagString.
     */
    fun commandCancelTag(): Any? {
        return mCommand
    }

    /**
     * A JSON request built from a full URL and an explicit method, for commands sent outside
     * sendRESTCommand (e.g. a DELETE with a JSON body on an OwnHttpClientStack queue). Subclasses
     * add the headers they need.
     */
    open class RequestJSONObject(method: Int, url: String?, jsonRequest: JSONObject?,
                                 listener: Response.Listener<JSONObject?>?, errorListener: Response.ErrorListener?) :
        JsonObjectRequest(method, url, jsonRequest, listener, errorListener)

    interface TokenExpirationListener {
        fun onTokenExpired()
    }

    companion object {
        /**
         * Holds at most one entry, because each add clears the list first.
         */
        private var sTokenExpirationListeners: ArrayList<WeakReference<TokenExpirationListener>>? = null

        @Synchronized
        fun addUniqueTokenExpirationListener(listener: TokenExpirationListener) {
            // Registering a listener replaces any earlier one rather than adding to it.
            if (sTokenExpirationListeners == null) {
                sTokenExpirationListeners = ArrayList()
            } else {
                sTokenExpirationListeners!!.clear()
            }
            LogUtils.d("climax.4secure", "[CommandFragment]addUniqueTokenExpirationListener")
            sTokenExpirationListeners!!.add(WeakReference(listener))
        }

        @Synchronized
        fun clearTokenExpirationListener() {
            sTokenExpirationListeners?.clear()
            LogUtils.d("climax.4secure", "[CommandFragment]clearTokenExpirationListener")
            sTokenExpirationListeners = null
        }

        @Synchronized
        fun informTokenExpirationListener() {
            // Cleared weak references are skipped but stay in the list; only the first live
            // listener is called.
            if (sTokenExpirationListeners != null) {
                LogUtils.d("climax.4secure", "[CommandFragment]clearTokenExpirationListener, sTokenExpirationListeners:$sTokenExpirationListeners")
                val iterator = sTokenExpirationListeners!!.iterator()
                while (iterator.hasNext()) {
                    val tokenExpirationListener = iterator.next().get()

                    if (tokenExpirationListener != null) {
                        tokenExpirationListener?.onTokenExpired()
                        // Only the first live listener is informed
                        return
                    }
                }
            }
        }

        /**
         * Returns true only when "result" is true and "code" is "000" or "0"; a null object, a
         * missing "result", a false result or a JSON error all give false.
         */
        fun checkCommandResponseAndShowServerErrorToast(jsonObject: JSONObject?): Boolean {
            if (jsonObject != null) {
                try {
                    // Logs a copy with "token" removed, so the caller's object keeps its token.
                    val jsonObjCopy = JSONObject(jsonObject.toString())
                    jsonObjCopy.remove("token")
                    LogUtils.v("climax.4secure", "Command response: $jsonObjCopy")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

            }
            if (jsonObject == null || !jsonObject.has("result")) {
                return false
            }
            try {
                if (!jsonObject.getBoolean("result")) {

                    // A missing "code" or "message" throws JSONException, which is caught below
                    // and leads to false.
                    val code = jsonObject.getString("code")
                    val message = jsonObject.getString("message")
                    LogUtils.d("climax.4secure", "checkCommandResponseAndShowServerErrorToast result code = $code , $message")
                    // Code "999" shows the login-timeout toast only if the flavor allows it, but
                    // it always informs the token-expiration listener.
                    if (code == "999") {
                        if (FlavorFactory.getFlavorInstance().isShowLogoutToast) {
                            UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_login_timeout))
                        }
                        informTokenExpirationListener()
                    } else if (code == "015") {
                        UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_user_not_exist))
                    } else if (code == "011" ||
                            code == "010" ||
                            code == "996" ||
                            code == "998") {
                        // No toast for these codes
                    } else if (code == "993") {
                        UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_action_timeout))
                    } else if (code == "004" ||
                            code == "500") {
                        // No toast for these codes
                    } else if (code == "050") {
                        UIHelper.getResString(R.string.v2_mg_account_username_too_short)
                        // For "050" the toast shows the server's own message text.
                        UIHelper.showToast(message)
                    }
                } else {
                    // A true result with any other code falls through and returns false.
                    if (jsonObject.getString("code") == "000"
                            || jsonObject.getString("code") == "0") {
                        return true
                    }
                }
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            return false
        }
    }
}
