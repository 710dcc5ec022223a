/*
 * Shows the account's private settings page in a WebView loaded from a portal address, with the
 * current user ID passed as the account parameter. onCreateView first registers a token-expiry
 * listener that logs the user out, then enables JavaScript, DOM storage, zoom and wide-viewport
 * settings before loading. The flavor decides caching: when caching is off, loads bypass the cache
 * and onDestroy clears it. The shared client keeps every navigation inside this WebView and
 * cancels any load that meets an SSL error.
 */
package com.garlenex.fourSecure.drawerMenu.privateSetting;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.UIHelper;

public class PrivateSettingFragment extends CommandFragment {

    private WebView webView;

    public static PrivateSettingFragment newInstance() {
        return new PrivateSettingFragment();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On expiry the hosting activity is cast to SingleFragmentActivity and passed to logout.
        CommandFragment.Companion.addUniqueTokenExpirationListener(new TokenExpirationListener() {
            @Override
            public void onTokenExpired() {
                //Token is already expired
                UIHelper.INSTANCE.logout((SingleFragmentActivity)getActivity(), null);
            }
        });

        View v = inflater.inflate(R.layout.fragment_private_setting, container, false);

        webView = v.findViewById(R.id.activity_content_web);
        webView.setWebViewClient(mWebViewClient);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // Overview mode together with a wide viewport fits the page width to the screen when it
        // loads.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        if(!FlavorFactory.getFlavorInstance().isCachingEnabledInPrivateSettingWebView())
        {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        String url = "https://portal.example/?browser_type=APP&account=" + GlobalInfo.INSTANCE.getSUserID();

        webView.loadUrl(url);

        return v;
    }

    @Override
    public void onDestroy() {
        if(!FlavorFactory.getFlavorInstance().isCachingEnabledInPrivateSettingWebView())
        {
            // Passing true also deletes disk cache files, not only memory. This runs only for
            // flavors without caching, matching the LOAD_NO_CACHE mode set at creation.
            webView.clearCache(true);
        }
        super.onDestroy();
    }

    WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps followed links inside this WebView
            // rather than handing them to an external browser.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError errpr) {
            // cancel stops the load, so a page whose certificate fails is not shown.
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }
    };
}
