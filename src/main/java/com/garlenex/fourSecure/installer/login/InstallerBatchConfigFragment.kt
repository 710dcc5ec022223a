package com.garlenex.fourSecure.installer.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment

/**
 * "Batch config" tab of the installer main screen: the batch configuration web page whose link
 * came with the installer login (data.installer_batch_config_link), opened with the session token.
 */
class InstallerBatchConfigFragment : CommandFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_installer_batch_config, container, false)
        val web = view.findViewById<WebView>(R.id.web_view)
        // links stay inside this page
        web.webViewClient = WebViewClient()
        web.settings.domStorageEnabled = true
        web.settings.javaScriptEnabled = true
        if (GlobalInfo.sInstallerBatchConfig.isNotEmpty()) {
            web.loadUrl("${GlobalInfo.sInstallerBatchConfig}?token=${GlobalInfo.sToken}")
        }
        return view
    }
}
