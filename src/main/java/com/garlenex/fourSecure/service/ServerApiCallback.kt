/*
 * Turns Retrofit callbacks into two simpler ones: the body on success, or a NetworkException on
 * failure. HTTP errors are mapped by NetworkException.from and transport errors by throwable type.
 * Both paths log the request before calling the abstract onFailure.
 */
package com.garlenex.fourSecure.service

import android.util.Log

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class ServerApiCallback<T> : Callback<T> {

    private val TAG = ServerApiCallback::class.java.simpleName

    /**
     * Receives the body of a 2xx reply, which can be null when the reply has no body.
     */
    abstract fun onResponse(call: Call<T>, response: T?)

    abstract fun onFailure(call: Call<T>, exception: NetworkException)

    override fun onResponse(call: Call<T>, response: Response<T>) {
        logRequestInfo(call)
        // Non-2xx replies arrive here, not in the Throwable onFailure, so their error bodies are
        // parsed here.
        if (!response.isSuccessful) {
            val exception = NetworkException.from(call, response)
            logResponse(exception)
            onFailure(call, exception)
        } else {
            onResponse(call, response.body())
        }
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        logRequestInfo(call, t)

        // Only an unknown host counts as no connection. Timeouts keep their own message, and any
        // other throwable gets a fixed one.
        val exception: NetworkException = when (t) {
            is UnknownHostException -> {
                NetworkException.InternetNoConnectionError(t.localizedMessage ?: "", t)
            }
            is SocketTimeoutException -> {
                NetworkException.Exception(t.localizedMessage ?: "", t)
            }
            else -> {
                NetworkException.Exception("Request failure!", t)
            }
        }
        onFailure(call, exception)
    }



    private fun logRequestInfo(call: Call<T>, t: Throwable? = null) {
        val request = call.request()
        val requestInfo = String.format("[%s] %s", request.method(), request.url())
        if (t != null) {
            Log.e(TAG, "$requestInfo\n${t.stackTraceToString()}")
        } else {
            Log.d(TAG, requestInfo)
        }
    }

    private fun logResponse(exception: NetworkException) {
        // Only ServerApiException adds its error code. Other types log toString, which gives the
        // class name and message.
        val exceptionMsg = if (exception is NetworkException.ServerApiException) {
            "Server code = ${exception.errorCode}, $exception"
        } else {
            exception.toString()
        }

        Log.e(TAG, "[Exception] $exceptionMsg")
    }

}
