/*
 * Holds process-wide session values and settings in one Kotlin singleton object, so every class
 * reading GlobalInfo sees the same mutable fields. The first vals are key strings for bundle
 * extras and shared preferences. All the rest are vars with starting defaults that callers may
 * overwrite at runtime. Several numeric-looking values, such as the service plan level, are stored
 * as strings, so readers must parse them.
 */
package com.garlenex.fourSecure

import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.LevelType
import com.garlenex.fourSecure.models.FeaturePlan

import org.json.JSONArray

object GlobalInfo {
    val BUNDLE_BOOLEAN_LOGIN_INDICATOR = "com.garlenex.4secure.main_activity.bundle.login"

    val BUNDLE_STRING_FW_VERSION = "com.garlenex.4secure.main_activity.bundle.fwversion"

    /**
     * These are shared-preference keys, so changing one leaves values saved under the old key
     * unread.
     */
    val SHARED_PREF_KEY_LAST_GCM_ID = "climax.com.fourSecure.main.sharedpref.lastGCMID"
    val SHARED_PREF_KEY_GEO_FENCING = "climax.com.fourSecure.main.sharedpref.geofencing"

    var sLoginIdentity = Constants.LOGIN_IDENTITY_USER
    var sToken : String = ""
    var sAccessToken : String = ""
    var sXML_Version = 6
    var sUserID : String = ""
    var sId : String = ""
    var sMacID : String = ""
    var sMasterMacID : String = ""
    /**
     * Starts as five empty strings and a zero, so readers never see null.
     */
    var sUserInfo = UserInfo(
        "",
        "",
        "",
        "",
        ""
        ,0
    )
    var sFMVersion = ""
    /**
     * The numeric-looking defaults here are strings, so callers compare or parse text rather than
     * numbers.
     */
    var sServicePlanLevel = "0"
    var sIsMasterUser = false
    var sRegisterNewPanelUser = true
    var sBioActivated = "0"
    var sIsFingerprintLogin = false
    var sIpcamViewTime = "3"
    var sIPCamMaximum = "8"
    var sSecomUserLevel: LevelType = LevelType.Manager
    var sSecomAccessLevel = "1";
    var sArmLoading = false

    var sTempertureFormat = "C"
    var sWeightFormat = "kg"
    var sFeatureCombination = 0
    /**
     * This is one shared mutable JSONArray, so anything one caller adds is seen by every other
     * caller.
     */
    var sAreaInfo = JSONArray()

    var sEnableGeoFencing = false
    var sGeoFencingRadius: Float = 100.0f
    var sGeofencingMethod = 1
    var sGeofencingDataReady = false
    var sGeoFencingLat: Float = 0.0f
    var sGeoFencingLong: Float = 0.0f
    var sAskedRecordAudioPermission = false

    var sOwnPanelsCount: Int = 1
    var sMasterPanelCount: Int = 0;
    var sPanelName = ""
    var sPanelType = ""
    var sPanelMaximum: String = "1"
    var sSecurity: String = "0"
    var sPers: String = "0"
    var sMedical: String = "0"

    var sWifiSetupType = Constants.WIFI_SETUP_ITEM_VDP3

    var sFeaturePlan = FeaturePlan.Features();
    var sPlatformType ="1"

    var sAutomationLinkScene = ""
    var sAutomationLinkRule = ""

    var sInstallerBatchConfig = ""
    var sDaHuaToken = ""
}
