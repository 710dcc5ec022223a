/*
 * Sends server API calls through a shared Volley request queue and hands each outcome to the
 * caller's callback as a Result. request builds the URL from baseUrl plus the route endpoint and
 * puts the parameters in the query string for GET or in a JSON body otherwise. A response counts
 * as Success only when its JSON "result" field is true. Volley errors become connection, timeout,
 * bare HTTP status or server-reported exceptions. The endpoint methods build a ServerApiHttpRoute,
 * some from the mutable authToken in this singleton, and either forward the raw JSON or unpack its
 * "data" field.
 */
package com.garlenex.fourSecure.services.networking.http

import android.net.Uri
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Result
import com.garlenex.fourSecure.models.User
import com.garlenex.fourSecure.models.translation.TranslInfoData
import com.garlenex.fourSecure.models.widgets.ModeControlParams
import com.garlenex.fourSecure.models.widgets.PanelModeInfo
import com.garlenex.fourSecure.models.widgets.SceneApplyParams
import com.garlenex.fourSecure.services.networking.NetworkException
import com.garlenex.fourSecure.services.networking.NetworkVolleyClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object DefaultServerApiNetworkService : ServerApiNetworkService {
    private val mVolleyClient = NetworkVolleyClient

    /**
     * Read from a string resource when the object is first used; request joins it to the endpoint
     * by plain concatenation, so no slash is inserted between them.
     */
    override var baseUrl: String = UIHelper.getResString(R.string.base_url)
    /**
     * Empty until something assigns it. getTranslInfo, getARDeviceInfo and doPostAreaName copy its
     * current value into their route when they are called, so a later change does not affect
     * requests already queued.
     */
    override var authToken: String = ""

    private val TAG = javaClass.simpleName

    /**
     * Returns at once after queueing; responseCallback runs later from exactly one of the two
     * listeners below.
     */
    override fun request(route: HttpRoute, responseCallback: (Result<JSONObject, NetworkException>) -> Unit) {
        var requestUrl = baseUrl + route.endPoint

        // Only GET puts parameters in the URL; every other method sends them as the JSON body
        // built in getBody.
        if (route.method == HttpMethod.GET) {
            requestUrl = appendQueryParamsIntoUrl(requestUrl, route.parameters)
        }

        val httpRequest = object : StringRequest(
            route.method.rawValue,
            requestUrl,
            // listen success
            Response.Listener {
                LogUtils.d(TAG, "response: $it")

                try {
                    val result = JSONObject(it)
                    // A missing "result" field is read as false, so a well-formed reply without it
                    // is reported as a Failure built from "code" and "message".
                    val isSuccess = result.optBoolean("result", false)
                    val resultCode = result.optString("code")
                    val resultMsg = result.optString("message")

                    if (isSuccess) {
                        // The whole reply object is passed on, not just its "data" field; callers
                        // that need the payload unpack it themselves.
                        responseCallback(Result.Success(result))
                    } else if (!isSuccess) {
                        responseCallback(Result.Failure(ServerApiNetworkException.from(resultCode, message = resultMsg)))
                    }
                } catch (e: JSONException) {
                    val errMsg = e.message ?: ""
                    LogUtils.e(TAG, "error: $errMsg")
                    responseCallback(Result.Failure(ServerApiNetworkException.JSONParsingError(e.hashCode().toString(), errMsg)))
                }
            },
            // listen failure
            Response.ErrorListener {
                val errMsg = it.message ?: ""
                val httpStatusCode = it.networkResponse?.statusCode
                LogUtils.w(TAG, "error: $errMsg")
                LogUtils.w(TAG, "httpStatusCode: $httpStatusCode")

                // No status code means no HTTP response arrived, so the error is sorted by its
                // Volley type. NoConnectionError and NetworkError share one localized message,
                // TimeoutError gets its own, and anything else keeps Volley's message.
                if (httpStatusCode == null) {
                    val error = when (it) {
                        is NoConnectionError, is NetworkError -> ServerApiNetworkException.InternetNoConnectionError(it.hashCode(),
                            MyApplication.instance.getString(R.string.v2_mg_no_connection_error))
                        is TimeoutError -> ServerApiNetworkException.ActionTimeOut(MyApplication.instance.getString(R.string.v2_mg_action_timeout))
                        else -> NetworkException(errMsg)
                    }
                    responseCallback(Result.Failure(error))
                } else {
                    val body = it.networkResponse?.data
                    if (body == null) {
                        val error = ServerApiNetworkException.HttpNetworkError(httpStatusCode, errMsg)
                        // A status without a body cannot be parsed, so only the status and
                        // Volley's message are reported.
                        return@ErrorListener responseCallback(Result.Failure(error))
                    }

                    try {
                        // Kotlin's String(ByteArray) decodes as UTF-8.
                        val bodyMsg = String(body)
                        LogUtils.d(TAG, "body: $bodyMsg")

                        // Unlike the success path, this passes the route as well as the parsed
                        // body to ServerApiNetworkException.from.
                        val error = ServerApiNetworkException.from(route, JSONObject(bodyMsg))
                        responseCallback(Result.Failure(error))
                    } catch (e: JSONException) {
                        val errMsgJSONException = e.message ?: ""
                        LogUtils.w(TAG, "error: $errMsg")
                        responseCallback(Result.Failure(ServerApiNetworkException.JSONParsingError(e.hashCode().toString(), errMsgJSONException)))
                    }
                }
            }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                // Only the route's headers are sent; Volley's default header map is replaced
                // rather than extended.
                return route.httpHeaders.toMutableMap()
            }

            override fun getBody(): ByteArray {
                if (route.method == HttpMethod.GET) {
                    return super.getBody()
                }

                // If serialization throws, the error is logged and an empty body is sent instead
                // of failing the request.
                return try {
                    val jsonStr = JSONObject(route.parameters).toString()
                    jsonStr.toByteArray()
                } catch (e: Exception) {
                    LogUtils.e(TAG, e.localizedMessage)
                    ByteArray(0)
                }
            }

            // Non-GET bodies are declared as JSON so the content type matches what getBody
            // produces.
            override fun getBodyContentType(): String {
                return if (route.method == HttpMethod.GET) {
                    super.getBodyContentType()
                } else {
                    "application/json"
                }
            }
        }

        // trace log
        LogUtils.d(TAG, "==============================")
        LogUtils.d(TAG, "url: ${httpRequest.url}")
        LogUtils.d(TAG, "method: ${route.method}")
        // Reading headers calls getHeaders, which builds a fresh map from the route each time.
        LogUtils.d(TAG, "headers: ${httpRequest.headers}")
        LogUtils.d(TAG, "params: ${route.parameters}")
        LogUtils.d(TAG, "==============================")

        mVolleyClient.addToRequestQueue(httpRequest)
    }

    /**
     * Each value is converted with toString and encoded by Uri.Builder. For example, "/items" with
     * {page=2, q="a b"} becomes "/items?page=2&q=a%20b".
     */
    private fun appendQueryParamsIntoUrl(url: String, params: Map<String, Any>): String {
        if (params.isEmpty()) {
            return url
        }

        val uriBuilder = Uri.parse(url).buildUpon()
        params.forEach {
            uriBuilder.appendQueryParameter(it.key, it.value.toString())
        }
        return uriBuilder.build().toString()
    }

    /**
     * Follows the same steps as request's error listener, except that it does not separate
     * connection errors from timeouts. It also reads "code" and "message" from the body instead of
     * passing the route. A null error, or one without a status, gives a plain NetworkException.
     */
    private fun getErrorResult(error: VolleyError?): Result<JSONObject, NetworkException> {
        val errMsg = error?.message ?: ""
        val httpStatusCode = error?.networkResponse?.statusCode

        if (httpStatusCode == null) {
            return Result.Failure(NetworkException(errMsg))
        }

        val body = error.networkResponse?.data
        if (body == null) {
            val exception = ServerApiNetworkException.HttpNetworkError(httpStatusCode, errMsg)
            return Result.Failure(exception)
        }

        try {
            val bodyMsg = String(body)
            LogUtils.d(TAG, "body: $bodyMsg")

            val result = JSONObject(bodyMsg)
            val resultCode = result.optString("code").toString()
            val resultMsg = result.optString("message")
            val exception = ServerApiNetworkException.from(resultCode, message = resultMsg)
            return Result.Failure(exception)
        } catch (e: JSONException) {
            val errMsgJSONException = e.message ?: ""
            LogUtils.w(TAG, "error: $errMsg")
            val exception = ServerApiNetworkException.JSONParsingError(e.hashCode().toString(), errMsgJSONException)
            return Result.Failure(exception)
        }
    }

    override fun getTranslInfo(dealerGroup: Int, appName: String, responseCallback: (Result<TranslInfoData, NetworkException>) -> Unit) {
        val route = ServerApiHttpRoute.GetTranslInfo(authToken, dealerGroup, appName)
        this.request(route) {
            if (it is Result.Success) {
                // A missing "data" object is replaced by an empty one, so TranslInfoData is always
                // built and the call still succeeds.
                val data = it.data.optJSONObject("data") ?: JSONObject()
                responseCallback(Result.Success(TranslInfoData(data)))
            } else if (it is Result.Failure) {
                responseCallback(it)
            }
        }
    }

    /**
     * The password-reset routes take only the user id and no authToken.
     */
    override fun forgotPassword(userId: String, responseCallback: (Result<JSONObject, NetworkException>) -> Unit) {
        val route = ServerApiHttpRoute.ForgotPassword(userId)
        this.request(route, responseCallback)
    }

    override fun installerForgotPassword(userId: String, responseCallback: (Result<JSONObject, NetworkException>) -> Unit) {
        val route = ServerApiHttpRoute.InstallerForgotPassword(userId)
        this.request(route, responseCallback)
    }

    override fun getARDeviceInfo(responseCallback: (Result<ArrayList<JSONObject>, NetworkException>) -> Unit) {
        val route = ServerApiHttpRoute.GetARDeviceInfo(authToken)
        this.request(route) {
            if(it is Result.Success) {
                // A missing "data" array yields an empty list. Each element is cast to JSONObject,
                // and that cast throws inside this callback for any element that is not an object.
                val dataArray = it.data.optJSONArray("data") ?: JSONArray()
                val list = ArrayList<JSONObject>()
                for (i in 0 until dataArray.length()) {
                    list.add(dataArray.get(i) as JSONObject)
                }
                responseCallback(Result.Success((list)))
            } else if (it is Result.Failure) {
                responseCallback(it)
            }
        }
    }

    override fun doPostAreaName(areaNameList: JSONArray, resonseCallback: (Result<JSONObject, NetworkException>) -> Unit) {
        val route = ServerApiHttpRoute.PostAreaName(authToken, areaNameList)
        // The area name array is handed to the route together with the current authToken, and the
        // raw reply is forwarded.
        this.request(route, resonseCallback)
    }

    /**
     * The mode list comes from the route built with the given user, not from authToken.
     */
    override fun widgetGetModes(user: User, responseCallback: (Result<List<PanelModeInfo>, NetworkException>) -> Unit) {
        val route = ServerApiHttpRoute.WidgetGetModes(user)
        this.request(route) {
            if (it is Result.Success) {
                val modeList = ArrayList<PanelModeInfo>()

                // Without a "data" array the callback still receives Success with an empty list.
                // getJSONObject throws JSONException for any element that is not an object, and
                // nothing here catches it.
                val dataArray = it.data.optJSONArray("data")
                dataArray?.let {
                    modeList.clear()
                    for (i in 0 until dataArray.length()) {
                        val modeJson = dataArray.getJSONObject(i)
                        modeList.add(PanelModeInfo(modeJson))
                    }
                }

                // toList hands the caller a read-only copy instead of the mutable list built here.
                responseCallback(Result.Success(modeList.toList()))
            } else if (it is Result.Failure) {
                responseCallback(it)
            }
        }
    }

    /**
     * Both widget calls forward the raw reply unchanged; the route is built only from the
     * parameter object.
     */
    override fun widgetMode(params: ModeControlParams, responseCallback: (Result<JSONObject, NetworkException>) -> Unit) {
        val route = ServerApiHttpRoute.WidgetMode(params)
        this.request(route, responseCallback)
    }

    override fun widgetSceneApply(params: SceneApplyParams, responseCallback: (Result<JSONObject, NetworkException>) -> Unit) {
        val route = ServerApiHttpRoute.WidgetSceneApply(params)
        this.request(route, responseCallback)
    }
}
