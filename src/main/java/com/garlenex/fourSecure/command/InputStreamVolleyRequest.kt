/*
 * Wraps a Volley request whose response body is handed back as raw bytes rather than decoded text,
 * and which sends caller-supplied headers and parameters. Volley calls parseNetworkResponse first,
 * which records the response headers and wraps the body. It then calls deliverResponse, which
 * passes those bytes to the listener. Caching is switched off in the initializer, so each request
 * goes to the network.
 */
package com.garlenex.fourSecure.command

import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.Response.ErrorListener
import com.android.volley.Response.Listener
import com.android.volley.toolbox.HttpHeaderParser

class InputStreamVolleyRequest(
    method: Int, mUrl: String,
    private val mListener: Listener<ByteArray>,
    errorListener: ErrorListener?,
    headers: HashMap<String, String>,
    params: HashMap<String, String>
) : Request<ByteArray>(method, mUrl, errorListener) {
    private val mHeaders: MutableMap<String, String>
    private val mParams: MutableMap<String, String>
    /**
     * Stays null until parseNetworkResponse runs; it is set before deliverResponse, so the
     * listener can read it when the bytes arrive.
     */
    var responseHeaders: Map<String, String>? = null

    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> {
        return mHeaders
    }

    @Throws(AuthFailureError::class)
    override fun getParams(): Map<String, String> {
        return mParams
    }

    override fun deliverResponse(response: ByteArray) {
        mListener.onResponse(response)
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> {
        responseHeaders = response.headers
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))
    }

    init {
        setShouldCache(false)
        // Both maps are kept by reference, so later changes the caller makes to them show up in
        // this request.
        mHeaders = headers
        mParams = params
    }
}
