package com.garlenex.fourSecure.wifiSetup

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.helpers.Helper

/**
 * Keeps the app's traffic on Wi-Fi while the setup wizard runs. A device's own access point has no
 * internet, so Android would otherwise send the requests for the device over mobile data. While
 * bound, every new socket of the process goes through the Wi-Fi network that is up.
 */
class WifiConnectivityManager private constructor() {

    private var mCallback: ConnectivityManager.NetworkCallback? = null

    private val connectivityManager: ConnectivityManager
        get() = MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** Binds the process to Wi-Fi now and to each Wi-Fi network that comes up later. */
    fun bindToWifiNetwork() {
        if (mCallback != null) return
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                connectivityManager.bindProcessToNetwork(network)
            }

            override fun onLost(network: Network) {
                if (connectivityManager.boundNetworkForProcess == network) {
                    connectivityManager.bindProcessToNetwork(null)
                }
            }
        }
        try {
            connectivityManager.requestNetwork(request, callback)
            mCallback = callback
        } catch (e: SecurityException) {
            // CHANGE_NETWORK_STATE not granted: traffic keeps the default route.
            Helper.logExecptionStackTrace(e)
        }
    }

    /** Gives the default routing back to the system. */
    fun unbindToWifiNetwork() {
        val callback = mCallback ?: return
        mCallback = null
        try {
            connectivityManager.unregisterNetworkCallback(callback)
        } catch (e: IllegalArgumentException) {
            Helper.logExecptionStackTrace(e)
        }
        connectivityManager.bindProcessToNetwork(null)
    }

    companion object {
        private val sInstance: WifiConnectivityManager by lazy { WifiConnectivityManager() }

        fun getInstance(): WifiConnectivityManager = sInstance
    }
}
