package com.garlenex.fourSecure.command

import android.content.Context
import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.PanelStatusCenter
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.lang.ref.WeakReference

/**
 * Volley error listener class with a constructor
 *
 * @param outerclass The fragment that sent the request
 * @param mShowProgressDialog If true, the fragment's progress dialog count is decreased on error.
 * @param mCommandName The name of the command, used when reporting connection errors
 */
abstract class VolleyErrorListener(outerclass: CommandFragment?, private val mShowProgressDialog: Boolean = false, private val mCommandName: String) : Response.ErrorListener {

    /**
     * Held weakly so a pending request does not keep a closed fragment alive; a cleared reference
     * ends handling early.
     */
    private val mOuterClassRef: WeakReference<CommandFragment?> = WeakReference(outerclass)

    companion object {

        /**
         * For handleVolleyError: the failure does not log the user out.
         */
        const val REQUIRE_LOGIN_NO = false

        // 401 shows a toast only if the flavor allows it, then reports token expiry. 400, 404, 405
        // and 406 are silent. 410 sets the panel GSM to "0". Any other code shows a toast ending
        // in the code, for example "... 503".
        fun handleHTTPErrorCode(code: Int) {

            LogUtils.e("climax.4secure", "[CommandFragment][sendComand] http status code = $code")

            when (code) {
                401 -> {
                    if (FlavorFactory.getFlavorInstance().isShowLogoutToast){
                        val message = UIHelper.getResString(R.string.v2_mg_login_timeout )
                        UIHelper.showToast(message)
                    }

                    CommandFragment.informTokenExpirationListener()
                }
                400, 404, 405, 406 -> {

                }

                410 -> {

                    PanelStatusCenter.getInstace().panel.mPanelGSM = "0"

                }

                else -> {
                    val message = UIHelper.getResString(R.string.v2_mg_command_error_other_failure) + " " + code
                    UIHelper.showToast(message)
                }
            }
        }
    }

    open fun onErrorExecute(volleyError: VolleyError) {
    }

    /**
     * Offers to send the failed command again. Listeners that can resend their command override
     * this; handleVolleyError calls it when a retry is wanted.
     */
    open fun showRetryDialog(androidContext: Context) {
    }

    /**
     * Shared handling for a failed command: optionally toasts the server's error text, logs the
     * user out when requireLogin is set (REQUIRE_LOGIN_NO keeps the session), and offers a retry
     * through showRetryDialog when shouldRetry is set.
     */
    fun handleVolleyError(fragment: CommandFragment, showErrorToast: Boolean, volleyError: VolleyError,
                          commandName: String, requireLogin: Boolean, shouldRetry: Boolean) {
        LogUtils.d("climax.4secure", "[VolleyErrorListener] $commandName failed: ${volleyError.message}")
        if (showErrorToast) {
            ErrorHandler.getErrorResponse(volleyError, commandName)?.let { UIHelper.showToast(it.message) }
        }
        if (requireLogin) {
            CommandFragment.informTokenExpirationListener()
        } else if (shouldRetry && fragment.isAdded) {
            showRetryDialog(fragment.requireContext())
        }
    }

    abstract fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment)


    override fun onErrorResponse(volleyError: VolleyError) {

        val baseUrl = UIHelper.getResString(R.string.base_url)
        // Status handling runs only when the base URL contains "v2".
        if (baseUrl.contains("v2") ){
            if (volleyError.networkResponse != null){
                val networkResponse = volleyError.networkResponse

                val httpStatusCode = networkResponse.statusCode
                val mesage =  volleyError.message

                if (networkResponse == null || networkResponse.data == null) {
                    handleHTTPErrorCode(httpStatusCode)
                }
                    //connection errors returned by Server , 5xx status codes.
                else if (httpStatusCode >= 500) {
                    handleHTTPErrorCode(httpStatusCode)
                }
                    //4xx status codes
                else {

                    try {

                        val responseBody = String(volleyError.networkResponse.data, charset("utf-8"))
                        LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body = $responseBody")

                        // A body that is not a JSON object, such as an HTML error page, throws
                        // here and is handled by its status code alone.
                        val body = Gson().fromJson(responseBody, Map::class.java)

                        if (body != null) {

                            LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body json = $body")

                            if (body.containsKey("code")) {
                                // The code cast throws if the value is not a string, for example a
                                // number that Gson parsed as Double. The status is then left
                                // unhandled.
                                val errCode = body["code"] as String
                                val errorMessage = body["message"] as? String

                                if (httpStatusCode == 409 && (errCode == "007"|| errCode == "036" || errCode == "040")){

                                    // these 409 codes are not reported

                                }else{
                                    handleHTTPErrorCode(httpStatusCode)

                                }



                            }
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                        if (e is JsonSyntaxException) handleHTTPErrorCode(httpStatusCode)
                    }
                }
            }
        }


        val fragment = mOuterClassRef.get()

        // When the fragment is gone or detached, nothing below runs, including the connection
        // error toast.
        if (fragment?.isAdded != true) {
            return
        }

        // Each failed request takes one off the dialog count, and the dialog is cleared once the
        // count reaches zero.
        if (mShowProgressDialog) {
            if (fragment.finishOneCommand("on ERROR: finishes")) {
                fragment.clearCommandSentDialog()
            }
        }

        onErrorExecute(volleyError, fragment)

        // Errors with an HTTP response were already handled by status code above.
        if (volleyError.networkResponse == null) {
            // no HTTP response: report the connection error
            VolleyClient.handleVolleyClientError(mCommandName, volleyError)
        }

    }

}
