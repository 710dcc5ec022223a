/*
 * Fetches the per-area modes of the panel with the PANEL_MODE command and stores them in the
 * `panel` of one shared `PanelCenter`. There are two ways in: one sends through a
 * `CommandFragment`, which can show a waiting window, and the other sends through a new `Command`
 * with no fragment. Both wrap the caller's listener in a `WeakReference`, so a pending request
 * does not keep that listener alive. Every response listener parses into whatever instance
 * `getInstace()` returns at that moment, not the instance that sent the request. After
 * `invalidateInstance()`, a late reply therefore fills a newly created instance.
 */
package com.garlenex.fourSecure.models

import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.DataCenter.OnDataCenterUpdatedListener

import java.lang.ref.WeakReference

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PanelCenter private constructor() : DataCenter.DataService {
    /**
     * Holds the result of the last successful parse; the response listeners rewrite it in place,
     * so readers see the new area list as soon as a reply is parsed.
     */
    var panel = Panel()
    //region interface
    override fun requestDataUpdate(
        parameters: JSONObject?, fragment: CommandFragment,
        listener: OnDataCenterUpdatedListener,
        showWaitingWindow: Boolean
    ) {
        // A null parameter object is sent as an empty JSON object.
        val parameters = parameters ?: JSONObject()
        // One weak reference is shared by both the response and the error listener, so at most one
        // of them reports back to the same caller.
        val listenerWeakReference = WeakReference(listener)

        // The same flag is passed to the response listener, the error listener and the send call,
        // so the waiting window is both shown and dismissed on this path.
        fragment.sendRESTCommand(
            HomePortalCommands.PANEL_MODE, GlobalInfo.sToken, parameters,
            PanelModeResponseListener(fragment, showWaitingWindow, listenerWeakReference),
            PanelModeErrorListener(
                fragment, showWaitingWindow,
                listenerWeakReference, HomePortalCommands.PANEL_MODE
            ),
            showWaitingWindow, null
        )
    }

    /**
     * Does the same fetch as the fragment path, but with no waiting window and no fragment-bound
     * callbacks.
     */
    override fun requestDataUpdate(params: JSONObject?, listener: OnDataCenterUpdatedListener) {
        val client = Command()
        val parameters = params ?: JSONObject()
        val listenerWeakReference = WeakReference(listener)
        client.sendCommand(
            HomePortalCommands.PANEL_MODE, GlobalInfo.sToken, parameters,
            NoFragmentPanelModeResponseListener(listenerWeakReference),
            NoFragmentPanelModeErrorListener(listenerWeakReference), null
        )
    }

    @Synchronized
    override fun invalidateInstance() {
        // Only clears the shared reference; the next `getInstace()` builds a new instance with an
        // empty `Panel`.
        sDevicesCenter = null
    }

    /**
     * Returns false when "data" is absent or not an array, or when reading an element throws
     * `JSONException`; the area list may already be cleared or partly rebuilt when that happens.
     */
    private fun updateModesFromJsonResponse(jsonObject: JSONObject): Boolean {
        val dataArray: JSONArray
        try {
            dataArray = jsonObject.getJSONArray("data")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
            return false
        }

        if (dataArray != null) {
            try {
                // The area count always equals the array length. For example, a "data" array of
                // two objects gives `mNumberOfAreas` of 2 and two `PanelStatus` entries.
                panel.mNumberOfAreas = dataArray.length()
                // Clearing first makes each successful parse replace the list instead of appending
                // to it.
                panel.mAreaModes.clear()

                for (i in 0 until panel.mNumberOfAreas) {
                    // `optString` yields an empty string and `optBoolean` yields false when a key
                    // is missing, so a partial entry still adds a status rather than failing.
                    val areaNumber = (dataArray.get(i) as JSONObject).optString("area")
                    val areaMode = (dataArray.get(i) as JSONObject).optString("mode")
                    val burglar = (dataArray.get(i) as JSONObject).optBoolean("burglar")


                    panel.mAreaModes.add(Panel.PanelStatus(areaNumber, areaMode, burglar))
                }
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
                return false
            }
        } else {
            return false
        }

        return true
    }
    //endregion

    //region Listener class
    private class NoFragmentPanelModeResponseListener internal constructor(referenced_panel_cycle_listener: WeakReference<OnDataCenterUpdatedListener>) :
        Response.Listener<JSONObject> {
        var listenerWeakReference =
            referenced_panel_cycle_listener

        override fun onResponse(responseJsonObject: JSONObject) {
            // A reply that fails the server-error check never reaches the parser and is reported
            // as a failure.
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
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

    private class NoFragmentPanelModeErrorListener internal constructor(referenced_panel_cycle_listener: WeakReference<OnDataCenterUpdatedListener>) :
        Response.ErrorListener {
        var listenerWeakReference =
            referenced_panel_cycle_listener

        /**
         * Any network or server error only logs and reports failure; the stored panel keeps its
         * previous contents.
         */
        override fun onErrorResponse(error: VolleyError?) {
            LogUtils.v("climax.4secure", "[Panel Center] get panel cycle error: ${error?.message}")
            val listener = listenerWeakReference.get()
            listener?.onDataUpdatedFailed()
        }
    }

    /**
     * The fragment-bound response callback; its base class receives the fragment and the
     * waiting-window flag.
     */
    private class PanelModeResponseListener : VolleyResponseListener {
        var listenerWeakReference: WeakReference<OnDataCenterUpdatedListener>

        constructor(
            fragment: CommandFragment,
            showProgressDialog: Boolean,
            referenced_panel_cycle_listener: WeakReference<OnDataCenterUpdatedListener>
        ) : super(fragment, showProgressDialog) {
            listenerWeakReference =
                referenced_panel_cycle_listener
        }

        /**
         * Uses the same success and failure rules as the fragment-free listener.
         */
        public override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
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

    private class PanelModeErrorListener : VolleyErrorListener {
        var listenerWeakReference: WeakReference<OnDataCenterUpdatedListener>

        constructor(
            fragment: CommandFragment,
            showProgressDialog: Boolean,
            referenced_panel_cycle_listener: WeakReference<OnDataCenterUpdatedListener>,
            commandName: String
        ) : super(fragment, showProgressDialog, commandName) {
            listenerWeakReference =
                referenced_panel_cycle_listener
        }

        public override fun onErrorExecute(
            error: VolleyError,
            referencedFragment: CommandFragment
        ) {
            // Logs, then reports failure; the panel data is left unchanged.
            LogUtils.v("climax.4secure", "[Panel Center] get panel cycle error: ${error.message}")
            val listener = listenerWeakReference.get()
            listener?.onDataUpdatedFailed()
        }
    } //endregion

    companion object {
        /** Property form of getInstace() for Kotlin callers. */
        @get:JvmName("instaceProperty")
        val instace: PanelCenter get() = getInstace()

        //region Public method
        @Synchronized
        fun getInstace(): PanelCenter {
            // The method is `@Synchronized`, so concurrent first calls create only one instance.
            if (sDevicesCenter == null) {
                sDevicesCenter = PanelCenter()
            }

            return sDevicesCenter as PanelCenter
        } //endregion

        //region Variable
        private var sDevicesCenter: PanelCenter? = null //endregion
    }
}
