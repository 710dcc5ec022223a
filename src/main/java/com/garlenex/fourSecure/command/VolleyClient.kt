/*
 * Wraps one Volley request queue that sends commands and reports their failures. Requests passed
 * to addToRequestQueue get a 30-second timeout, no retries and no caching before they are queued,
 * and cancelAllRequests can later drop them by tag. The companion's error handler logs the failed
 * command and any HTTP status. It then maps no-connection, network and timeout errors to string
 * resources shown as toasts.
 */
package com.garlenex.fourSecure.command

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.Volley
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

open class VolleyClient(context: Context) {

    /**
     * Uses the application context rather than the one passed in, so the queue follows the app's
     * lifetime.
     */
    val requestQueue : RequestQueue = Volley.newRequestQueue(context.applicationContext)

    companion object{
        /**
         * Handles VolleyClient errors
         */
        fun handleVolleyClientError(command:String, error: VolleyError){


            LogUtils.e("climax.4secure", "[VolleyClient] command + $command Error: ${error.javaClass}, ${error.message}")

            // networkResponse is null when no HTTP reply arrived, as on connection failures, so
            // the status code is logged only when one exists.
            if ( error.networkResponse != null){
                LogUtils.e("climax.4secure", "[VolleyClient] http status code = ${error.networkResponse.statusCode}, message = ${error.message}")
            }

            // NoConnectionError is a subclass of NetworkError in Volley, so it must stay above the
            // NetworkError branch to be matched. Types not listed here, such as auth failures, are
            // only logged.
            when(error){
                is NoConnectionError -> {
                    //HTTP REQUEST NO CONNECTION
                    val message = UIHelper.getResString(R.string.v2_mg_no_connection_error)
                    UIHelper.showToast(message)
                }
                is ServerError, is ParseError -> {
                    //SERVER OR PARSE ERROR
                    val serverError = UIHelper.getResString(R.string.v2_mg_connection_error_server_error)
                    if (error.networkResponse != null){
                        val message = "(${error.networkResponse.statusCode}) $serverError"

                    }
                }
                is NetworkError -> {
                    val networkError = UIHelper.getResString(R.string.v2_mg_no_connection_error)
                    UIHelper.showToast(networkError)
                }
                is TimeoutError ->{
                    val timeOutError = UIHelper.getResString(R.string.v2_mg_connection_error_timeout_error)
                    UIHelper.showToast(timeOutError)
                }
                else -> {

                }
            }
        }

    }

    /**
     * Removes every queued or running request whose tag equals this one; only requests tagged with
     * that object are affected.
     */
    fun cancelAllRequests(tag:Any) {
        LogUtils.d("climax.4secure", "[VolleyClient] cancels all requests for ${tag.toString()}")
        requestQueue.cancelAll(tag)
    }

    open fun <T> addToRequestQueue(req: Request<T>){
        val socketTimeout = 30000 // 30 seconds
        // With zero retries and a backoff multiplier of 1.0, a request makes one attempt and fails
        // with a TimeoutError after 30000 ms.
        req.retryPolicy = DefaultRetryPolicy(
            socketTimeout,
            0,
            1.0f)
        // With caching off, every command goes out on the network rather than being answered from
        // Volley's cache.
        req.setShouldCache(false)
        requestQueue.add(req)
    }




}
