/*
 * Turns a server response into typed feature-plan flags and a feature bitmask. parse reads
 * data.feature_plan and its nested cam_sub, ipcam_sub, notification_sub and smart_alert_sub
 * objects into the nested data classes below, with "0" for any missing key. getFeaturePlan hands
 * back that result unchanged. getFeatureCombination folds five of the flags into an Int. Flags
 * stay strings, and a bit is set only when the value is exactly "1".
 */
package com.garlenex.fourSecure.models

import org.json.JSONException
import org.json.JSONObject

object FeaturePlan {

    /**
     * Every flag defaults to "0", so Features() with no arguments describes a plan with everything
     * off. Some fields are read from differently named JSON keys: ipCam from "cam", alldevice from
     * "all_device", servicePayment from "service_plan", arAssitant from "ar_assistant".
     */
    data class Features(
        val featurePlanName: String = "",
        val security: String = "0",
        val sos_button: String = "0",
        val alldevice: String = "0",
        val healthcare: String = "0",
        val ha: String = "0",
        val ipCam: String = "0",
        val camSub: CamSub = CamSub(),
        val mediaEvent: String = "0",
        val alarmEvent: String = "0",
        val installer_setting: String = "0",
        val notification: String = "0",
        val notificationSub: NotificationSub = NotificationSub(),
        val smartAlert: String = "0",
        val smartAlertSub: SmartAlertSub = SmartAlertSub(),
        val servicePayment: String = "0",
        val code: String = "0",
        val deviceBypass: String = "0",
        val startupPage: String = "0",
        val brpd: String = "0",
        val reporting: String = "0",
        val my_gps_alert: String = "0",
        val user_info: String = "0",
        val account_list: String = "0",
        val bios: String = "0",
        val arAssitant:String="0",
        val siren_button: String = "0",
        val dealer_info: String="0"
    )

    /**
     * Built from the "cam_sub" object; sdcard_recording is read from its "sdcard_playback" key,
     * and ipcamSub from the nested "ipcam_sub" object.
     */
    data class CamSub(
        val ipcam: String = "0",
        val ircam: String = "0",
        val ipcamSub: IPCamSub = IPCamSub(),
        val sdcard_recording: String = "0"
    )

    /**
     * Per-brand camera flags from "ipcam_sub"; vdp_a1 is read from the hyphenated key "vdp-a1".
     */
    data class IPCamSub(
        val dahua: String = "0",
        val hikvision: String = "0",
        val r1: String = "0",
        val r3: String = "0",
        val vdp_a1: String = "0",
        val vdp3: String = "0",
        val ezviz: String = "0"
    )

    data class IPCamSetting(
        val sdcard_recording: String = "0"
    )

    data class NotificationSub(
        val push: String = "0",
        val incomingCall: String = "0",
        val email: String = "0",
        val sms: String = "0"
    )

    data class SmartAlertSub(
        val geofencing: String = "0",
        val autoReminder: String = "0"
    )

    /**
     * Each constant is a distinct power of two, so flags can be OR-ed together and tested
     * independently; for example, HA plus notification gives 1 or 4 = 5.
     */
    const val FEATURE_NONE = 0b00000 // 0
    const val FEATURE_HA = 0b00001   // 1
    const val FEATURE_IP_CAM = 0b00010     // 2
    const val FEATURE_NOTIFICATION = 0b00100 // 4
    const val FEATURE_SERVICE_PAYMENT = 0b1000 // 8
    /**
     * This bit follows the top-level "cam" flag (the ipCam field), while FEATURE_IP_CAM follows
     * cam_sub.ipcam, so the two can differ.
     */
    const val FEATURE_CAM_TAB = 0b10000 // 16

    /**
     * Starts from FEATURE_NONE and ORs in one bit per enabled flag; for example, ha "1",
     * cam_sub.ipcam "1" and cam "1" give 1 | 2 | 16 = 19.
     */
    fun getFeatureCombination(responseJsonObject: JSONObject): Int {
        var feature = FEATURE_NONE
        val features = parse(responseJsonObject)
        // When parse returns null, no bit is added and the result stays 0.
        features?.let {
            if (it.ha == "1") feature = feature or FEATURE_HA
            if (it.camSub.ipcam == "1") feature = feature or FEATURE_IP_CAM
            if (it.notification == "1") feature = feature or FEATURE_NOTIFICATION
            if (it.servicePayment == "1") feature = feature or FEATURE_SERVICE_PAYMENT
            if (it.ipCam == "1") feature = feature or FEATURE_CAM_TAB
        }

        return feature
    }

    /**
     * Returns null in the same cases parse does: no "data" object, no "feature_plan" object, or a
     * missing required sub-object.
     */
    fun getFeaturePlan(responseJsonObject: JSONObject): Features? {
        return parse(responseJsonObject)
    }

    private fun parse(responseJsonObject: JSONObject): Features? {
        // optJSONObject yields null both when the key is absent and when its value is not a JSON
        // object.
        val dataJsonObj: JSONObject? = responseJsonObject.optJSONObject("data")
        return if (dataJsonObj != null) {
            val featurePlanObj = dataJsonObj.optJSONObject("feature_plan")
            val camObj = if (featurePlanObj != null) featurePlanObj.optJSONObject("cam_sub") else JSONObject()
            // The safe call keeps camSubObj and camSettingObj null when cam_sub is absent, instead
            // of throwing here; the failure surfaces later at the !! inside the try.
            val camSubObj = if (featurePlanObj != null) camObj?.optJSONObject("ipcam_sub") else JSONObject()
            val camSettingObj = if (featurePlanObj != null) camObj?.optJSONObject("ipcam_setting") else JSONObject()
            val notificationObj =
                if (featurePlanObj != null) featurePlanObj.optJSONObject("notification_sub") else JSONObject()
            val smartAlertObj =
                if (featurePlanObj != null) featurePlanObj.optJSONObject("smart_alert_sub") else JSONObject()

            // The required sub-objects are cam_sub, cam_sub.ipcam_sub, notification_sub and
            // smart_alert_sub; the whole plan is dropped if any one is missing, even when every
            // top-level flag is present.
            if (featurePlanObj != null) {
                // A missing sub-object ends in a NullPointerException, which yields null
                try {
                    // Each optString default matches the data-class default, so a missing key
                    // reads the same as an explicit "0".
                    Features(
                        featurePlanName = featurePlanObj.optString("feature_plan_name", ""),
                        security = featurePlanObj.optString("security", "0"),
                        sos_button = featurePlanObj.optString("sos_button", "0"),
                        alldevice = featurePlanObj.optString("all_device", "0"),
                        healthcare = featurePlanObj.optString("healthcare", "0"),
                        ha = featurePlanObj.optString("ha", "0"),
                        ipCam = featurePlanObj.optString("cam", "0"),
                        camSub = CamSub(
                            ipcam = camObj!!.optString("ipcam", "0"),
                            ircam = camObj.optString("ircam", "0"),
                            ipcamSub = IPCamSub(
                                dahua = camSubObj!!.optString("dahua", "0"),
                                hikvision = camSubObj.optString("hikvision", "0"),
                                r1 = camSubObj.optString("r1", "0"),
                                r3 = camSubObj.optString("r3", "0"),
                                vdp_a1 = camSubObj.optString("vdp-a1", "0"),
                                vdp3 = camSubObj.optString("vdp3", "0"),
                                ezviz = camSubObj.optString("ezviz", "0")
                            ),
                            sdcard_recording = camObj.optString("sdcard_playback", "0")
                        ),
                        mediaEvent = featurePlanObj.optString("media_event", "0"),
                        alarmEvent = featurePlanObj.optString("alarm_event", "0"),
                        installer_setting = featurePlanObj.optString("installer_setting", "0"),
                        notification = featurePlanObj.optString("notification", "0"),
                        notificationSub = NotificationSub(
                            push = notificationObj!!.optString("push", "0"),
                            incomingCall = notificationObj.optString("incoming_call", "0"),
                            email = notificationObj.optString("email", "0"),
                            sms = notificationObj.optString("sms", "0")
                        ),
                        smartAlert = featurePlanObj.optString("smart_alert", "0"),
                        smartAlertSub = SmartAlertSub(
                            geofencing = smartAlertObj!!.optString("geofencing", "0"),
                            autoReminder = smartAlertObj.optString("auto_reminder", "0")
                        ),
                        servicePayment = featurePlanObj.optString("service_plan", "0"),
                        code = featurePlanObj.optString("code", "0"),
                        deviceBypass = featurePlanObj.optString("device_bypass", "0"),
                        startupPage = featurePlanObj.optString("startup_page", "0"),
                        brpd = featurePlanObj.optString("brpd", "0"),
                        reporting = featurePlanObj.optString("reporting", "0"),
                        my_gps_alert = featurePlanObj.optString("my_gps_alert", "0"),
                        user_info = featurePlanObj.optString("user_info", "0"),
                        account_list = featurePlanObj.optString("account_list", "0"),
                        bios = featurePlanObj.optString("bios", "0"),
                        arAssitant = featurePlanObj.optString("ar_assistant", "0"),
                        siren_button = featurePlanObj.optString("siren_button", "0"),
                        dealer_info = featurePlanObj.optString("dealer_info", "0")
                    )
                } catch (e: Exception) {
                    // A NullPointerException and a JSONException are both logged with a stack
                    // trace; any other exception returns null without logging.
                    if (e is NullPointerException) {
                        e.printStackTrace()
                        return null
                    }
                    if (e is JSONException) {
                        e.printStackTrace()
                    }
                    return null
                }
            } else {
                // No "feature_plan" object under "data" means there is no plan.
                null
            }
        } else {
            // No "data" object means there is no plan, which getFeatureCombination reports as
            // FEATURE_NONE.
            null
        }
    }
}
