/*
 * Holds one Volley queue for the whole app, built from the application context. Each request is
 * enqueued with a fixed timeout, no retries and caching disabled, and can later be cancelled by
 * its tag.
 */
package com.garlenex.fourSecure.services.networking

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.garlenex.fourSecure.MyApplication

object NetworkVolleyClient {

    val requestQueue: RequestQueue =
        Volley.newRequestQueue(MyApplication.instance.applicationContext)

    fun cancelAllRequests(tag: Any) {
        requestQueue.cancelAll(tag)
    }

    fun <T> addToRequestQueue(req: Request<T>, timeoutMs: Int = 30000) {
        // Zero retries and a backoff multiplier of 1 give a single attempt bounded by timeoutMs,
        // 30 s by default.
        req.retryPolicy = DefaultRetryPolicy(timeoutMs, 0, 1f)
        req.setShouldCache(false)
        requestQueue.add(req)
    }
}
