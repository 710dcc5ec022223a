package com.garlenex.fourSecure.command

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

/**
 * Holds the request paths. Each one is built from the base_url string resource by replacing every
 * "<<Tail>>" in it with a fixed tail. For example, if base_url were "api/<<Tail>>", AUTH_LOGIN
 * would be "api/Auth/Login" and DEALER_LIST_GET would be "api/DealerListGet". Tails are used
 * exactly as written, including case and slashes. Renaming a constant therefore leaves its path
 * unchanged, while editing a tail changes the endpoint that every caller of that constant reaches.
 */
object HomePortalCommands
{
	// Each constant reads the resource once, on its first use, and keeps that value for the life
	// of the process. If base_url later resolves to something else, constants that were already
	// read do not change. Kotlin's default lazy mode is synchronized, so concurrent first reads
	// still compute the value only once. If base_url contains no "<<Tail>>", replace returns it
	// unchanged, and every constant read becomes the same bare base URL.
	val AUTH_CHECK: String by lazy { commandPrefix.replace("<<Tail>>", "Auth/Check") }

	val AUTH_EXTEND_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Auth/ExtendGet") }

	val AUTH_LOGIN: String by lazy { commandPrefix.replace("<<Tail>>", "Auth/Login") }

	val AUTH_LOGOUT: String by lazy { commandPrefix.replace("<<Tail>>", "Auth/Logout") }

	val AUTH_MOBILE_TOKEN: String by lazy { commandPrefix.replace("<<Tail>>", "Auth/MobileToken") }

	val BILLING_LIST_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Billing/ListGet") }

	val BILLING_NOTIFICATION_CHECKED_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Billing/NotificationChecked") }

	val BILLING_SUMMARY_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Billing/SummaryGet") }

	val BILLING_VERIFY_RECEIPT_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Billing/VerifyReceipt") }

	val BPDR_BIND_RF_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Bpdr/BindRF") }

	val DAHUA_DEVICE_DELETE: String by lazy { commandPrefix.replace("<<Tail>>", "Dahua/DeviceDelete") }

	val DAHUA_DEVICE_LIST_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Dahua/DeviceListGet") }

	val DAHUA_DEVICE_NAME_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Dahua/DeviceNamePost") }

	val DAHUA_DEVICE_STATUS_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Dahua/DeviceStatusGet") }

	val DAHUA_LEARNING_LIST_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Dahua/LearningListGet") }

	val DAHUA_LEARNING_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Dahua/LearningPost") }

	val DAHUA_ONLINE_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Dahua/OnlineGet") }

	val DAHUA_REGISTER_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Dahua/RegisterPost") }

	val DAHUA_SNAPSHOT_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Dahua/SnapshotGet") }

	val DAHUA_TOKEN_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Dahua/TokenGet") }

	// This tail has no category segment, so it sits directly under the base. The grouped paths
	// such as "Dahua/..." above it do not work this way.
	val DEALER_LIST_GET: String by lazy { commandPrefix.replace("<<Tail>>", "DealerListGet") }

	// This tail has three segments, "Device/DBT/DeviceType", not the two its neighbours use.
	val DEVICE_DBT_DEVICETYPE: String by lazy { commandPrefix.replace("<<Tail>>", "Device/DBT/DeviceType") }

	val DEVICE_HISTORY_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Device/HistoryGet") }

	val DEVICE_TAISEIA: String by lazy { commandPrefix.replace("<<Tail>>", "Device/Taiseia") }

	val DEVICE_THERMOSTAT: String by lazy { commandPrefix.replace("<<Tail>>", "Device/Thermostat") }

	val DEVICE_TOTAL_ENERGY: String by lazy { commandPrefix.replace("<<Tail>>", "Device/TotalEnergy") }

	val DEVICE_UPIC5_CONTROL: String by lazy { commandPrefix.replace("<<Tail>>", "Device/Upic5Control") }

	val DEVICE_UPIC5_ITEM: String by lazy { commandPrefix.replace("<<Tail>>", "Device/Upic5Item") }

	val DEVICE_WSS_CONTROL: String by lazy { commandPrefix.replace("<<Tail>>", "Device/WssControl") }

	val DEVICE_WSS_SET: String by lazy { commandPrefix.replace("<<Tail>>", "Device/WssSet") }

	// EVENT and EVENT_EVENT are different paths: "Event" and "Event/Event".
	val EVENT: String by lazy { commandPrefix.replace("<<Tail>>", "Event") }

	val EVENT_EVENT: String by lazy { commandPrefix.replace("<<Tail>>", "Event/Event") }

	val EVENT_EVENT_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Event/EventPost") }

	val EVENT_READ: String by lazy { commandPrefix.replace("<<Tail>>", "Event/Read") }

	val EVENT_READ_ALL: String by lazy { commandPrefix.replace("<<Tail>>", "Event/ReadAll") }

	val EVENT_UNREAD: String by lazy { commandPrefix.replace("<<Tail>>", "Event/Unread") }

	val GEOFENCING_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Geofencing/Get") }

	val GEOFENCING_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Geofencing/Post") }

	val GEOFENCING_STATUS_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Geofencing/StatusPost") }

	// The Get, Post, Put or Delete in a tail is only path text. Nothing in this object sets a
	// request method, so the method is chosen wherever the path is used. GET_BILLING_URL and
	// POST_BILLING_URL are two distinct paths, not one path used with two methods.
	val GET_BILLING_URL: String by lazy { commandPrefix.replace("<<Tail>>", "GetBillingURL") }

	val GET_PANEL_LEARNING: String by lazy { commandPrefix.replace("<<Tail>>", "GetPanelLearning") }

	val GET_USER_MAIL_REPORT: String by lazy { commandPrefix.replace("<<Tail>>", "GetUserMailReport") }

	val GET_USER_SMS_REPORT: String by lazy { commandPrefix.replace("<<Tail>>", "GetUserSMSReport") }

	val GROUP_GROUP_DATA: String by lazy { commandPrefix.replace("<<Tail>>", "Group/GroupData") }

	val GROUP_GROUP_DATA_DELETE: String by lazy { commandPrefix.replace("<<Tail>>", "Group/GroupDataDelete") }

	val GROUP_GROUP_DATA_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Group/GroupDataPost") }

	val GROUP_GROUP_DATA_PUT: String by lazy { commandPrefix.replace("<<Tail>>", "Group/GroupDataPut") }

	val GROUP_GROUP_DEVICES_DELETE: String by lazy { commandPrefix.replace("<<Tail>>", "Group/GroupDevicesDelete") }

	val GROUP_GROUP_DEVICES_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Group/GroupDevicesPost") }

	val GROUP_GROUP_DIMMER_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Group/GroupDimmerPost") }

	val GROUP_GROUP_HUE_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Group/GroupHuePost") }

	val GROUP_GROUP_RADIATOR_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Group/GroupRadiatorPost") }

	val GROUP_GROUP_SHUTTER_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Group/GroupShutterPost") }

	val GROUP_GROUP_SWITCH_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Group/GroupSwitchPost") }

	val GROUP_GROUP_THERMOSTAT_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Group/GroupThermostatPost") }

	val HA_RULES: String by lazy { commandPrefix.replace("<<Tail>>", "HA/Rules") }

	val HA_RULE_DELETE: String by lazy { commandPrefix.replace("<<Tail>>", "HA/RuleDelete") }

	val HA_RULE_ENABLE: String by lazy { commandPrefix.replace("<<Tail>>", "HA/RuleEnable") }

	val HA_RULE_POST: String by lazy { commandPrefix.replace("<<Tail>>", "HA/RulePost") }

	val HA_RULE_PUT: String by lazy { commandPrefix.replace("<<Tail>>", "HA/RulePut") }

	val HA_SCENE: String by lazy { commandPrefix.replace("<<Tail>>", "HA/Scene") }

	val HA_SCENES: String by lazy { commandPrefix.replace("<<Tail>>", "HA/Scenes") }

	val HA_SCENE_APPLY: String by lazy { commandPrefix.replace("<<Tail>>", "HA/SceneApply") }

	val HA_SCENE_DELETE: String by lazy { commandPrefix.replace("<<Tail>>", "HA/SceneDelete") }

	val HA_SCENE_POST: String by lazy { commandPrefix.replace("<<Tail>>", "HA/ScenePost") }

	val HIKVISION_EZVIZ_LIST_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Hikvision/EzvizListGet") }

	val HIKVISION_EZVIZ_NAME_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Hikvision/EzvizNamePost") }

	val HIKVISION_REGISTER_DELETE: String by lazy { commandPrefix.replace("<<Tail>>", "Hikvision/RegisterDelete") }

	val HIKVISION_REGISTER_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Hikvision/RegisterPost") }

	val HIKVISION_SNAPSHOT_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Hikvision/SnapshotGet") }

	val HIKVISION_USER_TOKEN_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Hikvision/UserTokenGet") }

	val INSTALLER_ACCESS_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Installer/AccessPost") }

	val INSTALLER_AVATAR_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Installer/AvatarPost") }

	val INSTALLER_DASHBOARD_DEVICE_FAULT_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Installer/DashboardDeviceFaultGet") }

	val INSTALLER_DASHBOARD_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Installer/DashboardGet") }

	val INSTALLER_DASHBOARD_PANEL_FAULT_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Installer/DashboardPanelFaultGet") }

	val INSTALLER_DEALER_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Installer/DealerPost") }

	val INSTALLER_FORGET_V2_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Installer/ForgetV2Get") }

	val INSTALLER_INFO_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Installer/InfoGet") }

	val INSTALLER_INFO_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Installer/InfoPost") }

	val INSTALLER_LINK_USER_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Installer/LinkUserPost") }

	val INSTALLER_LOGIN_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Installer/LoginPost") }

	val INSTALLER_PANEL_DELETE: String by lazy { commandPrefix.replace("<<Tail>>", "Installer/PanelDelete") }

	val INSTALLER_PANEL_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Installer/PanelGet") }

	val INSTALLER_PANEL_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Installer/PanelPost") }

	val INSTALLER_PANEL_PUT: String by lazy { commandPrefix.replace("<<Tail>>", "Installer/PanelPut") }

	val INSTALLER_USER_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Installer/UserPost") }

	val IPCAM_ANSWER: String by lazy { commandPrefix.replace("<<Tail>>", "Ipcam/Answer") }

	val IPCAM_BEEP: String by lazy { commandPrefix.replace("<<Tail>>", "Ipcam/Beep") }

	val IPCAM_CHECK_CONNECTION: String by lazy { commandPrefix.replace("<<Tail>>", "Ipcam/CheckConnection") }

	val IPCAM_DEVICE: String by lazy { commandPrefix.replace("<<Tail>>", "Ipcam/Device") }

	val IPCAM_EXPORT_RECORD_VIDEO_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Ipcam/ExportRecordVideoPost") }

	val IPCAM_HANGUP: String by lazy { commandPrefix.replace("<<Tail>>", "Ipcam/Hangup") }

	val IPCAM_KEY: String by lazy { commandPrefix.replace("<<Tail>>", "Ipcam/Key") }

	val IPCAM_LIMIT: String by lazy { commandPrefix.replace("<<Tail>>", "Ipcam/Limit") }

	val IPCAM_MEDIA_IMG: String by lazy { commandPrefix.replace("<<Tail>>", "Ipcam/MediaImg") }

	val IPCAM_MEDIA_VIDEO: String by lazy { commandPrefix.replace("<<Tail>>", "Ipcam/MediaVideo") }

	val IPCAM_NIGHT_MODE: String by lazy { commandPrefix.replace("<<Tail>>", "Ipcam/NightMode") }

	val IPCAM_P2P_VIDEO: String by lazy { commandPrefix.replace("<<Tail>>", "Ipcam/P2PVideo") }

	val IPCAM_P2P_VIDEO_DELETE: String by lazy { commandPrefix.replace("<<Tail>>", "Ipcam/P2PVideoDelete") }

	val IPCAM_P2P_VIDEO_PUT: String by lazy { commandPrefix.replace("<<Tail>>", "Ipcam/P2PVideoPut") }

	val IPCAM_RECORD_VIDEO: String by lazy { commandPrefix.replace("<<Tail>>", "Ipcam/RecordVideo") }

	val IPCAM_RECORD_VIDEO_CONTROL: String by lazy { commandPrefix.replace("<<Tail>>", "Ipcam/RecordVideoControl") }

	val IPCAM_SD_CARD_RECORDING: String by lazy { commandPrefix.replace("<<Tail>>", "Ipcam/SDCardRecording") }

	val IPCAM_SETTING: String by lazy { commandPrefix.replace("<<Tail>>", "Ipcam/Setting") }

	val IPCAM_SPEAK_OP: String by lazy { commandPrefix.replace("<<Tail>>", "Ipcam/SpeakOp") }

	val IPCAM_TIME_ZONE_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Ipcam/TimeZonePost") }

	val IPCAM_VIDEO: String by lazy { commandPrefix.replace("<<Tail>>", "Ipcam/Video") }

	val MASTER_CODE_GET: String by lazy { commandPrefix.replace("<<Tail>>", "MasterCodeGet") }

	val MASTER_CODE_POST: String by lazy { commandPrefix.replace("<<Tail>>", "MasterCodePost") }

	val MASTER_CODE_PUT: String by lazy { commandPrefix.replace("<<Tail>>", "MasterCodePut") }

	val MEDICAL_DELETE_USER: String by lazy { commandPrefix.replace("<<Tail>>", "Medical/DeleteUser") }

	val MEDICAL_GET_HISTORY: String by lazy { commandPrefix.replace("<<Tail>>", "Medical/GetHistory") }

	val MEDICAL_GET_LAST_RECORD: String by lazy { commandPrefix.replace("<<Tail>>", "Medical/GetLastRecord") }

	val MEDICAL_GET_USER: String by lazy { commandPrefix.replace("<<Tail>>", "Medical/GetUser") }

	val MEDICAL_POST_USER: String by lazy { commandPrefix.replace("<<Tail>>", "Medical/PostUser") }

	val MEDICAL_POST_USER_NAME: String by lazy { commandPrefix.replace("<<Tail>>", "Medical/PostUserName") }

	val MOBILELITE_ACCESS_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Mobilelite/AccessGet") }

	val NOTICE_SERVICE: String by lazy { commandPrefix.replace("<<Tail>>", "NoticeService") }

	// The ONVIF tails have no "Onvif/" segment. The Dahua learning tails, by contrast, sit under
	// "Dahua/".
	val ONVIF_LEARNING_LIST_GET: String by lazy { commandPrefix.replace("<<Tail>>", "OnvifLearningListGet") }

	val ONVIF_LEARNING_POST: String by lazy { commandPrefix.replace("<<Tail>>", "OnvifLearningPost") }

	// PANELS_* tails start with "Panels/" and PANEL_* tails start with "Panel/". The single letter
	// makes them two separate path families.
	val PANELS_FAVORITE_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Panels/FavoritePost") }

	val PANELS_PANELS_DELETE: String by lazy { commandPrefix.replace("<<Tail>>", "Panels/PanelsDelete") }

	val PANELS_PANELS_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Panels/PanelsGet") }

	val PANELS_PANEL_NAMES_PUT: String by lazy { commandPrefix.replace("<<Tail>>", "Panels/PanelNamesPut") }

	val PANELS_PANEL_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Panels/PanelPost") }

	val PANEL_ACCOUNT: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/Account") }

	val PANEL_ACCOUNT_LIST: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/AccountList") }

	val PANEL_AREA: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/Area") }

	val PANEL_DEVICE: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/Device") }

	val PANEL_DEVICES: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/Devices") }

	val PANEL_DEVICES_NAME: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/DevicesName") }

	val PANEL_DEVICE_CONTROL: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/DeviceControl") }

	val PANEL_DEVICE_PUT: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/DevicePut") }

	val PANEL_DEVICE_STATUS: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/DeviceStatus") }

	val PANEL_EXCLUSION_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/ExclusionGet") }

	val PANEL_EXCLUSION_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/ExclusionPost") }

	val PANEL_FAULT: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/Fault") }

	val PANEL_INFO: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/Info") }

	val PANEL_MODE: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/Mode") }

	val PANEL_MODE_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/ModePost") }

	val PANEL_ONLINE: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/Online") }

	val PANEL_PASS_CODE: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/PassCode") }

	val PANEL_PIN_CODE: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/PinCode") }

	val PANEL_PRIVATE_GROUP: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/PrivateGroup") }

	val PANEL_PRIVATE_GROUP_CHANGE: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/PrivateGroupChange") }

	val PANEL_PROVISION_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/ProvisionGet") }

	val PANEL_READY: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/Ready") }

	val PANEL_STATUS: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/Status") }

	val PANEL_TEST_SIREN: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/TestSiren") }

	val PANEL_TRIGGER_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Panel/TriggerPost") }

	// These tails have three segments, "Pin/Code/...". They do not follow the two-segment form of
	// PANEL_PIN_CODE.
	val PIN_CODE_ADD: String by lazy { commandPrefix.replace("<<Tail>>", "Pin/Code/Add") }

	val PIN_CODE_BIND_FP: String by lazy { commandPrefix.replace("<<Tail>>", "Pin/Code/BindFP") }

	val PIN_CODE_DELETE: String by lazy { commandPrefix.replace("<<Tail>>", "Pin/Code/Delete") }

	val PIN_CODE_PUT: String by lazy { commandPrefix.replace("<<Tail>>", "Pin/Code/Put") }

	val POST_BILLING_URL: String by lazy { commandPrefix.replace("<<Tail>>", "PostBillingURL") }

	val POST_PANEL_DEVICE: String by lazy { commandPrefix.replace("<<Tail>>", "PostPanelDevice") }

	val POST_PANEL_LEARNING: String by lazy { commandPrefix.replace("<<Tail>>", "PostPanelLearning") }

	val POST_USER_IMAGE: String by lazy { commandPrefix.replace("<<Tail>>", "PostUserImage") }

	val PUT_PANEL_INFO: String by lazy { commandPrefix.replace("<<Tail>>", "PutPanelInfo") }

	val REGISTER_CHECK_USER_ID: String by lazy { commandPrefix.replace("<<Tail>>", "Register/CheckUserId") }

	val REGISTER_FORGOT: String by lazy { commandPrefix.replace("<<Tail>>", "Register/Forgot") }

	val REGISTER_INSTALLER_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Register/InstallerPost") }

	// This tail lives under "Register/", not "Ipcam/". It is separate from the IPCAM_* paths
	// above.
	val REGISTER_IPCAM: String by lazy { commandPrefix.replace("<<Tail>>", "Register/Ipcam") }

	val REGISTER_LINK_PANEL_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Register/LinkPanelPost") }

	val REGISTER_LINK_USER_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Register/LinkUserPost") }

	val REGISTER_PANEL: String by lazy { commandPrefix.replace("<<Tail>>", "Register/Panel") }

	val REGISTER_RESEND_VERIFY_CODE_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Register/ResendVerifyCodePost") }

	val REGISTER_SIP_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Register/SipPost") }

	val REGISTER_USER_DELETE: String by lazy { commandPrefix.replace("<<Tail>>", "Register/UserDelete") }

	val REGISTER_USER_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Register/UserPost") }

	val REGISTER_USER_PUT: String by lazy { commandPrefix.replace("<<Tail>>", "Register/UserPut") }

	val REGISTER_VERIFY_CODE_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Register/VerifyCodePost") }

	val REPORT_PUSH_TOKEN_DELETE: String by lazy { commandPrefix.replace("<<Tail>>", "Report/PushTokenDelete") }

	val REPORT_PUSH_TOKEN_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Report/PushTokenGet") }

	val ROOM_IMAGE: String by lazy { commandPrefix.replace("<<Tail>>", "Room/Image") }

	val ROOM_ROOM_DATA: String by lazy { commandPrefix.replace("<<Tail>>", "Room/RoomData") }

	val ROOM_ROOM_DATA_DELETE: String by lazy { commandPrefix.replace("<<Tail>>", "Room/RoomDataDelete") }

	val ROOM_ROOM_DATA_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Room/RoomDataPost") }

	val ROOM_ROOM_DATA_PUT: String by lazy { commandPrefix.replace("<<Tail>>", "Room/RoomDataPut") }

	val ROOM_ROOM_DEVICES_DELETE: String by lazy { commandPrefix.replace("<<Tail>>", "Room/RoomDevicesDelete") }

	val ROOM_ROOM_DEVICES_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Room/RoomDevicesPost") }

	val ROOM_ROOM_DEVICES_PUT: String by lazy { commandPrefix.replace("<<Tail>>", "Room/RoomDevicesPut") }

	val ROOM_UNUSED_DEVICES: String by lazy { commandPrefix.replace("<<Tail>>", "Room/UnusedDevices") }

	val SCAIP_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Scaip/Get") }

	val SCAIP_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Scaip/Post") }

	val SCAIP_REGISTER: String by lazy { commandPrefix.replace("<<Tail>>", "Scaip/Register") }

	val SCAIP_STATUS_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Scaip/StatusPost") }

	val SET_DEVICES_POST: String by lazy { commandPrefix.replace("<<Tail>>", "SetDevicesPost") }

	val SIP_CALL_LIST_POST: String by lazy { commandPrefix.replace("<<Tail>>", "SipCallListPost") }

	val SMART_ALERT_GET: String by lazy { commandPrefix.replace("<<Tail>>", "SmartAlertGet") }

	val SMART_ALERT_POST: String by lazy { commandPrefix.replace("<<Tail>>", "SmartAlertPost") }

	val STATIC_ABOUT_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Static/AboutGet") }

	val STATIC_BRPD_BIN_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Static/BRPDBinGet") }

	val STATIC_COUNTRY_CODE_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Static/CountryCodeGet") }

	val USER_CHANGE_ROLE: String by lazy { commandPrefix.replace("<<Tail>>", "User/ChangeRole") }

	val USER_INFO: String by lazy { commandPrefix.replace("<<Tail>>", "User/Info") }

	val USER_INFO_POST: String by lazy { commandPrefix.replace("<<Tail>>", "User/InfoPost") }

	val USER_LANGUAGE_GET: String by lazy { commandPrefix.replace("<<Tail>>", "User/LanguageGet") }

	// USER_MAIL_REPORT ("User/MailReport") and GET_USER_MAIL_REPORT ("GetUserMailReport") are
	// separate paths. USER_SMS_REPORT and GET_USER_SMS_REPORT differ in the same way.
	val USER_MAIL_REPORT: String by lazy { commandPrefix.replace("<<Tail>>", "User/MailReport") }

	val USER_PASSWORD: String by lazy { commandPrefix.replace("<<Tail>>", "User/Password") }

	val USER_PUSHED: String by lazy { commandPrefix.replace("<<Tail>>", "User/Pushed") }

	val USER_REPORT_SETTINGS: String by lazy { commandPrefix.replace("<<Tail>>", "User/ReportSettings") }

	val USER_SMS_REPORT: String by lazy { commandPrefix.replace("<<Tail>>", "User/SMSReport") }

	val USER_TIME_ZONE_POST: String by lazy { commandPrefix.replace("<<Tail>>", "User/TimeZonePost") }

	val VDP3_RELAY_POST: String by lazy { commandPrefix.replace("<<Tail>>", "VDP3/RelayPost") }

	val VOUCHER_LEVEL_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Voucher/LevelGet") }

	val VOUCHER_LEVEL_POST: String by lazy { commandPrefix.replace("<<Tail>>", "Voucher/LevelPost") }

	val WIFISETUP_LIST_GET: String by lazy { commandPrefix.replace("<<Tail>>", "Wifisetup/ListGet") }

	// This is not cached. Every read goes back to the string resource, which is why each constant
	// above wraps the replacement in lazy. Reading this directly gives the template with
	// "<<Tail>>" still in it. A path for a new tail is formed by calling replace on it the same
	// way the constants do.
	val commandPrefix: String
		get() = UIHelper.getResString(R.string.base_url)
}
