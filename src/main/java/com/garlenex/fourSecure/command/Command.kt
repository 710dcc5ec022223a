/*
 * Builds and sends Volley requests for backend commands written as "METHOD:path".
 * makeCommandRequest and makePostStringRequest split the command, append the path to a base URL
 * and choose the request method. They then wrap the result in one of four private request classes,
 * which differ by JSON or form body and by whether a "token" header is sent. sendCommand builds a
 * JSON request against HomePortalCommands.commandPrefix, tags it and adds it to the
 * VolleySingleton queue; cancelAllRequests cancels queued requests by tag.
 */
package com.garlenex.fourSecure.command

import android.content.Context
import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder

class Command {

    /**
     * Cancels requests in the shared queue whose tag matches tagString, such as those that
     * sendCommand sent with that tag.
     */
    fun cancelAllRequests(tagString:String) {
        VolleySingleton.getInstance(com.garlenex.fourSecure.MyApplication.instance as Context).requestQueue.cancelAll(
            tagString
        )
    }

	/**
	 * A null token sends no token header. The tag is set before the request is queued, so a later
	 * cancelAllRequests with the same tag can drop it.
	 */
	fun sendCommand(command: String,
	                token: String?,
	                params: JSONObject,
	                responseListener: Response.Listener<JSONObject>,
	                errorListener: Response.ErrorListener,
	                tag:Any?) {
		val request: JsonObjectRequest
		request = makeCommandRequest(HomePortalCommands.commandPrefix, command, token, params, responseListener, errorListener)
		request.tag = tag
		VolleySingleton.getInstance(com.garlenex.fourSecure.MyApplication.instance as Context).addToRequestQueue(request)
	}

    /**
     * Sends the JSON body with a single "token" header and logs the status code of each response
     * before the standard JSON parsing.
     */
    private class JSONObjectRequestWithToken(requestType: Int,
                                             url: String,
                                             params: JSONObject,
                                             responseListener: Response.Listener<JSONObject>,
                                             errorListener: Response.ErrorListener,
                                             token: String) : JsonObjectRequest(requestType, url, params, responseListener, errorListener) {

        @Throws(AuthFailureError::class)
        override fun getHeaders(): Map<String, String> {
            val headers = HashMap<String, String>()
            headers["token"] = mToken
            return headers
        }

        override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
            val respondeCode: Int = response.statusCode

            LogUtils.v("climax.4secure", "[Command][makeCommandRequest] parseNetworkResponse status code = $respondeCode")
            return super.parseNetworkResponse(response)
        }

        /**
         * Starts empty and is set from the constructor argument in init; getHeaders reads it when
         * Volley performs the request, after construction.
         */
        private var mToken:String = ""
        init {
            mToken = token
        }
    }

    /**
     * Same as the token variant but keeps the base request headers.
     */
    private class JSONObjectRequestWithoutToken(requestType: Int,
                                                url: String,
                                                params: JSONObject,
                                                responseListener: Response.Listener<JSONObject>,
                                                errorListener: Response.ErrorListener) : JsonObjectRequest(requestType, url, params, responseListener, errorListener) {

        override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
            val respondeCode: Int = response.statusCode
            LogUtils.v("climax.4secure", "[Command][makeCommandRequest] parseNetworkResponse status code = $respondeCode")
            return super.parseNetworkResponse(response)
        }

    }

    /**
     * Sends params as a form-encoded body with a "token" header; StringRequest builds that body
     * from getParams, so the content type declared here must match that encoding.
     */
    private class CommandStringRequest(method: Int,
                                       url: String,
                                       listener: Response.Listener<String>,
                                       errorListener: Response.ErrorListener,
                                       private val mParams: Map<String, String>,
                                       private val mToken: String) : StringRequest(method, url, listener, errorListener) {

        override fun getBodyContentType(): String {
            return "application/x-www-form-urlencoded; charset=UTF-8"
        }

        @Throws(AuthFailureError::class)
        override fun getParams(): Map<String, String> {
            return mParams
        }

        @Throws(AuthFailureError::class)
        override fun getHeaders(): Map<String, String> {
            val headers = HashMap<String, String>()
            headers["token"] = mToken
            return headers
        }
    }

    /**
     * Form-encoded variant with no token header.
     */
    private class CommandNoTokenStringRequest(method: Int,
                                       url: String,
                                       listener: Response.Listener<String>,
                                       errorListener: Response.ErrorListener,
                                       private val mParams: Map<String, String>) : StringRequest(method, url, listener, errorListener) {

        override fun getBodyContentType(): String {
            return "application/x-www-form-urlencoded; charset=UTF-8"
        }

        @Throws(AuthFailureError::class)
        override fun getParams(): Map<String, String> {
            return mParams
        }
    }

	companion object {

		// construct JSON command request; command has the form "METHOD:path"
		fun makeCommandRequest(commandURL: String,
		                               command: String,
		                               token: String?,
		                               params: JSONObject,
		                               responseListener: Response.Listener<JSONObject>,
		                               errorListener: Response.ErrorListener): JsonObjectRequest {
			// Splitting "POST:/devices" gives ["POST", "/devices"]: index 0 is the method word and
			// index 1 the path. A command with no colon has one piece, so reading index 1 throws.
			// A path with a further colon is cut there: "GET:/a:b" appends only "/a".
			val commands = command.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
			val url = commands[0]
			val commandParams = command.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
			var commandUrl = commandURL
			commandUrl += commandParams[1]

			// Any unlisted method word, such as "PATCH", stays GET.
			var requestMethod = Request.Method.GET
			when (url) {
				"GET" -> requestMethod = Request.Method.GET
				"POST" -> requestMethod = Request.Method.POST
				"DELETE" -> requestMethod = Request.Method.DELETE
				"PUT" -> requestMethod = Request.Method.PUT
			}

			// GET and DELETE carry params in the query string, so GET with {"id":5} turns
			// prefix+"/dev" into prefix+"/dev?id=5"; POST and PUT send them as the JSON body.
			if (requestMethod == Request.Method.GET || requestMethod == Request.Method.DELETE) commandUrl = appendRequestParams(params, commandUrl)

			var jsonReqObj: JsonObjectRequest
			// A null token picks the class without the header; any non-null token is sent, even an
			// empty one.
			if (token == null)
				jsonReqObj = JSONObjectRequestWithoutToken(requestMethod, commandUrl, params, responseListener, errorListener)
			else
				jsonReqObj = JSONObjectRequestWithToken(requestMethod, commandUrl, params, responseListener, errorListener, token)

			// Logs the method word, the final URL and the params.
			LogUtils.d("climax.4secure", "[Command] $url ${jsonReqObj.url}$params")
			return jsonReqObj
		}

        fun makePostStringRequest(commandURL: String,
                                  command: String,
                                  token: String?,
                                  params: Map<String, String>,
                                  responseListener: Response.Listener<String>,
                                  errorListener: Response.ErrorListener): StringRequest {

            // Parsing matches makeCommandRequest and has the same need for index 1. There is no
            // "GET" branch, but GET is the default, so "GET:..." still maps to GET.
            val commands = command.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val url = commands[0]
            val commandParams = command.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            var commandUrl = commandURL
            commandUrl += commandParams[1]

            var requestMethod = Request.Method.GET
            when (url) {
                "POST" -> requestMethod = Request.Method.POST
                "DELETE" -> requestMethod = Request.Method.DELETE
                "PUT" -> requestMethod = Request.Method.PUT
            }

            // Params are not appended to the URL here; they reach the server only through
            // getParams of the string request.
            val stringReqObj: StringRequest
            if(token != null)
                stringReqObj = CommandStringRequest(requestMethod, commandUrl, responseListener, errorListener, params, token)
            else
                stringReqObj = CommandNoTokenStringRequest(requestMethod, commandUrl, responseListener, errorListener, params)
            LogUtils.d("climax.4secure", "[Command] $url ${stringReqObj.url}$params")
            return stringReqObj
        }

		// append params to the URL as a query string
		private fun appendRequestParams(params: JSONObject, url: String): String {
			// Keys come in the JSONObject's iteration order. The first pair gets '?' and the rest
			// get '&', so the url must not already hold a query. Values are URL-encoded as UTF-8
			// while keys go in as they are, so {"a":"x y","b":1} on "/p" gives "/p?a=x+y&b=1".
			// Empty params leave the url unchanged.
			val keys = params.keys()
			val sb = StringBuilder(url)
			var i = 0

			while (keys.hasNext()) {
				val key = keys.next()
				var value: String?
				try {
					value = URLEncoder.encode(params.getString(key), "UTF-8")
				} catch (e: JSONException) {
					Helper.logExecptionStackTrace(e)
					value = ""
				}

				if (i == 0)
					sb.append("?" + key + "=" + value)
				else
					sb.append("&" + key + "=" + value)
				i++
			}

			return sb.toString()
		}
	}
}
