/*
 * Tracks whether the panel is online, using the PANEL_ONLINE command. `isOnline` starts as true
 * and is set from the "data" string of a successful reply. On a network error it becomes false
 * only when the `base_url` resource contains "v2" and the error response carries HTTP status 410.
 * It has two sending paths, one through a `CommandFragment` and one through a new `Command`, and
 * both pass the caller's listener through a `WeakReference`. Each callback writes to the instance
 * that `getInstace()` returns when it runs. Any other failure leaves `isOnline` at its last value.
 */
package com.garlenex.fourSecure.models

import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

import java.lang.ref.WeakReference

import org.json.JSONException
import org.json.JSONObject

class PanelOnlineCenter private constructor() : DataCenter.DataService {
    //region DataService implementation
    override fun requestDataUpdate(
        parameters: JSONObject?,
        fragment: CommandFragment,
        listener: DataCenter.OnDataCenterUpdatedListener,
        showWaitingWindow: Boolean
    ) {
        // A null parameter object becomes an empty one before sending.
        val parameters = parameters ?: JSONObject()
        val listenerWeakReference =
            WeakReference<DataCenter.OnDataCenterUpdatedListener>(listener)
        // The waiting-window flag is given to both callbacks and to the send call.
        fragment.sendRESTCommand(
            HomePortalCommands.PANEL_ONLINE, GlobalInfo.sToken, parameters,
            PanelOnlineResponseListener(fragment, showWaitingWindow, listenerWeakReference),
            PanelOnlineErrorListener(
                fragment, showWaitingWindow, listenerWeakReference,
                HomePortalCommands.PANEL_ONLINE
            ), showWaitingWindow, null
        )
    }

    /**
     * Sends the same request without a fragment, so no waiting window is involved.
     */
    override fun requestDataUpdate(params: JSONObject?, listener: DataCenter.OnDataCenterUpdatedListener) {
        val client = Command()
        val parameters: JSONObject = params ?: JSONObject()
        val listenerWeakReference =
            WeakReference<DataCenter.OnDataCenterUpdatedListener>(listener)
        client.sendCommand(
            HomePortalCommands.PANEL_ONLINE, GlobalInfo.sToken, parameters,
            NoFragmentPanelModeResponseListener(listenerWeakReference),
            NoFragmentPanelModeErrorListener(listenerWeakReference), null
        )
    }

    @Synchronized
    override fun invalidateInstance() {
        // Dropping the instance also resets `isOnline` to true for the next `getInstace()` caller.
        sDevicesCenter = null
    }

    /**
     * Only this class, including its nested listeners, can change the value.
     */
    var isOnline: Boolean = true
        private set
    //region Internal implementation
    private fun updateModesFromJsonResponse(jsonObject: JSONObject): Boolean {
        return try {
            // `getString` throws when "data" is missing, and that case returns false with
            // `isOnline` unchanged.
            val status = jsonObject.getString("data")
            // The comparison is exact and case-sensitive: "online" gives true, while "Online",
            // "offline" or an empty string give false.
            isOnline = if(status == "online") true else false
            true
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
            false
        }
    } //endregion
    //endregion

    //region JSON Response Callback
    private class PanelOnlineResponseListener internal constructor(
        outerclass: CommandFragment,
        showProgressDialog: Boolean,
        referenced_panel_cycle_listener: WeakReference<DataCenter.OnDataCenterUpdatedListener>
    ) : VolleyResponseListener(outerclass, showProgressDialog) {
        var listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener> =
            referenced_panel_cycle_listener

        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            // Because `&&` short-circuits, the state is parsed only when the server-error check
            // passes; either failure goes to the single failure branch.
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                && getInstace().updateModesFromJsonResponse(responseJsonObject)) {
                val listener = listenerWeakReference.get()
                listener?.onDataUpdatedSuccessful()
            } else {
                listenerWeakReference.get()?.onDataUpdatedFailed()
            }
        }
    } //endregion

    //region JSON Error Callback
    private class PanelOnlineErrorListener internal constructor(
        outerclass: CommandFragment,
        showProgressDialog: Boolean,
        referenced_panel_cycle_listener: WeakReference<DataCenter.OnDataCenterUpdatedListener>,
        commandName: String
    ) : VolleyErrorListener(outerclass, showProgressDialog, commandName) {
        /**
         * Logs the error, may mark the panel offline, and always reports failure.
         */
        override fun onErrorExecute(
            error: VolleyError,
            referencedFragment: CommandFragment
        ) {
            LogUtils.v("climax.4secure", "[PanelOnline Center] volley error: ${error.message}")


            // The offline check runs only when the configured base URL contains "v2"; otherwise
            // errors never change `isOnline`.
            if(UIHelper.getResString(R.string.base_url).contains("v2")) {
                // With no network response (for example a timeout), `code` is null, is not equal
                // to 410, and `isOnline` is left as it was.
                val code = error.networkResponse?.statusCode
                val errorMsg = error.message
                if (code == 410) {
                    getInstace().isOnline = false
                }
            }

            // The listener is told the update failed even when `isOnline` was just set to false.
            val listener = listenerWeakReference.get()
            listener?.onDataUpdatedFailed()
        }

        var listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener> =
            referenced_panel_cycle_listener
    } //endregion

    //region JSON Response Callback
    private class NoFragmentPanelModeResponseListener(
        referenced_panel_cycle_listener: WeakReference<DataCenter.OnDataCenterUpdatedListener>
    ) :
        Response.Listener<JSONObject> {
        var listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener> =
            referenced_panel_cycle_listener

        override fun onResponse(responseJsonObject: JSONObject) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                if (getInstace().updateModesFromJsonResponse(responseJsonObject)) {
                    val listener = listenerWeakReference.get()
                    listener?.onDataUpdatedSuccessful()
                    // Returning here keeps a success from also falling through to the failure call
                    // below.
                    return
                }
            }
            listenerWeakReference.get()?.onDataUpdatedFailed()
        }
    } //endregion

    private class NoFragmentPanelModeErrorListener(referenced_panel_cycle_listener: WeakReference<DataCenter.OnDataCenterUpdatedListener>) :
        Response.ErrorListener {
        var listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener> =
            referenced_panel_cycle_listener

        /**
         * Applies the same "v2" and 410 rule as the fragment-bound error listener.
         */
        override fun onErrorResponse(error: VolleyError) {
            LogUtils.v("climax.4secure", "[PanelOnline Center] volley error: ${error.message}")
            if(UIHelper.getResString(R.string.base_url).contains("v2")) {
                val code = error.networkResponse?.statusCode
                val errorMsg = error.message
                if (code == 410) {
                    getInstace().isOnline = false
                }

            }
            val listener = listenerWeakReference.get()
            listener?.onDataUpdatedFailed()
        }
    }

    companion object {
        @Synchronized
        fun getInstace(): PanelOnlineCenter {
            if (sDevicesCenter == null) {
                sDevicesCenter =
                    PanelOnlineCenter()
            }
            return sDevicesCenter as PanelOnlineCenter
        }

        //region Variable
        private var sDevicesCenter: PanelOnlineCenter? = null //endregion
    }
}
