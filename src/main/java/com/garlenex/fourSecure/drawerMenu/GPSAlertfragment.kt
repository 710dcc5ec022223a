/*
 * Shows a web page in a WebView and gives it the phone's location on request. When the view is
 * created, it registers for location updates, reads the token and URL extras from
 * GPSAlertActivity.newIntent, sets a token cookie and loads the page with a JavaScript bridge.
 * Fixes from onLocationChanged and last-known lookups in the bridge share loc, mLatitude and
 * mLongitude under the fragment's monitor. Updates stop in onDestroyView. A REST path through the
 * private listeners can load a page from a server-supplied token and URL.
 */
package com.garlenex.fourSecure.drawerMenu

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson

import java.util.Locale

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

class GPSAlertfragment : CommandFragment(), LocationListener {
    private lateinit var mWebView: WebView
    /**
     * These coordinates are 0.0 until a fix arrives, but they are sent to the page only once loc
     * is non-null.
     */
    private var mLongitude = 0.0
    private var mLatitude = 0.0
    private var loc: Location? = null
    private var locationManager: LocationManager? = null
    private lateinit var mRedirectUrl:String
    private lateinit var mAuthToken: String
    /**
     * Provider availability is read once in onCreateView, and the bridge uses it later to pick the
     * provider for its fallback lookup.
     */
    private var checkGps = false
    private var checkNet = false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_gps_alert, container, false)
        mWebView = view.findViewById<View>(R.id.gps_web_view) as WebView

        locationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager?

        checkGps = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
        checkNet = locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        if (!checkGps && !checkNet) {
            UIHelper.showToast("No Service Provider Available")
        } else {
            // The network provider wins when both providers are enabled. With minTime 0 and
            // minDistance 0f, every update is delivered. A missing location permission throws
            // SecurityException, which is caught so the page still loads without live fixes.
            if (checkNet) {
                try {
                    locationManager!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, this@GPSAlertfragment)
                } catch (e: SecurityException) {
                }
            } else if (checkGps) {
                try {
                    locationManager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this@GPSAlertfragment)
                } catch (e: SecurityException) {
                }
            }
        }

        val intent = activity!!.intent
        // A missing extra becomes an empty string, and the page is set up only when both values
        // are non-empty; otherwise the WebView stays blank.
        mAuthToken = intent.getStringExtra(GPSAlertActivity.MY_GPS_ALERT_TOKEN) ?: ""
        mRedirectUrl = intent.getStringExtra(GPSAlertActivity.MY_GPS_ALERT_URL) ?: ""
        if(mAuthToken != "" && mRedirectUrl != "" ){
            //init WebView settings
            val webSettings = mWebView.settings
            webSettings.javaScriptEnabled = true // enable javascript
            webSettings.domStorageEnabled = true // enable LocalStorage
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to a browser.
            mWebView.webViewClient = WebViewClient()

            //set cookie to view
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            // The cookie token=<auth token> is stored for the redirect URL so that requests to it
            // carry the token. After that, JSInterface is exposed to the page under that name and
            // the URL is loaded.
            cookieManager.setCookie(mRedirectUrl, "token="+mAuthToken)
            //set interface to view
            mWebView.addJavascriptInterface(JSInterface(), "JSInterface")
            //load Url in web view
            mWebView.loadUrl(mRedirectUrl)
        }

        return view
    }

    /**
     * Sends MOBILELITE_ACCESS_GET with an empty JSON body and the global token. Success and
     * failure go to the two private listeners below, each given this fragment and true for the
     * progress dialog.
     */
    private fun doGetMobileLite() {
        val requestJsonObject = JSONObject()
        sendRESTCommand(HomePortalCommands.MOBILELITE_ACCESS_GET, GlobalInfo.sToken,  requestJsonObject, GetMobileLiteResponseListener(this,true), GetMobileLiteErrorListener(this,true, HomePortalCommands.MOBILELITE_ACCESS_GET),true,null)
    }

    /**
     * WebView calls these methods from page JavaScript on a background thread, not the UI thread.
     * That is why shared state is read under a lock and the WebView call is posted.
     */
    inner class JSInterface // inner class in Fragment
    {
        //called from the page's JavaScript
        @JavascriptInterface
        fun Back() {
            finishCurrentActivity()
        }

        // If no fix has arrived yet, this falls back to the last known location of the provider
        // chosen in onCreateView. It locks the fragment, which is the same monitor
        // onLocationChanged uses, so the latitude and longitude come from one fix.
        @JavascriptInterface
        fun focusButtonOnClick() = synchronized(this@GPSAlertfragment) {
            if (loc == null) {
                if (checkNet) {
                    // getLastKnownLocation can return null. In that case loc stays null, nothing
                    // is sent, and the next click tries again.
                    loc = locationManager!!.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    if (loc != null) {
                        mLatitude = loc!!.latitude
                        mLongitude = loc!!.longitude
                    }
                } else if (checkGps) {
                    loc = locationManager!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    if (loc != null) {
                        mLatitude = loc!!.latitude
                        mLongitude = loc!!.longitude
                    }
                }
            }


            if (loc != null) {
                // Locale.US forces a dot as the decimal separator so the JavaScript call parses.
                // %f prints six decimals, so 25.0339644 and 121.5644684 become
                // sendLocation(25.033964, 121.564468).
                val jsStr = String.format(
                    Locale.US,
                    "sendLocation(%f, %f)",
                    mLatitude,
                    mLongitude
                ) //assign params
                // loadUrl must run on the UI thread, so the call is posted to the WebView.
                mWebView.post(Runnable { mWebView.loadUrl("javascript:$jsStr") })
            }
        }
    }

    /**
     * The callback arrives on the main thread's looper, because the updates were requested from
     * onCreateView without a looper argument. It holds the fragment's monitor while it updates the
     * three fields together.
     */
    override fun onLocationChanged(location: Location) = synchronized(this) {
        loc = location
        mLatitude = location.latitude
        mLongitude = location.longitude
    }

    override fun onDestroyView() {
        // Stops updates so the LocationManager no longer holds this fragment as a listener after
        // its view is gone.
        locationManager?.removeUpdates(this)
        super.onDestroyView()
    }
    /**
     * Provider changes are ignored, so checkGps and checkNet keep the values they had at view
     * creation.
     */
    override fun onProviderDisabled(provider: String) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onStatusChanged(provider: String, status: Int,extras: Bundle) {
    }

    /**
     * Reports the failure through VolleyClient. Then, for a status below 500 with a body, it
     * parses that body as JSON. A 5xx status, or a response with no data, goes to
     * handleHTTPErrorCode.
     */
    private class GetMobileLiteErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(
        outerclass, mShowProgressDialog, mCommandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            VolleyClient.handleVolleyClientError(HomePortalCommands.MOBILELITE_ACCESS_GET,volleyError)
            //error body
            val networkResponse = volleyError.networkResponse
            if (networkResponse != null) {
                val httpStatusCode = networkResponse.statusCode
                val httpMessage = volleyError.message
                if(volleyError.networkResponse.data != null&& httpStatusCode < 500){
                    try {
                        val body = String(volleyError.networkResponse.data, Charsets.UTF_8)
                        LogUtils.d("climax.4secure", "[VoipActivity][getSipListError] body = $body")
                        // Gson turns the body into a map. A missing or non-string code or message
                        // makes the String cast throw, and the catch below prints that.
                        val bodyJson = Gson().fromJson(body, MutableMap::class.java)
                        if (bodyJson != null) {
                            LogUtils.d("climax.4secure", "[VoipActivity][getSipListError] body json = $bodyJson")
                            if (bodyJson.containsKey("code")) {
                                val bodyCode = bodyJson["code"] as String
                                val bodyMessage = bodyJson["message"] as String
                                when (bodyCode) {
                                    "998" -> {
                                    }
                                    else -> {
                                        //do nothing
                                    }
                                }
                            }
                        }
                    }catch(ex: Exception) {
                        ex.printStackTrace()
                    }
                }else{
                    handleHTTPErrorCode(httpStatusCode)
                }
            }
        }
    }

    /**
     * When a successful response carries a data object, this repeats the WebView setup from
     * onCreateView using the server's auth_token and redirect_url. This path does not enable DOM
     * storage or register JSInterface.
     */
    private class GetMobileLiteResponseListener(outerclass: CommandFragment,mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass,mShowProgressDialog){
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            if(CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)){
                try {
                    // referencedFragment is the fragment passed to the constructor, which
                    // doGetMobileLite sets to this fragment.
                    val gpsAlertFragment = referencedFragment as GPSAlertfragment
                    if(responseJsonObject.has("data")){
                        //data parsing
                        val resObjData = responseJsonObject.getJSONObject("data")
                        // getString throws JSONException when a key is absent. The exception is
                        // logged, and the page is left unchanged.
                        val authToken = resObjData.getString("auth_token")
                        val redirectUrl = resObjData.getString("redirect_url")

                        //init WebView settings
                        val webSettings = gpsAlertFragment.mWebView.settings
                        webSettings.javaScriptEnabled = true // enable javascript
                        gpsAlertFragment.mWebView.webViewClient = WebViewClient()

                        //set cookie to view
                        val cookieManager = CookieManager.getInstance()
                        cookieManager.setAcceptCookie(true)
                        cookieManager.setCookie(redirectUrl, "token=$authToken")
                        //load Url in web view
                        gpsAlertFragment.mWebView.loadUrl(redirectUrl)
                    }
                }catch (ex: JSONException){
                    Helper.logExecptionStackTrace(ex)
                }
            }
            else {
                // optString returns an empty string when a key is absent, so this branch cannot
                // throw on a partial error body.
                val responseCode = responseJsonObject.optString("code")
                val responseMessage = responseJsonObject.optString("message")

                when(responseCode){
                    "998" ->{
                    }
                    else->{

                    }
                }
            }
        }
    }


    companion object {

        /**
         * Takes no arguments, because the fragment reads its inputs from the host activity's
         * intent rather than from an arguments bundle.
         */
        fun newInstance(): GPSAlertfragment {
            return GPSAlertfragment()
        }
    }
}
