/*
 * Fetches panel status from the server and stores the GSM signal reading in the Panel of a
 * process-wide singleton. requestDataUpdate sends the PANEL_STATUS command through the caller's
 * fragment. The response listener checks and parses the reply into that Panel, then tells the
 * caller's weakly held listener whether it succeeded or failed.
 */
package com.garlenex.fourSecure.models

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

class PanelStatusCenter private constructor() : DataCenter.DataService{
    companion object {
         /**
          * Created lazily by getInstace and cleared by invalidateInstance.
          */
         private var sDevicesCenter: PanelStatusCenter? = null

        @Synchronized
        fun getInstace() : PanelStatusCenter {
            if (sDevicesCenter == null) {
                sDevicesCenter =
                    PanelStatusCenter()
            }
            return sDevicesCenter!!
        }
    }

    @Synchronized
    override fun invalidateInstance() {
        // After this, the next getInstace call builds a new center with an empty Panel, so the old
        // GSM value is no longer reachable through it.
        sDevicesCenter = null
    }

    override fun requestDataUpdate(
        parameters: JSONObject?,
        fragment: CommandFragment,
        listener: DataCenter.OnDataCenterUpdatedListener,
        showWaitingWindow: Boolean
    ) {
        var parameters = parameters
        // A null argument becomes an empty JSONObject, so the command always receives a parameters
        // object.
        if (parameters == null) {
            parameters = JSONObject()
        }
        // Both callbacks share one weak reference, so a pending request does not keep the caller's
        // listener alive; if it has been collected, the result is dropped.
        val listenerWeakReference =
            WeakReference(listener)



        fragment.sendRESTCommand(
            HomePortalCommands.PANEL_STATUS,
            GlobalInfo.sToken,
            parameters,
            PanelStatusResponseListener(
                fragment,
                showWaitingWindow,
                listenerWeakReference
            ),
            PanelStatusErrorListener(
                fragment,
                showWaitingWindow,
                listenerWeakReference,
                HomePortalCommands.PANEL_STATUS
            ),
            showWaitingWindow, null
        )
    }

    override fun requestDataUpdate(
        params: JSONObject?,
        listener: DataCenter.OnDataCenterUpdatedListener
    ) {
    }

    var panel: Panel = Panel()

    /**
     * Copies data.gsm_rssi into the panel; e.g. {"data":{"gsm_rssi":"3"}} sets mPanelGSM to "3"
     * and returns true, while a missing key throws, is logged and returns false with the panel
     * unchanged.
     */
    private fun updateModesFromJsonResponse(jsonObject: JSONObject): Boolean {
        return try {
            panel.mPanelGSM = jsonObject.getJSONObject("data")
                .getString("gsm_rssi")
            true
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
            false
        }
    }

    private class PanelStatusErrorListener(
        fragment: CommandFragment,
        showProgressDialog: Boolean,
        var listenerWeakReference:  WeakReference<DataCenter.OnDataCenterUpdatedListener>,
        commandName: String
    ) :
        VolleyErrorListener(fragment, showProgressDialog, commandName) {
        override fun onErrorExecute(
            volleyError: VolleyError,
            referencedFragment: CommandFragment
        ) {
            LogUtils.v(
                "climax.4secure",
                "[Panel Status Center] volley error: " + volleyError.message
            )
            // Transport errors only log and report failure; the panel keeps its previous value.
            val listener = listenerWeakReference.get()
            listener?.onDataUpdatedFailed()

        }
    }

    private class PanelStatusResponseListener(
        fragment: CommandFragment,
        showProgressDialog: Boolean,
        var  listenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>
    ) :
        VolleyResponseListener(fragment, showProgressDialog) {
        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            // A reply rejected here, or one that passes but lacks the GSM field, reports failure;
            // only a reply that passes both reports success.
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast( responseJsonObject)) {
                // Uses getInstace, so the value lands on whichever instance is current when the
                // reply arrives.
                if (getInstace().updateModesFromJsonResponse(responseJsonObject)) {
                    val listener = listenerWeakReference.get()
                    listener?.onDataUpdatedSuccessful()
                } else {
                    val listener = listenerWeakReference.get()
                    listener?.onDataUpdatedFailed()
                }
            } else {
                val listener = listenerWeakReference.get()
                listener?.onDataUpdatedFailed()
            }
        }

    }

}
