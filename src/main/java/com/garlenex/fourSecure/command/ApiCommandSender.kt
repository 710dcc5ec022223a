/*
 * Builds JSON request bodies for a set of home-portal REST commands and sends them through a
 * CommandFragment that is held only by a weak reference. Most public methods fill a JSONObject and
 * hand it to sendCommand, which calls the caller's onPreExecute and then fragment.sendRESTCommand
 * with GlobalInfo.sToken. The two static lookups repeat those steps with m2mToken() instead.
 * Success and error replies reach the caller's OnSendCommandListener through the two private
 * listener classes. doDeleteCommand skips the fragment's sender and puts a Volley DELETE request
 * on a queue kept in the companion object, so all instances share it. Every send dereferences the
 * weak reference with !!, so calls must be made while the fragment is still reachable.
 */
package com.garlenex.fourSecure.command

import android.content.Context
import android.content.pm.PackageManager
import com.android.billingclient.api.Purchase
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.OwnHttpClientStack
import com.android.volley.toolbox.Volley
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.billing.BillingData
import com.garlenex.fourSecure.drawerMenu.notification.pushSetting.MobileInfoAdapter
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.register.Dealer
import com.garlenex.fourSecure.register.m2mToken
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

class ApiCommandSender(fragment: CommandFragment) {
    /**
     * Callbacks for one command. onPreExecute runs synchronously before the request is handed off.
     * onResponse and onErrorResponse are reached through CommandResponseListener and
     * CommandErrorResponseListener below. The error callback also gets the command string, so one
     * listener can tell several commands apart.
     */
    interface OnSendCommandListener {
        fun onPreExecute()
        fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment)
        fun onErrorResponse(volleyError: VolleyError, referencedFragment: CommandFragment, command: String)
    }

    private companion object {
        /**
         * Shared by every ApiCommandSender and created on the first doDeleteCommand call. It is
         * built from the application context, so the queue does not keep the fragment's own
         * context.
         */
        private var sDeleteRequestQueue: RequestQueue? = null
    }

    /**
     * Wraps the constructor's fragment the first time it is accessed. Because the reference is
     * weak, this sender does not keep the fragment alive, and get() returns null once the fragment
     * has been collected.
     */
    private val mCommandFragmentWeakRef: WeakReference<CommandFragment> by lazy {
        WeakReference(fragment)
    }

    fun doGetUserReportSettings(showProgressDialog: Boolean, onSendCommandListener: OnSendCommandListener? = null) {
        val params = JSONObject()
        // Sends an empty body; the command string alone selects the request.
        sendCommand(HomePortalCommands.USER_REPORT_SETTINGS, params, showProgressDialog, onSendCommandListener)
    }

    fun doPostUserPushed(pushLevel: String, showProgressDialog: Boolean, onSendCommandListener: OnSendCommandListener? = null) {
        val params = JSONObject()
        // The push level goes under the key "level", while doSetVDPNotificationReportSettings uses
        // "voip_level" on the same command.
        params.put("level", pushLevel)
        sendCommand(HomePortalCommands.USER_PUSHED, params, showProgressDialog, onSendCommandListener)
    }

    fun doGetReportPushToken(showProgressDialog: Boolean, onSendCommandListener: OnSendCommandListener? = null) {
        val params = JSONObject()
        sendCommand(HomePortalCommands.REPORT_PUSH_TOKEN_GET, params, showProgressDialog, onSendCommandListener)
    }

    /**
     * Same USER_PUSHED command as doPostUserPushed. The only difference is the body key, so one
     * call changes only the VoIP level and the other only the general level.
     */
    fun doSetVDPNotificationReportSettings(voipLevel: String, showProgressDialog: Boolean, onSendCommandListener: OnSendCommandListener? = null) {
        val params = JSONObject()
        params.put("voip_level", voipLevel)
        sendCommand(HomePortalCommands.USER_PUSHED, params, showProgressDialog, onSendCommandListener)
    }

    fun doGetBillingSummary(panelMac: String = "", showProgressDialog: Boolean, onSendCommandListener: OnSendCommandListener? = null) {
        val params = JSONObject()

        // With the default empty panelMac the "mac" key is left out, so
        // doGetBillingSummary(showProgressDialog = false) sends {}.
        if (panelMac.isNotEmpty()) {
            params.put("mac", panelMac)
        }

        sendCommand(HomePortalCommands.BILLING_SUMMARY_GET, params, showProgressDialog, onSendCommandListener)
    }

    fun doPostBillingVerifyReceipt(panelMac: String = "", purchase: Purchase, showProgressDialog: Boolean, onSendCommandListener: OnSendCommandListener? = null) {
        val params = JSONObject()

        if (panelMac.isNotEmpty()) {
            params.put("mac", panelMac)
        }

        // Copies the Purchase fields into a nested "android_data" object. products[0] keeps only
        // the first product ID, so the purchase must list at least one product.
        val androidData = JSONObject()
        androidData.put("orderId", purchase.orderId)
        androidData.put("packageName", purchase.packageName)
        androidData.put("productId", purchase.products[0])
        androidData.put("purchaseTime", purchase.purchaseTime)
        androidData.put("purchaseState", purchase.purchaseState)
        androidData.put("purchaseToken", purchase.purchaseToken)
        androidData.put("autoRenewing", purchase.isAutoRenewing)
        androidData.put("acknowledged", purchase.isAcknowledged)
        params.put("android_data", androidData)

        sendCommand(HomePortalCommands.BILLING_VERIFY_RECEIPT_POST, params, showProgressDialog, onSendCommandListener)
    }

    fun doPostBillingNotificationChecked(billingStatus: BillingData.BillingStatus, checked: String, showProgressDialog: Boolean, onSendCommandListener: OnSendCommandListener? = null) {
        val params = JSONObject()
        // The status is sent in its toString form, and checked is passed through unchanged.
        params.put("status", billingStatus.toString())
        params.put("checked", checked)
        sendCommand(HomePortalCommands.BILLING_NOTIFICATION_CHECKED_POST, params, showProgressDialog, onSendCommandListener)
    }

    fun doPostIPCamExportRecordVideo(ipCamMac: String, beginTimeInUTC: String, videoLength: String, showProgressDialog: Boolean, onSendCommandListener: OnSendCommandListener? = null) {
        val params = JSONObject()
        params.put("ipcam_mac", ipCamMac)
        params.put("begin_time_utc", beginTimeInUTC)

        // Length is capped at 30 seconds.
        val length = when (videoLength.toInt() > 30) {
            true -> "30"
            false -> videoLength
        }
        params.put("length", length)

        sendCommand(HomePortalCommands.IPCAM_EXPORT_RECORD_VIDEO_POST, params, showProgressDialog, onSendCommandListener)
    }

    fun doRegisterDahuaDevice(deviceID: String, scCode: String, showProgressDialog: Boolean, onSendCommandListener: OnSendCommandListener? = null) {
        val params = JSONObject()
        params.put("device_id", deviceID)
        params.put("code", scCode)

        sendCommand(HomePortalCommands.DAHUA_REGISTER_POST, params, showProgressDialog, onSendCommandListener)
    }

    fun doGetDahuaDeviceOnline(deviceID: String, showProgressDialog: Boolean, onSendCommandListener: OnSendCommandListener? = null) {
        val params = JSONObject()

        // An empty deviceID leaves the body as {}, so the request carries no device_id.
        if (deviceID.isNotEmpty())
            params.put("device_id", deviceID)

        sendCommand(HomePortalCommands.DAHUA_ONLINE_GET, params, showProgressDialog, onSendCommandListener)
    }

    fun doRegisterHikvisionDevice(deviceSerial: String, validateCode: String, showProgressDialog: Boolean, onSendCommandListener: OnSendCommandListener? = null) {
        val params = JSONObject()
        params.put("deviceSerial", deviceSerial)
        params.put("validateCode", validateCode)

        sendCommand(HomePortalCommands.HIKVISION_REGISTER_POST, params, showProgressDialog, onSendCommandListener)
    }

    /**
     * Always runs without a progress dialog.
     */
    fun doGetHikvisionUserToken(onSendCommandListener: OnSendCommandListener? = null) {
        val params = JSONObject()

        sendCommand(HomePortalCommands.HIKVISION_USER_TOKEN_GET, params, false, onSendCommandListener)
    }

    /** The LeChange (Dahua) cloud token that the Dahua cells and players use (GlobalInfo.sDaHuaToken). */
    fun doGetDahuaToken(onSendCommandListener: OnSendCommandListener? = null) {
        // Sends an empty body with no progress dialog, like doGetHikvisionUserToken.
        sendCommand(HomePortalCommands.DAHUA_TOKEN_GET, JSONObject(), false, onSendCommandListener)
    }

    fun doGetEzvizDeviceList(showProgressDialog: Boolean, onSendCommandListener: OnSendCommandListener? = null) {
        val params = JSONObject()

        sendCommand(HomePortalCommands.HIKVISION_EZVIZ_LIST_GET, params, showProgressDialog, onSendCommandListener)
    }

    fun doPostEZVIZDeviceName(deviceSerial: String, deviceName: String, showProgressDialog: Boolean, onSendCommandListener: OnSendCommandListener? = null) {
        val params = JSONObject()
        params.put("device_id", deviceSerial)
        params.put("name", deviceName)

        sendCommand(HomePortalCommands.HIKVISION_EZVIZ_NAME_POST, params, showProgressDialog, onSendCommandListener)
    }

    fun doGetStaticCountryCode(showProgressDialog: Boolean, onSendCommandListener: OnSendCommandListener? = null) {
        // Does the same steps as sendCommand inline, but authenticates with m2mToken() instead of
        // GlobalInfo.sToken. The body carries the default language and the dealer ID.
        val command      = HomePortalCommands.STATIC_COUNTRY_CODE_GET
        val token        = m2mToken()
        val params       = JSONObject()
        params.put("language", Helper.getDefaultLanguage())
        params.put("dealer_id", Dealer.getId())

        val fragment = mCommandFragmentWeakRef.get()!!
        onSendCommandListener?.onPreExecute()
        fragment.sendRESTCommand(command, token, params,
            CommandResponseListener(fragment, showProgressDialog, onSendCommandListener),
            CommandErrorResponseListener(fragment, showProgressDialog, command, onSendCommandListener),
            showProgressDialog,
            null)
    }

    fun doGetStaticWifisetupList(showProgressDialog: Boolean,
                                 onSendCommandListener: OnSendCommandListener? = null) {
        // Same inline path as doGetStaticCountryCode with m2mToken(), but with an empty body.
        val command = HomePortalCommands.WIFISETUP_LIST_GET
        val token = m2mToken()
        val params = JSONObject()

        val fragment = mCommandFragmentWeakRef.get()!!
        onSendCommandListener?.onPreExecute()
        fragment.sendRESTCommand(command, token, params,
            CommandResponseListener(fragment, showProgressDialog, onSendCommandListener),
            CommandErrorResponseListener(fragment, showProgressDialog, command, onSendCommandListener),
            showProgressDialog,
            null)
    }

    fun doPostPanelTrigger(area: Int, showProgressDialog: Boolean, onSendCommandListener: OnSendCommandListener? = null) {
        val params = JSONObject()
        // The area is sent as a string, for example area 2 becomes "2". "resp" is the same fixed
        // "10" on every call.
        params.put("area", area.toString())
        params.put("resp", "10")
        sendCommand(HomePortalCommands.PANEL_TRIGGER_POST, params, showProgressDialog, onSendCommandListener)
    }

    fun doPostEventEvent(userId: String? = null, password: String? = null, cid: String, deviceId: String, mac: String, latitude: Double? = null, longitude: Double? = null, timeInSecond: String, isSetDevelop: Boolean, seqNum: String? = null, showProgressDialog: Boolean, onSendCommandListener: OnSendCommandListener? = null) {
        // "account" and "password" are added only when both are non-null, so passing just one
        // sends neither. Latitude and longitude are checked separately, so either can be sent
        // alone. "develop" is added as "1" only when isSetDevelop is true, and "seq_num" only when
        // seqNum is given.
        val params = JSONObject().apply {
            // Default parameters
            if (userId != null && password != null) {
                put("account", userId)
                put("password", password)
            }
            put("cid", cid)
            put("device_id", deviceId)
            put("mac", mac)
            if (latitude != null)
                put("latitude", latitude)
            if (longitude != null)
                put("longitude", longitude)
            put("time", timeInSecond)
            // Extra parameters
            if (isSetDevelop)   put("develop", "1")
            if (seqNum != null) put("seq_num", seqNum)
        }
        sendCommand(HomePortalCommands.EVENT_EVENT_POST, params, showProgressDialog, onSendCommandListener)
    }

    fun doPostTestSiren(showProgressDialog: Boolean,
                        onSendCommandListener: OnSendCommandListener? = null) {
        val params = JSONObject()
        sendCommand(HomePortalCommands.PANEL_TEST_SIREN, params, showProgressDialog, onSendCommandListener)
    }

    /**
     * The caller builds the whole thermostat body, and it is sent without changes.
     */
    fun doPostRadiatorControl(params: JSONObject, showProgressDialog: Boolean, onSendCommandListener: OnSendCommandListener? = null) {
        sendCommand(HomePortalCommands.DEVICE_THERMOSTAT, params, showProgressDialog, onSendCommandListener)
    }

    fun doGetStaticBRPDBin(deviceMac: String, showProgressDialog: Boolean, onSendCommandListener: OnSendCommandListener? = null) {
        val params = JSONObject()
        // Combines the dealer group and dealer ID from Dealer with the device MAC that the caller
        // passes.
        params.put("dealer_group", Dealer.getGroupId())
        params.put("dealer_id", Dealer.getId())
        params.put("mac", deviceMac)

        sendCommand(HomePortalCommands.STATIC_BRPD_BIN_GET, params, showProgressDialog, onSendCommandListener)
    }

    fun doGetAuthExtend(showProgressDialog: Boolean, onSendCommandListener: OnSendCommandListener? = null) {
        sendCommand(HomePortalCommands.AUTH_EXTEND_GET, JSONObject(), showProgressDialog, onSendCommandListener)
    }

    fun doGetDeviceHistory(params: JSONObject, showProgressDialog: Boolean, onSendCommandListener: OnSendCommandListener? = null) {
        // The caller-built history query is sent without changes.
        sendCommand(HomePortalCommands.DEVICE_HISTORY_GET, params, showProgressDialog, onSendCommandListener)
    }

    fun doGetPanelArea(showProgressDialog: Boolean, onSendCommandListener: OnSendCommandListener? = null) {
        sendCommand(HomePortalCommands.PANEL_AREA, JSONObject(), showProgressDialog, onSendCommandListener)
    }

    /**
     * Success adapter for Volley. The base VolleyResponseListener receives the fragment and
     * showProgressDialog and calls onResponseExecute, which passes the JSON on. With a null
     * listener the response is dropped at this point.
     */
    private class CommandResponseListener(fragment: CommandFragment,
                                          showProgressDialog: Boolean,
                                          private val onSendCommandListener: OnSendCommandListener?
    ) : VolleyResponseListener(fragment, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            onSendCommandListener?.onResponse(responseJsonObject, referencedFragment)
        }
    }

    /**
     * Error adapter. It keeps the command so that onErrorResponse can report which request failed.
     * Like the success adapter, it does nothing further when the listener is null.
     */
    private class CommandErrorResponseListener(fragment: CommandFragment,
                                               showProgressDialog: Boolean,
                                               private val command: String,
                                               private val onSendCommandListener: OnSendCommandListener?
    ) : VolleyErrorListener(fragment, showProgressDialog, command) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            onSendCommandListener?.onErrorResponse(volleyError, referencedFragment, command)
        }
    }

    /**
     * This bypasses fragment.sendRESTCommand. It builds its own Volley DELETE request on a shared
     * queue and never shows a progress dialog. A command outside the three cases sends an empty
     * body.
     */
    fun <T> doDeleteCommand(command: String, selection: ArrayList<T>, onSendCommandListener: OnSendCommandListener? = null) {
        // requireContext() throws if the fragment is no longer attached, so this must be called
        // while it is attached.
        val fragment = mCommandFragmentWeakRef.get()!!
        val context = fragment.requireContext()
        // Only the first call creates the queue. Later calls from any instance reuse the same
        // queue.
        val requestQueue = sDeleteRequestQueue
            ?: createRequestQueue(context.applicationContext).also { sDeleteRequestQueue = it }

        val params = JSONObject()
        // The element type of selection must match the command: MobileInfo for the push-token
        // delete, and String for the other two. A mismatch fails the cast. The two String cases
        // read only selection[0], so selection must not be empty.
        when (command) {
            HomePortalCommands.REPORT_PUSH_TOKEN_DELETE -> {
                val apnsTokenIDs = JSONArray()
                val fcmTokenIDs  = JSONArray()

                // Each entry is sorted by tableType, and types other than "apns" and "fcm" are
                // skipped. Both arrays are always sent, even when empty. For example, two fcm
                // entries with ids 3 and 5 give {"apns":[],"fcm":[3,5]}.
                val mobileInfoArray = selection.map { it as MobileInfoAdapter.MobileInfo }
                for (mobileInfo in mobileInfoArray) {
                    when (mobileInfo.tableType) {
                        "apns" -> apnsTokenIDs.put(mobileInfo.tableId)
                        "fcm"  -> fcmTokenIDs.put(mobileInfo.tableId)
                    }
                }

                params.put("apns", apnsTokenIDs)
                params.put("fcm", fcmTokenIDs)
            }
            HomePortalCommands.INSTALLER_PANEL_DELETE -> {
                params.put("mac", selection[0] as String)
            }
            HomePortalCommands.HIKVISION_REGISTER_DELETE -> {
                params.put("deviceSerial", selection[0] as String)
            }
            else -> {}
        }

        // The URL is commandPrefix followed by the command. Both listeners are built with
        // showProgressDialog false, so no dialog is involved on this path.
        val stringRequest = object : JsonObjectRequest(Request.Method.DELETE,
            HomePortalCommands.commandPrefix + command, params,
            CommandResponseListener(fragment, false, onSendCommandListener),
            CommandErrorResponseListener(fragment, false, command, onSendCommandListener)) {

            // The only header is "token", read from GlobalInfo.sToken when Volley asks for
            // headers. It is not read when the request is built.
            override fun getHeaders(): MutableMap<String, String> {
                val map = HashMap<String, String>()
                map["token"] = GlobalInfo.sToken
                return map
            }
        }
        // onPreExecute runs only after the context check, the queue setup and the casts have
        // succeeded. A failure in any of those steps skips it.
        onSendCommandListener?.onPreExecute()
        requestQueue.add(stringRequest)
    }

    private fun createRequestQueue(context: Context): RequestQueue {
        // Used only when the app's own package cannot be found.
        val volleyDefaultUserAgent = "volley/0"

        // User agent is "<package>/<versionCode>", falling back to Volley's default.
        val userAgent = try {
            val packageName = context.packageName
            val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
            "$packageName/${packageInfo.versionCode}"
        } catch (_: PackageManager.NameNotFoundException) {
            volleyDefaultUserAgent
        }
        // Volley.newRequestQueue returns an already started queue that runs over
        // OwnHttpClientStack, built with the user agent chosen above.
        return Volley.newRequestQueue(context, OwnHttpClientStack(userAgent))
    }

    private fun sendCommand(command: String, params: JSONObject, showProgressDialog: Boolean, onSendCommandListener: OnSendCommandListener?) {
        // The shared path for most commands. onPreExecute always runs before the request is passed
        // to sendRESTCommand, and the session token is read fresh on each call.
        val fragment = mCommandFragmentWeakRef.get()!!
        onSendCommandListener?.onPreExecute()
        fragment.sendRESTCommand(
            command,
            GlobalInfo.sToken,
            params,
            CommandResponseListener(fragment, showProgressDialog, onSendCommandListener),
            CommandErrorResponseListener(fragment, showProgressDialog, command, onSendCommandListener),
            showProgressDialog,
            null
        )
    }
}
