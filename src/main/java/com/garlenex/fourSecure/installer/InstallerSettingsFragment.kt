/*
 * Shows a web page full screen in a WebView, hiding the host activity's toolbar while the view
 * exists and restoring it when the view is destroyed. onCreateView picks the page address from the
 * fragment tag, or from settingUrl when there is no tag. initWebView then configures the WebView,
 * attaches mWebViewClient and a JSInterface bridge, and loads the address with GlobalInfo.sToken
 * appended. The client keeps link navigation inside the same WebView. It turns certificate errors
 * and 404 or 502 responses into dialogs, each of which is added to mDialogs.
 */
package com.garlenex.fourSecure.installer

import android.graphics.Color
import android.net.http.SslError
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.LogUtils

class InstallerSettingsFragment: CommandFragment() {
    private lateinit var mUrl: String
    /**
     * Returning true after loadUrl tells the WebView that the host has handled the link, so each
     * link opens in this same view.
     */
    private val mWebViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (url != null && view != null) {
                view.loadUrl(url)
            }
            return true
        }

        // Both buttons cancel the handler, so a page that raises a certificate error is never
        // loaded; the dialog only tells the user.
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            super.onReceivedSslError(view, handler, error)
            val builder = AlertDialog.Builder(context)
            builder.setMessage(R.string.v2_mg_authentication_failed)
            builder.setPositiveButton(R.string.v2_ok) { _, _ ->
                handler?.cancel()
            }
            builder.setNegativeButton(R.string.v2_cancel) { _, _ ->
                handler?.cancel()
            }
            val diag = builder.create()
            mDialogs.add(diag)
            diag.show()
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
        }

        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?
        ) {
            super.onReceivedHttpError(view, request, errorResponse)
            if (errorResponse != null) {
                LogUtils.d("[installerSettingsFragment RWD] ", "Status code = ${errorResponse.statusCode}")
                val url = request?.url.toString()
                // Failed requests whose address contains "translations" are skipped, so a missing
                // translation resource does not raise the unavailable dialog.
                if (url.contains("translations")) return
                val code = errorResponse.statusCode
                // Only 404 and 502 prompt the user, and OK then acts as a back press that leaves
                // the page; other status codes are only logged above.
                if (code == 404 || code == 502) {
                    val builder = AlertDialog.Builder(context)
                    builder.setMessage(R.string.v2_mg_temp_unavailable)
                    builder.setPositiveButton(R.string.v2_ok) { _, _ ->
                        activity?.onBackPressed()
                    }
                    val diag = builder.create()
                    mDialogs.add(diag)
                    diag.show()
                }
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        (activity as SingleFragmentActivity).hideToolbar(true)
        // The tag "scene" or "rule" selects the matching automation link from GlobalInfo.
        if (tag != null) {
            when (tag.toString()) {
                "scene" -> {
                    mUrl = GlobalInfo.sAutomationLinkScene
                }
                "rule" -> {
                    mUrl = GlobalInfo.sAutomationLinkRule
                }
            }
        } else {
            mUrl = settingUrl
        }
        val view = inflater.inflate(R.layout.fragment_installer_settings, container, false)
        initWebView(view)
        return view
    }

    /**
     * Restores the toolbar hidden in onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        (activity as SingleFragmentActivity).hideToolbar(false)
    }


    private fun initWebView(v: View) {
        val web = v.findViewById<WebView>(R.id.web_view)
        web.webViewClient = mWebViewClient
        // JavaScript must be on for the page to reach the JSInterface bridge added below; wide
        // viewport and overview mode fit the page to the screen width.
        web.settings.domStorageEnabled = true
        web.settings.javaScriptEnabled = true
        web.settings.javaScriptCanOpenWindowsAutomatically = true
        web.settings.builtInZoomControls = true
        web.settings.loadWithOverviewMode = true
        web.settings.useWideViewPort = true
        // A fully transparent background lets the layout behind the WebView show through.
        web.setBackgroundColor(Color.parseColor("#00000000"))
        // The bridge is exposed to page scripts under the name JSInterface; context!! throws if
        // the fragment is not attached.
        web.addJavascriptInterface(JSInterface(activity as SingleFragmentActivity, context!!), "JSInterface")
        // For example, mUrl "P" with token "T" loads "P?token=T".
        val url = "$mUrl?token=${GlobalInfo.sToken}"
        web.loadUrl(url)
    }

    companion object {
        fun newInstance() = InstallerSettingsFragment()
    }
}
