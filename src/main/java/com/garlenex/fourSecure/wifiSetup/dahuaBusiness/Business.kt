package com.garlenex.fourSecure.wifiSetup.dahuaBusiness

import android.os.Handler

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.TaskPoolHelper

import com.lechange.opensdk.api.LCOpenSDK_Api
import com.lechange.opensdk.api.bean.CheckDeviceBindOrNot
import com.lechange.opensdk.device.LCOpenSDK_DeviceInit

/**
 * The app's wrapper of the LeChange (Dahua) open SDK for the camera setup wizard: the cloud's
 * bind check (with the account's Dahua token) and the LAN search, initialisation and password
 * check of a camera (LCOpenSDK_DeviceInit). The SDK calls block, so they run on the task pool and
 * answer through the caller's Handler: what = 0 on success, a negative what on failure.
 */
class Business private constructor() {

    /** What a cloud request answers: what = 0 means success, resp holds the response bean. */
    class RetObject {
        var mErrorCode: Int = 0
        var mMsg: String? = null
        var resp: Any? = null
    }

    /** The handler of the search in progress; a stopped search reports nothing. */
    @Volatile
    private var mSearchHandler: Handler? = null

    /** The SDK has no table of error texts here: the code is shown in the app's generic form. */
    fun getDahuaErrorCodeMessage(code: String): String? =
        "Dahua " + MyApplication.instance.getString(R.string.v2_mg_error) + " (" + code + ")"

    fun checkBindOrNot(deviceId: String, handler: Handler) {
        inBackground {
            val ret = RetObject()
            try {
                val request = CheckDeviceBindOrNot()
                request.data.token = GlobalInfo.sDaHuaToken
                request.data.deviceId = deviceId
                ret.resp = LCOpenSDK_Api.checkDeviceBindOrNot(request)
            } catch (e: Exception) {
                ret.mErrorCode = -1
                ret.mMsg = e.message
            }
            handler.obtainMessage(ret.mErrorCode, ret).sendToTarget()
        }
    }

    /** Reports a negative what on failure (-2: not found), else obj = DeviceInitInfo. */
    fun searchDevice(deviceId: String, timeoutMs: Int, handler: Handler) {
        mSearchHandler = handler
        inBackground {
            val info = LCOpenSDK_DeviceInit.getInstance().searchDeviceInitInfo(deviceId, timeoutMs)
            if (mSearchHandler === handler) {
                mSearchHandler = null
                if (info != null) handler.obtainMessage(0, info).sendToTarget()
                else handler.obtainMessage(-2, "device not found").sendToTarget()
            }
        }
    }

    fun stopSearchDevice() {
        mSearchHandler = null
        LCOpenSDK_DeviceInit.getInstance().stopSearchDevice()
    }

    /** Reports what = 0 on success; obj is the reason text. */
    fun initDevice(mac: String, key: String, handler: Handler) {
        inBackground { report(LCOpenSDK_DeviceInit.getInstance().initDevice(mac, key), mac, handler) }
    }

    fun initDeviceByIP(mac: String, ip: String, key: String, handler: Handler) {
        inBackground { report(LCOpenSDK_DeviceInit.getInstance().initDeviceByIP(mac, ip, key), mac, handler) }
    }

    /** 0 when the device accepts the key. */
    fun checkPwdValidity(deviceId: String?, ip: String?, port: Int, key: String?): Int =
        LCOpenSDK_DeviceInit.getInstance().checkPwdValidity(deviceId ?: "", ip ?: "", port, key ?: "")

    private fun report(result: Int, mac: String, handler: Handler) {
        val reason = if (result == 0) "device $mac initialised" else "device $mac init failed ($result)"
        handler.obtainMessage(if (result == 0) 0 else -1, reason).sendToTarget()
    }

    private fun inBackground(task: () -> Unit) {
        TaskPoolHelper.addTask(object : TaskPoolHelper.RunnableTask("lechange") {
            override fun run() = task()
        })
    }

    companion object {
        private val sInstance: Business by lazy { Business() }

        fun getInstance(): Business? = sInstance
    }
}
