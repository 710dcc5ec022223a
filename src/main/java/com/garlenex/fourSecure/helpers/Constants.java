/*
 * Holds the app's fixed values, in three kinds. The first kind is settings-menu labels read from
 * string resources. The second is literal codes for devices, scenes, plans, camera types and
 * permission requests. The third is builders for shared-preference key names. The label fields run
 * `UIHelper.INSTANCE.getResString` once, when the class is first initialised, so they keep the
 * text of the language active at that moment. The geo keys are the only keys built at call time:
 * they add `GlobalInfo`'s MAC id to the name. The nested `Secure` class groups the keys holding
 * login and binding data, and `getAllSecureSharedPrefKeys` hands them all out at once.
 */
package com.garlenex.fourSecure.helpers;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;

public class Constants {



    /**
     * Static finals are evaluated once at class initialisation, so these labels do not follow a
     * later change of app language until the process restarts.
     */
    public static final String CAM_SETTING_DEVICE_NAME = UIHelper.INSTANCE.getResString(R.string.v2_de_name);
    public static final String CAM_SETTING_VIDEO_ADJUSTMENT = UIHelper.INSTANCE.getResString(R.string.v2_cm_hd_video_adjustment);
    public static final String CAM_SETTING_SPEAKER_VOLUME = UIHelper.INSTANCE.getResString(R.string.v2_hd_chime_volume);
    public static final String CAM_SETTING_MOTION_DETECTED = UIHelper.INSTANCE.getResString(R.string.v2_cm_motion_detection);
    public static final String CAM_SETTING_SD_CARD_RECORDING = UIHelper.INSTANCE.getResString(R.string.v2_cm_setting_sdrecording);
    public static final String CAM_SETTING_DOORLOCK_BINDING = UIHelper.INSTANCE.getResString(R.string.v2_cm_doorlock_binding);
    public static final String CAM_SETTING_ROLLER_SHUTTER_BINDING = UIHelper.INSTANCE.getResString(R.string.v2_cm_roller_shutter_binding);
    public static final String CAM_SETTING_TIMEZONE = UIHelper.INSTANCE.getResString(R.string.v2_hd_timezone);
    public static final String CAM_SETTING_WIFI_SETUP = UIHelper.INSTANCE.getResString(R.string.v2_wifi_setup);
    public static final String CAM_SETTING_ALARM_MEDIA = UIHelper.INSTANCE.getResString(R.string.v2_cm_alarm_media);
    public static final String CAM_SETTING_DELETE_DEVICE = UIHelper.INSTANCE.getResString(R.string.v2_remove);

    /**
     * Twelve-character model identifiers kept as literal strings, so a match with a device's id
     * has to be exact, character for character.
     */
    public static final String TRV_AEOTEC_MPID = "037100020015";
    public static final String TRV_MCO_4901_MPID = "015f49017102";
    public static final String THERMOSTAT_MCO_4919_MPID = "015f49007102";
    public static final String THERMOSTAT_MCO_MH_3928_MPID = "015f39285102";
    public static final String WSS_PHILIO_PSR04 = "013c00090022";
    public static final String AQS_1_MPID = "018e00040030";
    public static final String AQS_3_MPID = "018e00040031";
    public static final String AQS_2_CLIMAX_MPID = "018e00040032";
    public static final String AQS_4_MCO_MPID = "015f09025102";

    /** MainActivity.newIntent source: the login's go-to-billing dialog. */
    public static final String fromBillingDialog = "fromBillingDialog";

    /**
     * Plain string tokens; any code that compares against them must use these exact lowercase
     * spellings.
     */
    public static final String RWD_DONE_LOADING = "done_loading";
    public static final String RWD_RULE = "rule";
    public static final String RWD_SCENE = "scene";
    public static final String RWD_BACK_TO_LIST = "back_to_list";



    /**
     * Scene type names as lowercase strings; `equals` is case sensitive, so "Arm" would not match
     * `SCENE_TYPE_ARM`.
     */
    public static final String SCENE_TYPE_ARM = "arm";
    public static final String SCENE_TYPE_DISARM = "disarm";
    public static final String SCENE_TYPE_HOME = "home";
    public static final String SCENE_TYPE_SLEEP = "sleep";
    public static final String SCENE_TYPE_HEAT = "heat";
    public static final String SCENE_TYPE_COLD = "cold";
    public static final String SCENE_TYPE_PARTY = "party";
    public static final String SCENE_TYPE_WAKEUP = "wakeup";

    /**
     * Action tokens for adding, updating and deleting cameras of two brands, each a distinct
     * string so they can be told apart.
     */
    public static final String DAHUA_ADD_DEVICE = "add_dahua_cam";
    public static final String DAHUA_DELETE_DEVICE = "delete_dahua_cam";
    public static final String EZVIZ_DEVICE_UPDATE = "update_ezviz_cam";
    public static final String EZVIZ_DELETE_DEVICE = "delete_ezviz_cam";

    /**
     * This value is returned as is by `Helper.getIPCamViewTime`, which multiplies every numeric
     * setting by 60000 to get milliseconds.
     */
    public final static int UNLIMIT_TIMEOUT_SEC = 59940000;
    public final static int P2P_SESSION_KICK_PERIOD = 20000;//20 sec
    public final static int P2P_KEEP_ALIVE_TIMEOUT = 60;


    /************************
     User_login_start_page
     ***********************/

    public static String getSharedPreKeyUserLoginType() {
        // Each key builder below returns a fixed string under one shared prefix. Renaming a
        // returned string orphans any value already stored under the old key.
        return "com.sicureasypoint.homeportal.sep_logintype";
    }

    /*
     0 -> login from edittext(username, password)
     1 -> login from android fingerprint binded user
     */
    public static final int LOGIN_FROM_EDITTEXT = 0;
    public static final int LOGIN_FROM_FINGERPRINT = 1;


    /*
    * 0 -> Installer
    * 1 -> User
     */
    public static final int LOGIN_IDENTITY_INSTALLER = 0;
    public static final int LOGIN_IDENTITY_USER = 1;

    public static String getShareIsBioLoginActived() {
        return "com.sicureasypoint.homeportal.sep_loginActive";
    }

    public static String getSharedPrefKeyRememberUserCheckboxState() {
        return "com.sicureasypoint.homeportal.sep_rememberme";
    }





    /****************************
     Installer_login_start_page
     ***********************/

    public static String getSharedPreKeyInstallerLoginType() {
        return "com.sicureasypoint.homeportal.sep_installer_logintype";
    }



    public static String getShareIsInstallerBioLoginActived() {
        return "com.sicureasypoint.homeportal.sep_installer_loginActive";
    }

    public static String getSharedPrefKeyRememberInstallerCheckboxState() {
        return "com.sicureasypoint.homeportal.sep_installer_rememberme";
    }


    /**
     * Returns the same string as `Secure.getSharedPrefKeyInstallerName`; editing only one of them
     * would make the two read different entries.
     */
    public static String getSharedPrefKeyInstallerName() {
        return "com.sicureasypoint.homeportal.sep_installer_name";
    }


    /**
     * Returns the same string as `Secure.getSharedPrefKeyUserName`, so both name one stored entry
     * and must stay identical.
     */
    public static String getSharedPrefKeyUserName() {
        return "com.sicureasypoint.homeportal.sep_username";
    }

    public static String getSharedPrefKeyInstallerToggleState() {
        return "com.sicureasypoint.homeportal.sep_installer_toggle";
    }

    public static String getSharedPrefKeySpinnerFragment() {
        return "com.sicureasypoint.homeportal.sep_z1home_spinnerfragment";
    }

    /*
        Translation
        Start
    */
    public static String getSharedPrefKeyTranslVer() {
        return "com.sicureasypoint.homeportal.sep_translationVersion";
    }

    public static String getSharedPrefKeyStartupPage() {
        return "com.sicureasypoint.homeportal.sep_startuppage";
    }

    public static String getSharePreKeyGeoLatKey() {
        // The key is built per gateway: with MAC id "AA:BB:CC" it becomes "...sep_geo_lat_AABBCC"
        // once every colon is stripped. A gateway switch therefore reads a different stored
        // latitude.
        String x = "com.sicureasypoint.homeportal.sep_geo_lat_" + GlobalInfo.INSTANCE.getSMacID();
        String replace = x.replace(":", "");
        return replace;
    }

    public static String getSharePreKeyGeoLongKey() {
        // Same pattern as the latitude key, giving one longitude entry per MAC id with colons
        // removed.
        String x = "com.sicureasypoint.homeportal.sep_geo_long_" + GlobalInfo.INSTANCE.getSMacID();
        String replace = x.replace(":", "");
        return replace;
    }

    public static String getSharePreKeyGeoRadiusKey() {
        // Same pattern again for the geofence radius, tied to the current MAC id.
        String x = "com.sicureasypoint.homeportal.sep_geo_Radius_" + GlobalInfo.INSTANCE.getSMacID();
        String replace = x.replace(":", "");
        return replace;
    }

    /**
     * Every request code here is distinct (100 to 1000 in steps of 100), so a permission result
     * callback can tell which request it answers. A new code must avoid these values.
     */
    public static final int PERMISSION_REQUEST_CODE_AUDIO_RECORD = 100;
    public static final int PERMISSION_REQUEST_ACCESS_COARSE_LOCATION = 200;
    public static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 300;
    public static final int PERMISSION_REQUEST_RECORD_AUDIO = 400;
    public static final int PERMISSION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS = 500;
    public static final int PERMISSION_REQUEST_ACTION_MANAGE_OVERLAY = 600;
    public static final int PERMISSION_REQUEST_CAMERA = 700;
    public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 800;
    public static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 900;

    public static final int PERMISSION_REQUEST_READ_OR_WRITE_EXTERNAL_STORAGE = 1000;

    /**
     * 180 seconds, that is 3 minutes.
     */
    public static final int Z1_PANIC_BEEP_DURATION_SECS = 180;

    /**
     * Numeric tier codes from 0 (suspend) up to 3 (premium plus).
     */
    public static final int VOUCHER_LEVEL_SUSPEND = 0;
    public static final int VOUCHER_LEVEL_BASIC = 1;
    public static final int VOUCHER_LEVEL_PREMIUM = 2;
    public static final int VOUCHER_LEVEL_PREMIUM_PLUS = 3;



    //Homeportal Get Service Plan value
    public static final String SERVICE_PLAN_BASIC = "basic";
    /**
     * Plan names as strings, where the premium plus value contains a dot.
     */
    public static final String SERVICE_PLAN_PREMIUM = "premium";
    public static final String SERVICE_PLAN_PREMIUM_PLUS = "premium.plus";


    /**
     * Single uppercase letters, one per temperature unit.
     */
    public static final String TEMPERATURE_UNIT_C = "C";
    public static final String TEMPERATURE_UNIT_F = "F";



    //camera type
    public final static int CAM_NOT_CLIMAX = 6;
    /**
     * The type codes are not sequential: 6 is taken by `CAM_NOT_CLIMAX` and `CAM_TYPE_VDP3` is 8.
     * Pick an unused number for any new type.
     */
    public final static int CAM_TYPE_Z_SERIES = 2;
    public final static int CAM_TYPE_VDP = 3;
    public final static int CAM_TYPE_R1 = 4;
    public final static int CAM_TYPE_R3 = 5;
    public final static int CAM_TYPE_VDP3 = 8;
    public static final int CAM_TYPE_DAHUA = 7;
    public static final int CAM_TYPE_HIKVISION = 9;
    public static final int CAM_TYPE_EZVIZ = 10;

    //wifi setup item type
    public static final int WIFI_SETUP_LOGIN = 0;
    /**
     * Modes of the Wi-Fi setup flow, numbered 0 to 2.
     */
    public static final int WIFI_SETUP_ADD_CAM = 1;
    public final static int WIFI_SETUP_EDIT_CAM = 2;

    /**
     * Setup item ids form a dense run from 0 to 9 with no gaps.
     */
    public final static int WIFI_SETUP_ITEM_HPGW = 0;
    public final static int WIFI_SETUP_ITEM_Z1 = 1;
    public final static int WIFI_SETUP_ITEM_VDP_A1 = 2;
    public final static int WIFI_SETUP_ITEM_R1 = 3;
    public final static int WIFI_SETUP_ITEM_R3 = 4;
    public final static int WIFI_SETUP_ITEM_VCP = 5;
    public final static int WIFI_SETUP_ITEM_DH = 6;
    public final static int WIFI_SETUP_ITEM_VDP3 = 7;
    public final static int WIFI_SETUP_ITEM_HV = 8;
    public static final int WIFI_SETUP_ITEM_EZ = 9;

    /**
     * Key builders for the stored credentials and bindings. Every method in this class is also
     * listed in `getAllSecureSharedPrefKeys`.
     */
    public static class Secure {

        //fingerprint binding key
        public static String getSharedPreKeyFingerprintBindingUserID() {
            return "com.sicureasypoint.homeportal.sep_fingerprint_bindinguser";
        }

        public static String getSharedPreKeyFingerprintBindingInstallerID() {
            return "com.sicureasypoint.homeportal.sep_installer_fingerprint_bindinguser";
        }

        public static String getSharePreKeyFingerprintBindingUserLoginInfo() {
            return "com.sicureasypoint.homeportal.sep_fingerprint_bindinguser_logininfo";
        }

        public static String getSharePreKeyFingerprintBindingInstallerLoginInfo() {
            return "com.sicureasypoint.homeportal.sep_fingerprint_bindinginstaller_logininfo";
        }

        public static String getSharePreKeyMacID() {
            return "com.sicureasypoint.homeportal.sep_MacID";
        }

//user login key
        public static String getSharedPrefKeyUserName() {
            return "com.sicureasypoint.homeportal.sep_username";
        }

        public static String getSharedPrefKeyUserID() {
            return "com.sicureasypoint.homeportal.sep_userid";
        }

        public static String getSharedPrefKeyPassword() {
            return "com.sicureasypoint.homeportal.sep_password";
        }

        public static String getSharedPrefKeyLastLoginUserName() {
            return "com.sicureasypoint.homeportal.sep_lastloginusername";
        }


        //installer login key
        public static String getSharedPrefKeyInstallerName() {
            return "com.sicureasypoint.homeportal.sep_installer_name";
        }

        public static String getSharedPrefKeyInstallerUserID() {
            return "com.sicureasypoint.homeportal.sep_installer_userid";
        }

        public static String getSharedPrefKeyLastInstallerLoginUserName() {
            return "com.sicureasypoint.homeportal.sep_installer_lastloginusername";
        }


        /**
         * Returns all 12 key names of this class in one array. A key added to this class but not
         * added here will be missed by code that walks this list.
         */
        public static String[] getAllSecureSharedPrefKeys() {
            return new String[]{
                    getSharedPrefKeyUserName(),
                    getSharedPrefKeyUserID(),
                    getSharedPrefKeyPassword(),
                    getSharedPreKeyFingerprintBindingUserID(),
                    getSharedPreKeyFingerprintBindingInstallerID(),
                    getSharePreKeyFingerprintBindingUserLoginInfo(),
                    getSharePreKeyFingerprintBindingInstallerLoginInfo(),
                    getSharePreKeyMacID(),
                    getSharedPrefKeyLastLoginUserName(),
                    getSharedPrefKeyInstallerName(),
                    getSharedPrefKeyInstallerUserID(),
                    getSharedPrefKeyLastInstallerLoginUserName(),};
        }
    }
}
