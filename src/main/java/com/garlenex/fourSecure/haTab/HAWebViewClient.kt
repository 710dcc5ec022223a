/*
 * Keeps navigation inside the hosting WebView and reports load failures to the user. SSL errors
 * raise an authentication-failed dialog whose OK cancels the load, while HTTP 404 and 502 raise a
 * temporarily-unavailable dialog whose OK sends the activity back. Favicon requests are answered
 * from a bundled empty icon asset, and HTTP errors on sub-frame favicons or translation URLs are
 * only logged or dropped.
 */
package com.garlenex.fourSecure.haTab

import android.content.Context
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.LogUtils
import java.io.BufferedInputStream

class HAWebViewClient(context: Context, activity: FragmentActivity) : WebViewClient() {
    private val mContext: Context
    private val mActivity: FragmentActivity

    init {
        mContext = context
        mActivity = activity
    }

    /**
     * Every non-null URL is reloaded in the same view and true is returned, so the WebView never
     * navigates on its own; a null URL is simply dropped.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url != null) { view?.loadUrl(url) }
        return true
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        super.onReceivedSslError(view, handler, error)
        val message = mContext.getString(R.string.v2_mg_authentication_failed)

        DialogUtils.showCommonDialog(mContext,
            null,
            mContext.getString(R.string.v2_ok),
            null,
            message,
            {
                // OK cancels the pending load; with a null handler nothing is cancelled.
                handler?.cancel()
            })
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        LogUtils.d("[HAWebViewClient RWD][onReceivedError] ", "Web view onReceivedError!")
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        super.onReceivedHttpError(view, request, errorResponse)

        var isFaviconRequest : Boolean = false
        // Only sub-resource requests count as favicons; a main-frame /favicon.ico load falls
        // through to the status checks.
        if ((request != null) && !request.isForMainFrame) {
            val path = request.url.path!!
            isFaviconRequest = path.endsWith("/favicon.ico")
        }

        if (isFaviconRequest) {
            LogUtils.e(
                "climax.4secure",
                "favicon.ico request error:" + errorResponse!!.statusCode +
                        errorResponse.reasonPhrase)
            return
        }

        if (errorResponse != null) {
            LogUtils.d("[HAWebViewClient RWD][onReceivedHttpError] ",
                "Status code = ${errorResponse.statusCode.toString()}")

            // Ignore errors on requests for translations
            if (null != request) {
                val requestString = request.url.toString()
                if (requestString.contains("translations")) {
                    return
                }
            }

            // Other codes, such as 500, are only logged above.
            if ((errorResponse.statusCode == 404) || (errorResponse.statusCode == 502)) {
                val message = mContext.getString(R.string.v2_mg_temp_unavailable)

                DialogUtils.showCommonDialog(mContext,
                    null,
                    mContext.getString(R.string.v2_ok),
                    null,
                    message,
                    {
                        mActivity.onBackPressed()
                    })
            }
        }
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // Serve an empty favicon from the assets for favicon requests.
        val isFaviconRequestOperation = request.isForMainFrame.not() && request.url.path?.endsWith("/favicon.ico") == true
        // Only sub-frame requests whose path ends in /favicon.ico match; if the asset fails to
        // open, returning null lets the WebView fetch the favicon normally.
        if (isFaviconRequestOperation) {
            try {
                return WebResourceResponse("image/png", null, BufferedInputStream(view.context.assets.open("empty_favicon.ico")))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return null
    }

    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        val path = url.lowercase()
        if (path.contains("/favicon.ico")) {
            try {
                return WebResourceResponse("image/png", null, BufferedInputStream(view.context.assets.open("empty_favicon.ico")))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }
}
