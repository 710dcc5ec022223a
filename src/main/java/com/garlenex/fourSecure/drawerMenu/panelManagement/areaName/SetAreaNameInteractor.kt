/*
 * Passes the area-name array to the server API service and hands the callback through unchanged,
 * so the result goes to the presenter's lambda and not through output.
 */
package com.garlenex.fourSecure.drawerMenu.panelManagement.areaName

import com.garlenex.fourSecure.models.Result
import com.garlenex.fourSecure.services.networking.NetworkException
import com.garlenex.fourSecure.services.networking.http.ServerApiNetworkService

import org.json.JSONArray
import org.json.JSONObject

/**
 * Set area name interactor
 *
 * @property[serverApiNetworkService] [ServerApiNetworkService]
 */
class SetAreaNameInteractor(private val serverApiNetworkService: ServerApiNetworkService)
    : SetAreaNameContract.Interactor {

    /**
     * The presenter sets and clears output, but nothing here reads it.
     */
    override var output: SetAreaNameContract.InteractorOutput? = null

    override fun doPostAreaName(areaNameList: JSONArray,
                                responseCallback: (Result<JSONObject, NetworkException>) -> Unit) {

        serverApiNetworkService.doPostAreaName(areaNameList, responseCallback)
    }
}
