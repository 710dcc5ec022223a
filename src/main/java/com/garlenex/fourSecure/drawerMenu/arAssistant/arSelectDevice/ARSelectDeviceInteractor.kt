/*
 * Sends the AR device info request straight to the injected ServerApiNetworkService and hands back
 * the caller's callback unchanged.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant.arSelectDevice

import com.garlenex.fourSecure.models.Result
import com.garlenex.fourSecure.services.networking.NetworkException
import com.garlenex.fourSecure.services.networking.http.ServerApiNetworkService
import org.json.JSONObject
import java.util.ArrayList

// Loads the AR device info from the server
class ARSelectDeviceInteractor(private val serverApiNetworkService: ServerApiNetworkService): ARSelectDeviceContract.Interactor {

    override var output: ARSelectDeviceContract.InteractorOutput? = null

    override fun loadARDeviceInfo(responseCallback: (Result<ArrayList<JSONObject>, NetworkException>) -> Unit) {
        // No parsing here; the presenter turns the raw JSON into device data.
        serverApiNetworkService.getARDeviceInfo(responseCallback = responseCallback)
    }
}
