package com.garlenex.fourSecure.command

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

/**
 * Holds the command strings for the requests to the FourSecure server.
 * Most values take the form "METHOD:path", with the HTTP method in capitals before the first colon
 * and a path with no leading slash, such as "GET:installer/dashboard". Several commands share a
 * path and differ only in that prefix: "installer/panel" appears with GET, POST and PUT, and
 * "ipcam/p2p_video" with POST, PUT and DELETE. Only the prefix tells these apart, so any lookup
 * must match the whole string, not just the path. A constant's name does not always repeat its
 * path: IPCAM_RECORD_VIDEO holds "ipcam/recorded_video_list", IPCAM_SD_CARD_RECORDING holds
 * "ipcam/loop_record", and INSTALLER_FORGET_V2_GET holds "installer/forgot/v2". Search by value
 * when tracing a request. Each value is a lazy property, so it is built once on first read with
 * Kotlin's default synchronized lazy and then returned unchanged.
 * A few values are a bare path with no method, because callers append them to base_url themselves
 * (multipart uploads and DELETE requests with a body): INSTALLER_AVATAR_POST, INSTALLER_PANEL_DELETE,
 * POST_USER_IMAGE, PIN_CODE_DELETE, REPORT_PUSH_TOKEN_DELETE, ROOM_IMAGE, DAHUA_DEVICE_DELETE,
 * HIKVISION_REGISTER_DELETE, PANELS_PANELS_DELETE, PANEL_DEVICE, EVENT_EVENT and NOTICE_SERVICE.
 */
object HomePortalCommands {

    /**
     * Command to [post] an installer access parameter to FourSecure server.
     */
    val INSTALLER_ACCESS_POST: String by lazy { "POST:installer/access" }

    /**
     * Command to [post] an installer avatar image to FourSecure server.
     */
    val INSTALLER_AVATAR_POST: String by lazy { "installer/avatar" }

    /**
     * Command to [get] the installer device fault from FourSecure server.
     */
    val INSTALLER_DASHBOARD_DEVICE_FAULT_GET: String by lazy { "GET:installer/dashboard/device_fault" }

    /**
     * Command to [get] the installer dashboard information from FourSecure server.
     */
    val INSTALLER_DASHBOARD_GET: String by lazy { "GET:installer/dashboard" }

    /**
     * Command to [get] the installer panel fault from FourSecure server.
     */
    val INSTALLER_DASHBOARD_PANEL_FAULT_GET: String by lazy { "GET:installer/dashboard/panel_fault" }

    /**
     * Command to [post] the dealer request to FourSecure server.
     */
    val INSTALLER_DEALER_POST: String by lazy { "POST:installer/dealer" }

    /**
     * Command to [get] request forgot installer V2 to FourSecure server.
     */
    val INSTALLER_FORGET_V2_GET: String by lazy { "GET:installer/forgot/v2" }

    /**
     * This defines commands for Installer
     * Command to [get] the installer information from FourSecure server.
     */
    val INSTALLER_INFO_GET: String by lazy { "GET:installer/info" }

    /**
     * Command to [post] an installer information to FourSecure server.
     */
    val INSTALLER_INFO_POST: String by lazy { "POST:installer/info" }

    /**
     * Command to [post] the link user request to FourSecure server.
     */
    val INSTALLER_LINK_USER_POST: String by lazy { "POST:installer/link_user" }

    /**
     * Command to [post] the installer login data to FourSecure server.
     */
    val INSTALLER_LOGIN_POST: String by lazy { "POST:installer/login" }

    /**
     * This defines commands for Panel
     * Command to [delete] the panel from FourSecure server.
     */
    val INSTALLER_PANEL_DELETE: String by lazy { "installer/panel" }

    /**
     * Command to [get] the panel from FourSecure server.
     */
    val INSTALLER_PANEL_GET: String by lazy { "GET:installer/panel" }

    /**
     * Command to [post] a panel to FourSecure server.
     */
    val INSTALLER_PANEL_POST: String by lazy { "POST:installer/panel" }

    /**
     * Command to [put] the panel data to FourSecure server.
     */
    val INSTALLER_PANEL_PUT: String by lazy { "PUT:installer/panel" }

    /**
     * Command to [post] an installer user request to FourSecure server.
     */
    val INSTALLER_USER_POST: String by lazy { "POST:installer/user" }

    /**
     * This defines commands for IPCAM
     * Command to [post] the request to FourSecure server to answer the IP cam.
     */
    val IPCAM_ANSWER: String by lazy { "POST:ipcam/answer" }

    /**
     * Command to [post] the request to FourSecure server to beep the IP cam.
     */
    val IPCAM_BEEP: String by lazy { "POST:ipcam/beep" }

    /**
     * Command to [get] the request to FourSecure server to check the IP cam connection.
     */
    val IPCAM_CHECK_CONNECTION: String by lazy { "GET:ipcam/check_connection" }

    /**
     * Command to [get] the request to FourSecure server to get the IP cam device.
     */
    val IPCAM_DEVICE: String by lazy { "GET:ipcam/device" }

    /**
     * Command to [post] the request to FourSecure server to export the IP cam record video.
     */
    val IPCAM_EXPORT_RECORD_VIDEO_POST: String by lazy { "POST:ipcam/export_record_video" }

    /**
     * Command to [post] the request to FourSecure server to hang up the IP cam.
     */
    val IPCAM_HANGUP: String by lazy { "POST:ipcam/hangup" }

    /**
     * Command to [get] the request to FourSecure server to get the IP cam key.
     */
    val IPCAM_KEY: String by lazy { "GET:ipcam/key" }

    /**
     * Command to [put] the request to FourSecure server to limit the IP cam.
     */
    val IPCAM_LIMIT: String by lazy { "PUT:ipcam/limit" }

    /**
     * Command to [post] the request to FourSecure server to input the IP cam media img.
     */
    val IPCAM_MEDIA_IMG: String by lazy { "POST:ipcam/media/img" }

    /**
     * Command to [post] the request to FourSecure server to input the IP cam media video.
     */
    val IPCAM_MEDIA_VIDEO: String by lazy { "POST:ipcam/media/video" }

    /**
     * Command to [post] the request to FourSecure server to input the IP cam night mode.
     */
    val IPCAM_NIGHT_MODE: String by lazy { "POST:ipcam/night_mode" }

    /**
     * Command to [post] the request to FourSecure server to input the IP cam p2p video.
     */
    val IPCAM_P2P_VIDEO: String by lazy { "POST:ipcam/p2p_video" }

    /**
     * Command to [delete] the request to FourSecure server to delete the IP cam p2p video.
     */
    val IPCAM_P2P_VIDEO_DELETE: String by lazy { "DELETE:ipcam/p2p_video" }

    /**
     * Command to [put] the request to FourSecure server to input the IP cam p2p video.
     */
    val IPCAM_P2P_VIDEO_PUT: String by lazy { "PUT:ipcam/p2p_video" }

    /**
     * Command to [post] the request to FourSecure server to get the IP cam recorded video list.
     */
    val IPCAM_RECORD_VIDEO: String by lazy { "POST:ipcam/recorded_video_list" }

    /**
     * Command to [post] the request to FourSecure server to input the IP cam p2p recorded video control.
     */
    val IPCAM_RECORD_VIDEO_CONTROL: String by lazy { "POST:ipcam/p2p_recorded_video_control" }

    /**
     * Command to [post] the request to FourSecure server to input the IP cam sd card loop recording.
     */
    val IPCAM_SD_CARD_RECORDING: String by lazy { "POST:ipcam/loop_record" }

    /**
     * Command to [post] the request to FourSecure server to input the IP cam setting.
     */
    val IPCAM_SETTING: String by lazy { "POST:ipcam/setting" }

    val PANEL_ONLINE by lazy { "GET:panel/online" }
    val PANEL_PASS_CODE by lazy { "GET:panel/pass_code" }
    val PANEL_PIN_CODE by lazy { "GET:panel/pin_code" }
    val PANEL_PRIVATE_GROUP by lazy { "GET:panel/group" }
    val PANEL_PRIVATE_GROUP_CHANGE by lazy { "POST:panel/change" }
    val PANEL_PROVISION_GET by lazy { "GET:panel/provision/v2" }
    val PANEL_READY by lazy { "GET:panel/ready" }
    val PANEL_STATUS by lazy { "GET:panel/status" }
    val PANEL_TEST_SIREN by lazy { "POST:panel/test_siren" }
    val PANEL_TRIGGER_POST by lazy { "POST:panel/trigger" }
    val PIN_CODE_ADD by lazy { "POST:panel/pin_code" }
    val PIN_CODE_BIND_FP by lazy { "POST:auth/pincode" }
    /**
     * Unlike most entries, this has no method prefix; "panel/pin_code" is also paired with GET,
     * POST and PUT above and below.
     */
    val PIN_CODE_DELETE by lazy { "panel/pin_code" }
    val PIN_CODE_PUT by lazy { "PUT:panel/pin_code" }
    val POST_BILLING_URL by lazy { "POST:billing/initiate" }
    val POST_PANEL_DEVICE by lazy { "POST:panel/device" }
    val POST_PANEL_LEARNING by lazy { "POST:panel/learning" }
    /**
     * Path only, with no method prefix.
     */
    val POST_USER_IMAGE by lazy { "user/avatar" }
    val PUT_PANEL_INFO by lazy { "PUT:panel/info" }
    val REGISTER_CHECK_USER_ID by lazy { "GET:register/check_user_id" }
    val REGISTER_FORGOT by lazy { "GET:register/forgot" }
    val REGISTER_INSTALLER_POST by lazy { "POST:register/installer" }
    val REGISTER_IPCAM by lazy { "POST:register/ipcam" }
    val REGISTER_LINK_PANEL_POST by lazy { "POST:register/link_panel" }
    val REGISTER_LINK_USER_POST by lazy { "POST:register/link_user" }
    val REGISTER_PANEL by lazy { "POST:register/panel" }
    val REGISTER_RESEND_VERIFY_CODE_POST by lazy { "POST:register/resend_verify_code" }
    val REGISTER_SIP_POST by lazy { "POST:register/brpd_voip" }
    val REGISTER_USER_DELETE by lazy { "DELETE:register/user" }
    val REGISTER_USER_POST by lazy { "POST:register/user" }
    val REGISTER_USER_PUT by lazy { "PUT:register/user" }
    val REGISTER_VERIFY_CODE_POST by lazy { "POST:register/verify_code" }
    /**
     * Path only; REPORT_PUSH_TOKEN_GET uses the same path with a "GET:" prefix.
     */
    val REPORT_PUSH_TOKEN_DELETE by lazy { "report/push_token" }
    val REPORT_PUSH_TOKEN_GET by lazy { "GET:report/push_token" }
    /** Adds this device's push token, {"fcm": [token]} like the DELETE body. */
    val REPORT_PUSH_TOKEN_POST by lazy { "POST:report/push_token" }
    /**
     * Path only, with no method prefix.
     */
    val ROOM_IMAGE by lazy { "room/image" }
    val ROOM_ROOM_DATA by lazy { "GET:room/room_data" }

    val AUTH_CHECK: String by lazy { "GET:auth/check" }
    val AUTH_EXTEND_GET: String by lazy { "GET:auth/extend" }
    val AUTH_LOGIN: String by lazy { "POST:auth/login" }
    val AUTH_LOGOUT: String by lazy { "POST:auth/logout" }
    val AUTH_MOBILE_TOKEN: String by lazy { "POST:auth/mobile_token" }
    val BILLING_LIST_GET: String by lazy { "GET:billing/list" }
    val BILLING_NOTIFICATION_CHECKED_POST: String by lazy { "POST:billing/notification_checked" }
    val BILLING_SUMMARY_GET: String by lazy { "GET:billing/summary" }
    val BILLING_VERIFY_RECEIPT_POST: String by lazy { "POST:billing/verify_receipt" }
    val BPDR_BIND_RF_POST: String by lazy { "POST:bpdr/bind_rf" }
    val DAHUA_DEVICE_DELETE: String by lazy { "dahua/device" }
    val DAHUA_DEVICE_LIST_GET: String by lazy { "GET:dahua/device_list" }
    val DAHUA_DEVICE_NAME_POST: String by lazy { "POST:dahua/device_name" }
    val DAHUA_DEVICE_STATUS_GET: String by lazy { "GET:dahua/device_status" }
    val DAHUA_LEARNING_LIST_GET: String by lazy { "GET:dahua/learning_list" }
    val DAHUA_LEARNING_POST: String by lazy { "POST:dahua/learning" }
    val DAHUA_ONLINE_GET: String by lazy { "GET:dahua/online" }
    val DAHUA_REGISTER_POST: String by lazy { "POST:dahua/register" }
    val DAHUA_SNAPSHOT_GET: String by lazy { "GET:dahua/snapshot" }
    val DAHUA_TOKEN_GET: String by lazy { "GET:dahua/token" }
    val DEALER_LIST_GET: String by lazy { "GET:dealer_list" }
    val DEVICE_DBT_DEVICETYPE: String by lazy { "GET:device/dbt/device_type" }
    val DEVICE_HISTORY_GET: String by lazy { "GET:device/history" }
    val DEVICE_TAISEIA: String by lazy { "POST:device/taiseia" }
    val DEVICE_THERMOSTAT: String by lazy { "POST:device/thermostat" }
    val DEVICE_TOTAL_ENERGY: String by lazy { "GET:device/total_energy" }
    val DEVICE_UPIC5_CONTROL: String by lazy { "POST:device/upic5_control" }
    val DEVICE_UPIC5_ITEM: String by lazy { "GET:device/upic5_item" }
    val DEVICE_WSS_CONTROL: String by lazy { "POST:device/wss_control" }
    val DEVICE_WSS_SET: String by lazy { "POST:device/wss_set" }
    val EVENT: String by lazy { "GET:event" }
    val EVENT_EVENT: String by lazy { "event/event" }
    val EVENT_EVENT_POST: String by lazy { "POST:event/event" }
    val EVENT_READ: String by lazy { "POST:event/read" }
    val EVENT_READ_ALL: String by lazy { "POST:event/read_all" }
    val EVENT_UNREAD: String by lazy { "GET:event/unread" }
    val GEOFENCING_GET: String by lazy { "GET:geofencing" }
    val GEOFENCING_POST: String by lazy { "POST:geofencing" }
    val GEOFENCING_STATUS_POST: String by lazy { "POST:geofencing/status" }
    val GET_BILLING_URL: String by lazy { "GET:billing/url" }
    val GET_PANEL_LEARNING: String by lazy { "GET:panel/learning" }
    val GET_USER_MAIL_REPORT: String by lazy { "GET:user/mail_report" }
    val GET_USER_SMS_REPORT: String by lazy { "GET:user/sms_report" }
    val GROUP_GROUP_DATA: String by lazy { "GET:group/group_data" }
    val GROUP_GROUP_DATA_DELETE: String by lazy { "DELETE:group/group_data" }
    val GROUP_GROUP_DATA_POST: String by lazy { "POST:group/group_data" }
    val GROUP_GROUP_DATA_PUT: String by lazy { "PUT:group/group_data" }
    val GROUP_GROUP_DEVICES_DELETE: String by lazy { "DELETE:group/group_devices" }
    val GROUP_GROUP_DEVICES_POST: String by lazy { "POST:group/group_devices" }
    val GROUP_GROUP_DIMMER_POST: String by lazy { "POST:group/group_dimmer" }
    val GROUP_GROUP_HUE_POST: String by lazy { "POST:group/group_hue" }
    val GROUP_GROUP_RADIATOR_POST: String by lazy { "POST:group/group_radiator" }
    val GROUP_GROUP_SHUTTER_POST: String by lazy { "POST:group/group_shutter" }
    val GROUP_GROUP_SWITCH_POST: String by lazy { "POST:group/group_switch" }
    val GROUP_GROUP_THERMOSTAT_POST: String by lazy { "POST:group/group_thermostat" }
    val HA_RULES: String by lazy { "GET:ha/rules" }
    val HA_RULE_DELETE: String by lazy { "DELETE:ha/rule" }
    val HA_RULE_ENABLE: String by lazy { "POST:ha/rule_enable" }
    val HA_RULE_POST: String by lazy { "POST:ha/rule" }
    val HA_RULE_PUT: String by lazy { "PUT:ha/rule" }
    val HA_SCENE: String by lazy { "GET:ha/scene" }
    val HA_SCENES: String by lazy { "GET:ha/scenes" }
    val HA_SCENE_APPLY: String by lazy { "POST:ha/scene_apply" }
    val HA_SCENE_DELETE: String by lazy { "DELETE:ha/scene" }
    val HA_SCENE_POST: String by lazy { "POST:ha/scene" }
    val HIKVISION_EZVIZ_LIST_GET: String by lazy { "GET:hikvision/ezviz_list" }
    val HIKVISION_EZVIZ_NAME_POST: String by lazy { "POST:hikvision/ezviz_name" }
    val HIKVISION_REGISTER_DELETE: String by lazy { "hikvision/register" }
    val HIKVISION_REGISTER_POST: String by lazy { "POST:hikvision/register" }
    val HIKVISION_SNAPSHOT_GET: String by lazy { "GET:hikvision/snapshot" }
    val HIKVISION_USER_TOKEN_GET: String by lazy { "GET:hikvision/user_token" }
    val IPCAM_SPEAK_OP: String by lazy { "POST:ipcam/speak_op" }
    val IPCAM_TIME_ZONE_POST: String by lazy { "POST:ipcam/time_zone" }
    val IPCAM_VIDEO: String by lazy { "GET:ipcam/video" }
    val MASTER_CODE_GET: String by lazy { "GET:master_code" }
    val MASTER_CODE_POST: String by lazy { "POST:master_code" }
    val MASTER_CODE_PUT: String by lazy { "PUT:master_code" }
    val MEDICAL_DELETE_USER: String by lazy { "DELETE:medical/user" }
    val MEDICAL_GET_HISTORY: String by lazy { "GET:medical/history" }
    val MEDICAL_GET_LAST_RECORD: String by lazy { "GET:medical/last_record" }
    val MEDICAL_GET_USER: String by lazy { "GET:medical/user" }
    val MEDICAL_POST_USER: String by lazy { "POST:medical/user" }
    val MEDICAL_POST_USER_NAME: String by lazy { "POST:medical/user_name" }
    val MOBILELITE_ACCESS_GET: String by lazy { "GET:mobilelite/access" }
    val NOTICE_SERVICE: String by lazy { "notice_service" }
    val ONVIF_LEARNING_LIST_GET: String by lazy { "GET:onvif_learning_list" }
    val ONVIF_LEARNING_POST: String by lazy { "POST:onvif_learning" }
    val PANELS_FAVORITE_POST: String by lazy { "POST:panels/favorite" }
    val PANELS_PANELS_DELETE: String by lazy { "panels/panels" }
    val PANELS_PANELS_GET: String by lazy { "GET:panels/panels" }
    val PANELS_PANEL_NAMES_PUT: String by lazy { "PUT:panels/panel_names" }
    val PANELS_PANEL_POST: String by lazy { "POST:panels/panel" }
    val PANEL_ACCOUNT: String by lazy { "GET:panel/account" }
    val PANEL_ACCOUNT_LIST: String by lazy { "GET:panel/account_list" }
    val PANEL_AREA: String by lazy { "GET:panel/area" }
    val PANEL_DEVICE: String by lazy { "panel/device" }
    val PANEL_DEVICES: String by lazy { "GET:panel/devices" }
    val PANEL_DEVICES_NAME: String by lazy { "GET:panel/devices_name" }
    val PANEL_DEVICE_CONTROL: String by lazy { "POST:panel/device_control" }
    val PANEL_DEVICE_PUT: String by lazy { "PUT:panel/device" }
    val PANEL_DEVICE_STATUS: String by lazy { "GET:panel/device_status" }
    val PANEL_EXCLUSION_GET: String by lazy { "GET:panel/exclusion" }
    val PANEL_EXCLUSION_POST: String by lazy { "POST:panel/exclusion" }
    val PANEL_FAULT: String by lazy { "GET:panel/fault" }
    val PANEL_INFO: String by lazy { "GET:panel/info" }
    val PANEL_MODE: String by lazy { "GET:panel/mode" }
    val PANEL_MODE_POST: String by lazy { "POST:panel/mode" }
    val ROOM_ROOM_DATA_DELETE: String by lazy(RoomRoomDataDeleteEndpoint)
    val ROOM_ROOM_DATA_POST: String by lazy(RoomRoomDataPostEndpoint)
    val ROOM_ROOM_DATA_PUT: String by lazy(RoomRoomDataPutEndpoint)
    val ROOM_ROOM_DEVICES_DELETE: String by lazy(RoomRoomDevicesDeleteEndpoint)
    val ROOM_ROOM_DEVICES_POST: String by lazy(RoomRoomDevicesPostEndpoint)
    val ROOM_ROOM_DEVICES_PUT: String by lazy(RoomRoomDevicesPutEndpoint)
    val ROOM_UNUSED_DEVICES: String by lazy(RoomUnusedDevicesEndpoint)
    val SCAIP_GET: String by lazy(ScaipGetEndpoint)
    val SCAIP_POST: String by lazy(ScaipPostEndpoint)
    val SCAIP_REGISTER: String by lazy(ScaipRegisterEndpoint)
    val SCAIP_STATUS_POST: String by lazy(ScaipStatusPostEndpoint)
    val SET_DEVICES_POST: String by lazy(SetDevicesPostEndpoint)
    val SIP_CALL_LIST_POST: String by lazy(SipCallListPostEndpoint)
    val SMART_ALERT_GET: String by lazy(SmartAlertGetEndpoint)
    val SMART_ALERT_POST: String by lazy(SmartAlertPostEndpoint)
    val STATIC_ABOUT_GET: String by lazy(StaticAboutGetEndpoint)
    val STATIC_BRPD_BIN_GET: String by lazy(StaticBrpdBinGetEndpoint)
    val STATIC_COUNTRY_CODE_GET: String by lazy(StaticCountryCodeGetEndpoint)
    val USER_CHANGE_ROLE: String by lazy(UserChangeRoleEndpoint)
    val USER_INFO: String by lazy(UserInfoEndpoint)
    val USER_INFO_POST: String by lazy(UserInfoPostEndpoint)
    val USER_LANGUAGE_GET: String by lazy(UserLanguageGetEndpoint)
    val USER_MAIL_REPORT: String by lazy(UserMailReportEndpoint)
    val USER_PASSWORD: String by lazy(UserPasswordEndpoint)
    val USER_PUSHED: String by lazy(UserPushedEndpoint)
    val USER_REPORT_SETTINGS: String by lazy(UserReportSettingsEndpoint)
    val USER_SMS_REPORT: String by lazy(UserSmsReportEndpoint)
    val USER_TIME_ZONE_POST: String by lazy(UserTimeZonePostEndpoint)
    val VDP3_RELAY_POST: String by lazy(Vdp3RelayPostEndpoint)
    val VOUCHER_LEVEL_GET: String by lazy(VoucherLevelGetEndpoint)
    val VOUCHER_LEVEL_POST: String by lazy(VoucherLevelPostEndpoint)
    val WIFISETUP_LIST_GET: String by lazy(WifisetupListGetEndpoint)

    /**
     * Not cached: every read goes back to the base_url string resource, which must end with "/".
     * Command.makeCommandRequest appends the path part of a "METHOD:path" value to it.
     */
    val commandPrefix: String
        get() = UIHelper.getResString(R.string.base_url)
}
