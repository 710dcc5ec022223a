// Stand-in for the app's wrapper of the LeChange (Dahua) camera SDK,
// com.garlenex.fourSecure.wifiSetup.dahuaBusiness.Business. The wrapper is not in the tree and the
// SDK under it is not served on Maven Central, so there is no LeChange cloud and no LAN search here:
// - checkBindOrNot: no LeChange account holds any device, so every device reads as not bound;
// - searchDevice: nothing answers on the LAN, so the search reports "not found" (what = -2);
// - initDevice / initDeviceByIP / checkPwdValidity: there is no device to initialise or log in to,
//   so they fail;
// - getDahuaErrorCodeMessage: the SDK's table of error texts is not here, so every code gets the
//   generic form the app uses for unknown Hikvision codes: "Dahua <error> (<code>)".
// Only the members the app calls.
package com.garlenex.fourSecure.wifiSetup.dahuaBusiness

import android.os.Handler
import android.os.Looper

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R

import com.lechange.opensdk.api.bean.CheckDeviceBindOrNot

class Business private constructor() {

    /** What a cloud request answers: what = 0 means success, resp holds the response bean. */
    class RetObject {
        var mErrorCode: Int = 0
        var mMsg: String? = null
        var resp: Any? = null
    }

    private val mMainHandler = Handler(Looper.getMainLooper())
    private var mSearchHandler: Handler? = null

    fun getDahuaErrorCodeMessage(code: String): String? =
        "Dahua " + MyApplication.instance.getString(R.string.v2_mg_error) + " (" + code + ")"

    fun checkBindOrNot(deviceId: String, handler: Handler) {
        val ret = RetObject()
        ret.resp = CheckDeviceBindOrNot.Response().apply {
            data.isBind = false
            data.isMine = false
        }
        handler.obtainMessage(0, ret).sendToTarget()
    }

    /** Reports a negative what on failure (-2: not found), else obj = DeviceInitInfo. */
    fun searchDevice(deviceId: String, timeoutMs: Int, handler: Handler) {
        mSearchHandler = handler
        mMainHandler.post {
            if (mSearchHandler === handler) {
                mSearchHandler = null
                handler.obtainMessage(-2, "device not found").sendToTarget()
            }
        }
    }

    fun stopSearchDevice() {
        mSearchHandler = null
    }

    /** Reports what = 0 on success; obj is the reason text. */
    fun initDevice(mac: String, key: String, handler: Handler) {
        handler.obtainMessage(-1, "device $mac not reachable").sendToTarget()
    }

    fun initDeviceByIP(mac: String, ip: String, key: String, handler: Handler) {
        handler.obtainMessage(-1, "device $mac at $ip not reachable").sendToTarget()
    }

    /** 0 when the device accepts the key. */
    fun checkPwdValidity(deviceId: String?, ip: String?, port: Int, key: String?): Int = -1

    companion object {
        private val sInstance: Business by lazy { Business() }

        fun getInstance(): Business? = sInstance
    }
}
