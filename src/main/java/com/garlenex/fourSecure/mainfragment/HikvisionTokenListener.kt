/*
 * Listener for the command that fetches camera SDK credentials. The pre-execute and error
 * callbacks do nothing. A reply that passes the server check configures the static EZGlobalSDK
 * library with values from its data object.
 */
package com.garlenex.fourSecure.mainfragment

import android.app.Application
import com.android.volley.VolleyError
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.Helper
import com.videogo.openapi.EZGlobalSDK
import org.json.JSONException
import org.json.JSONObject

class HikvisionTokenListener :  ApiCommandSender.OnSendCommandListener {

    override fun onPreExecute() {
    }

    override fun onErrorResponse(volleyError : VolleyError, referencedFragment : CommandFragment, command : String) {
    }

    /**
     *  Initializes the EZ global SDK with the access token, area domain and app key from the response.
     */
    override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        if(CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)){
            try {
                val dataJsonObject = responseJsonObject.getJSONObject("data")
                // optString does not throw on missing keys, so only a missing or non-object data
                // value reaches the catch block.
                val accessToken = dataJsonObject.optString("accessToken")
                val areaDomain = dataJsonObject.optString("areaDomain")
                val appKey = dataJsonObject.optString("appKey")

                // These static switches are set before initLib is called.
                EZGlobalSDK.showSDKLog(true)
                EZGlobalSDK.enableP2P(true)

                EZGlobalSDK.initLib(MyApplication.instance as Application, appKey)
                // Sets the token and server URL on the SDK instance only after initLib has run
                // with the app key.
                EZGlobalSDK.getInstance().setAccessToken(accessToken)
                EZGlobalSDK.getInstance().setServerUrl(areaDomain, null)
            } catch (e: JSONException) {
                e.printStackTrace()
                Helper.logExecptionStackTrace(e)
            }

        }


    }
}
