/*
 * Sends learning commands and list requests to the ONVIF learning endpoints through a
 * CommandFragment held by a weak reference. Each function first resolves the fragment and does
 * nothing if it has been collected. Otherwise it builds a JSON body, calls the listener's
 * onPreExecute, and calls sendRESTCommand with GlobalInfo.sToken. The response and error adapters
 * forward results to the optional OnSendCommandListener.
 */
package com.garlenex.fourSecure.helpers

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.models.OnvifCamLearningInfo
import org.json.JSONObject
import java.lang.ref.WeakReference

object LearningUtils {
    /**
     * operation 的有效值为 PanelOperation 的枚举值：
     * ADD_DEVICE:  提交保存搜索到的设备，field 可为空
     * START_LEARNING:  开始搜索，field 为空
     * STOP_LEARNING:  停止搜索，field 为空
     */
    enum class PanelOperation {
        /**
         * Mapped in doPostOnvifLearning to the "mode" values "start", "stop" and "add".
         */
        START_LEARNING,
        STOP_LEARNING,
        ADD_DEVICE
    }

    /** 提交操作指令  */
    fun doPostOnvifLearning(
        fragmentWeakRef: WeakReference<CommandFragment>, operation: PanelOperation, showProgressDialog: Boolean = true,
        onvifCamLearningInfo: OnvifCamLearningInfo? = null, listener: ApiCommandSender.OnSendCommandListener? = null
    ) {
        // If the fragment is gone, no request is sent and no listener method is called, not even
        // onPreExecute.
        val fragment = fragmentWeakRef.get()
        fragment?.let {
            val url = HomePortalCommands.ONVIF_LEARNING_POST
            val obj = JSONObject()
            when (operation) {
                PanelOperation.START_LEARNING -> obj.put("mode", "start")
                PanelOperation.STOP_LEARNING -> obj.put("mode", "stop")
                PanelOperation.ADD_DEVICE -> {
                    obj.put("mode", "add")
                    // org.json removes a key when put gets a null value, so a null info or user
                    // leaves out username and password. In contrast, ip and id fall back to "" and
                    // are always sent for ADD_DEVICE.
                    obj.put("username", onvifCamLearningInfo?.user?.account)
                    obj.put("password", onvifCamLearningInfo?.user?.password)
                    obj.put("ip", onvifCamLearningInfo?.ip ?: "")
                    obj.put("id", onvifCamLearningInfo?.id ?: "")
                }
            }
            // Called synchronously, before the request is handed to sendRESTCommand.
            listener?.onPreExecute()
            // The same showProgressDialog flag goes to both adapters and to sendRESTCommand.
            it.sendRESTCommand(url, GlobalInfo.sToken, obj, object: VolleyResponseListener(it, showProgressDialog) {
                override fun onResponseExecute(dataObj: JSONObject, referencedFragment: CommandFragment) {
                    listener?.onResponse(dataObj, referencedFragment)
                }
            }, object: VolleyErrorListener(it, showProgressDialog, url) {
                override fun onErrorExecute(error: VolleyError, referencedFragment: CommandFragment) {
                    // The error callback also receives the url, so a shared listener can tell
                    // which endpoint failed.
                    listener?.onErrorResponse(error, referencedFragment, url)
                }
            }, showProgressDialog, null)
        }
    }

    /** 获取设备列表  */
    fun doGetOnvifLearningList(
        fragmentWeakRef: WeakReference<CommandFragment>,
        listener: ApiCommandSender.OnSendCommandListener? = null
    ) {
        // Sends an empty JSON body and passes false for the progress flag everywhere, so the list
        // fetch never requests a progress dialog.
        val fragment = fragmentWeakRef.get()
        fragment?.let {
            val url = HomePortalCommands.ONVIF_LEARNING_LIST_GET
            val obj = JSONObject()
            listener?.onPreExecute()
            it.sendRESTCommand(url, GlobalInfo.sToken, obj, object: VolleyResponseListener(it, false) {
                override fun onResponseExecute(dataObj: JSONObject, referencedFragment: CommandFragment) {
                    listener?.onResponse(dataObj, referencedFragment)
                }
            }, object: VolleyErrorListener(it, false, url) {
                override fun onErrorExecute(error: VolleyError, referencedFragment: CommandFragment) {
                    listener?.onErrorResponse(error, referencedFragment, url)
                }
            }, false, null)
        }
    }
}
