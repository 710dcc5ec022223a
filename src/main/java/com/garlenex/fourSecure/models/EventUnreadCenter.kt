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
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

/**
 * Singleton holding the number of unread events (EVENT_UNREAD). The answer's "data" is the count;
 * it is kept as the server's text in mUnreadCount, null until the first answer.
 */
class EventUnreadCenter private constructor() : DataCenter.DataService {
    var mUnreadCount: String? = null

    override fun requestDataUpdate(
        params: JSONObject?,
        fragment: CommandFragment,
        listener: DataCenter.OnDataCenterUpdatedListener,
        showProgressWaitingDialog: Boolean
    ) {
        val requestParams = params ?: JSONObject()
        val weakListener = WeakReference(listener)
        fragment.sendRESTCommand(
            HomePortalCommands.EVENT_UNREAD, GlobalInfo.sToken, requestParams,
            EventUnreadResponseListener(fragment, showProgressWaitingDialog, weakListener),
            EventUnreadErrorListener(fragment, showProgressWaitingDialog, weakListener, HomePortalCommands.EVENT_UNREAD),
            showProgressWaitingDialog, null
        )
    }

    override fun requestDataUpdate(params: JSONObject?, listener: DataCenter.OnDataCenterUpdatedListener) {
        val weakListener = WeakReference(listener)
        Command().sendCommand(
            HomePortalCommands.EVENT_UNREAD, GlobalInfo.sToken, params ?: JSONObject(),
            Response.Listener<JSONObject> { response ->
                if (CommandFragment.checkCommandResponseAndShowServerErrorToast(response) &&
                    getInstace().updateFromJSONResponse(response)) {
                    weakListener.get()?.onDataUpdatedSuccessful()
                } else {
                    weakListener.get()?.onDataUpdatedFailed()
                }
            },
            Response.ErrorListener { weakListener.get()?.onDataUpdatedFailed() }, null
        )
    }

    @Synchronized
    override fun invalidateInstance() {
        mUnreadCount = null
        sEventUnreadCenter = null
    }

    @Synchronized
    private fun updateFromJSONResponse(jsonObject: JSONObject): Boolean {
        return try {
            mUnreadCount = jsonObject.getString("data")
            LogUtils.d("climax.4secure", "[EventUnreadCenter] unread = $mUnreadCount")
            true
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
            false
        }
    }

    private class EventUnreadResponseListener(
        outerclass: CommandFragment,
        showProgressDialog: Boolean,
        private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>
    ) : VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                if (getInstace().updateFromJSONResponse(responseJsonObject)) {
                    mListenerWeakReference.get()?.onDataUpdatedSuccessful()
                } else {
                    mListenerWeakReference.get()?.onDataUpdatedFailed()
                }
            }
        }
    }

    private class EventUnreadErrorListener(
        outerclass: CommandFragment,
        showProgressDialog: Boolean,
        private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>,
        commandName: String
    ) : VolleyErrorListener(outerclass, showProgressDialog, commandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            mListenerWeakReference.get()?.onDataUpdatedFailed()
        }
    }

    companion object {
        private var sEventUnreadCenter: EventUnreadCenter? = null

        @Synchronized
        fun getInstace(): EventUnreadCenter {
            if (sEventUnreadCenter == null) {
                sEventUnreadCenter = EventUnreadCenter()
            }
            return sEventUnreadCenter as EventUnreadCenter
        }
    }
}
