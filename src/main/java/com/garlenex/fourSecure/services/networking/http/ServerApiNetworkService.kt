/*
 * Declares the client that talks to the server API. baseUrl and authToken are mutable state shared
 * by every call on an implementation. request is the generic entry point, taking any HttpRoute and
 * reporting either a JSONObject or a NetworkException through a Result. The other methods take
 * plain arguments and a callback typed to the result they produce, such as TranslInfoData or a
 * list of PanelModeInfo.
 */
package com.garlenex.fourSecure.services.networking.http

import com.garlenex.fourSecure.models.Result
import com.garlenex.fourSecure.models.User
import com.garlenex.fourSecure.models.translation.TranslInfoData
import com.garlenex.fourSecure.models.widgets.ModeControlParams
import com.garlenex.fourSecure.models.widgets.PanelModeInfo
import com.garlenex.fourSecure.models.widgets.SceneApplyParams
import com.garlenex.fourSecure.services.networking.NetworkException
import org.json.JSONArray
import org.json.JSONObject

interface ServerApiNetworkService {

    var baseUrl: String
    var authToken: String

    /**
     * Results are delivered only through responseCallback, never returned.
     */
    fun request(route: HttpRoute,
                responseCallback: (Result<JSONObject, NetworkException>) -> Unit)

    /**
     * Takes no token, although the GetTranslInfo route needs one for its header.
     */
    fun getTranslInfo(dealerGroup: Int,
                      appName: String,
                      responseCallback: (Result<TranslInfoData, NetworkException>) -> Unit)

    fun forgotPassword(userId: String,
                       responseCallback: (Result<JSONObject, NetworkException>) -> Unit)

    fun installerForgotPassword(userId: String,
                                responseCallback: (Result<JSONObject, NetworkException>) -> Unit)

    fun widgetGetModes(user: User,
                       responseCallback: (Result<List<PanelModeInfo>, NetworkException>) -> Unit)

    fun widgetMode(params: ModeControlParams,
                   responseCallback: (Result<JSONObject, NetworkException>) -> Unit)

    fun widgetSceneApply(params: SceneApplyParams,
                   responseCallback: (Result<JSONObject, NetworkException>) -> Unit)

    /**
     * Has no arguments besides the callback; its route sends no parameters and only the token
     * header.
     */
    fun getARDeviceInfo(responseCallback: (Result<ArrayList<JSONObject>, NetworkException>) -> Unit)

    /**
     * Takes no token, although the PostAreaName route carries one in its header.
     */
    fun doPostAreaName(areaNameList: JSONArray,
                        resonseCallback: (Result<JSONObject, NetworkException>) -> Unit)
}
