/*
 * Handles the result of a translation info lookup as a function object, so it can be passed
 * wherever a Result callback is expected. On success it builds a GET request for the URL carried
 * in the result and queues it on the shared Volley client. TranslationResponseListener receives
 * the response along with the fragment and the original result. A failed lookup and a failed
 * download are only logged, so nothing is retried or reported to the user.
 */
package com.garlenex.fourSecure.login

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.InputStreamVolleyRequest
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.Result
import com.garlenex.fourSecure.models.translation.TranslInfoData
import com.garlenex.fourSecure.services.networking.NetworkException
import com.garlenex.fourSecure.services.networking.NetworkVolleyClient
import java.util.HashMap

internal class TranslationResultHandler(private val fragment: LoginFragment) :
    (Result<TranslInfoData, NetworkException>) -> Unit {

    override fun invoke(result: Result<TranslInfoData, NetworkException>) {
        when (result) {
            is Result.Success -> {
                LogUtils.d(fragment.TAG, "[getTranslInfo] Success")

                /**
                 * Status : 2
                 * Process : Client send Request for Download Translation Content via uri
                 */
                LogUtils.d(fragment.TAG, "🌏 [Step2] 🌐...➡️...🖥 Download tranlation from server ")

                val downloadTranslationRequestMap = HashMap<String, String>()
                val headers = HashMap<String, String>()

                // Both maps are passed empty, so the request adds no headers or extra parameters.
                // A null error message is logged as an empty string.
                val downloadTranslationRequest = InputStreamVolleyRequest(
                    Request.Method.GET,
                    result.data.url,
                    TranslationResponseListener(fragment, result),
                    Response.ErrorListener { error: VolleyError ->
                        LogUtils.e(fragment.TAG, "[Download] Failure : ${error.localizedMessage ?: ""}")
                    },
                    headers,
                    downloadTranslationRequestMap
                )

                // Queueing returns at once, so invoke finishes before the download does.
                with(NetworkVolleyClient) { addToRequestQueue(downloadTranslationRequest) }
            }
            is Result.Failure -> LogUtils.e(fragment.TAG, "[getTranslInfo] Failure : ${result.exception.errorMessage}")
        }

    }
}
