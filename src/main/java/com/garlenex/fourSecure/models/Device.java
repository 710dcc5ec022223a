/*
 * Turns one device's JSON object into a model object. The constructor copies the object's keys
 * into string fields. Getters hand those fields out with fallbacks, and classifier methods work
 * out the device's camera, thermostat, radiator, air-quality and WSS variant from its type, type
 * number, MPID and sid. Getters for text fields turn a null into "0" and note the event in
 * mDebugString, while numeric getters fall back to a fixed value when Helper.isNonNegativeNumeric
 * rejects the stored string. setSwitchedOn and setSwitchedOff change only local state, storing a
 * thermostat's switched-off mode as the old mode with a leading "9" so it can be restored later.
 * doNotUpdate clears mShouldUpdate and arms a daemon Timer whose task sets it back; access to that
 * timer field is synchronized on the instance.
 */
package com.garlenex.fourSecure.models;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.haTab.device.deviceDetail.radiator.StatusSelector;
import com.garlenex.fourSecure.helpers.ExtensionsKt;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device {

    /**
     * Request codes: the shutter values use "0" for down, "1" for up and "2" for stop, and the
     * on/off values use "1" and "0".
     */
    public static final String REQUEST_VALUE_IMAGE = "img";
    public static final String REQUEST_VALUE_SHUTTER_DOWN = "0";
    public static final String REQUEST_VALUE_SHUTTER_STOP = "2";
    public static final String REQUEST_VALUE_SHUTTER_UP = "1";
    public static final String REQUEST_VALUE_STATUS_OFF = "0";
    public static final String REQUEST_VALUE_STATUS_ON = "1";
    public static final String REQUEST_VALUE_VIDEO = "video";
    public static final String REQUEST_WCS_CONTROL_TOGGLE = "2";
    /**
     * Status keys compared with the string fields. STATUS_LOCKED and STATUS_UNLOCKED are what
     * setSwitchedOn and setSwitchedOff write into mStatus1 and mStatusOpen for door locks, and
     * isSwitchedOn tests mStatusOpen against STATUS_LOCKED.
     */
    public static final String STATUS_DC_CLOSED = "device_status.dc_close";
    public static final String STATUS_DC_OPEN = "device_status.dc_open";
    public static final String STATUS_FAULT_AC_FAILURE = "device_status.ac_fail";
    public static final String STATUS_FAULT_BY_PASS = "device_status.by_pass";
    public static final String STATUS_FAULT_CONTROL_ERROR = "device_status.control_error";
    public static final String STATUS_FAULT_LOW_BATTERY = "device_status.low_battery";
    public static final String STATUS_FAULT_OUT_OF_ORDER = "device_status.out_of_order";
    public static final String STATUS_FAULT_SUPERVISION_ERROR = "device_status.supervision_error";
    public static final String STATUS_FAULT_TAMPER_OPEN = "device_status.tamper_open";
    public static final String STATUS_LOCKED = "device_status.lock";
    public static final String STATUS_OFF = "device_status.off";
    public static final String STATUS_ON = "device_status.on";
    /**
     * Mode codes for the air-conditioner state read from the "saanet_status" object;
     * getTaiseiaMode substitutes "3" (auto) for a missing or "-1" mode.
     */
    public static final String STATUS_TAISEIA_MODE_AUTO = "3";
    public static final String STATUS_TAISEIA_MODE_COOL = "0";
    public static final String STATUS_TAISEIA_MODE_DRY = "1";
    public static final String STATUS_TAISEIA_MODE_FAN = "2";
    public static final String STATUS_TAISEIA_MODE_HEAT = "4";
    /**
     * The constructor defaults mTempFormat to "C", the same value as STATUS_TEMP_CELCIUS, when
     * "status_temp_format" is absent.
     */
    public static final String STATUS_TEMP_CELCIUS = "C";
    public static final String STATUS_TEMP_FAREINHIGH = "F";
    public static final String STATUS_THERMO_FAN_MODE_AUTO = "0";
    public static final String STATUS_THERMO_FAN_MODE_ON = "1";
    /**
     * Thermostat and radiator mode codes stored in mThermoMode. getRadiatorMode maps "4", "11",
     * "240", "241" and "242" to StatusSelector modes, and any other code reads as Off.
     */
    public static final String STATUS_THERMO_MODE_AUTO = "1";
    public static final String STATUS_THERMO_MODE_AWAY = "240";
    public static final String STATUS_THERMO_MODE_BOOST = "242";
    public static final String STATUS_THERMO_MODE_COOL = "3";
    public static final String STATUS_THERMO_MODE_ECO_HEAT = "11";
    public static final String STATUS_THERMO_MODE_FULL_OPEN = "241";
    public static final String STATUS_THERMO_MODE_HEAT = "4";
    public static final String STATUS_THERMO_MODE_OFF = "0";
    /**
     * A mode that begins with this prefix counts as switched off. setSwitchedOff builds such a
     * mode by putting "9" in front of the current code, for example "4" becomes "9004" and "240"
     * becomes "9240".
     */
    public static final String STATUS_THERMO_MODE_OFF_PREFIX = "9";
    public static final String STATUS_THERMO_REMOTE_MODE_OFF = "0";
    public static final String STATUS_THERMO_REMOTE_MODE_ON = "1";
    /**
     * Values returned by getThermoScheduleSetting; a missing or empty setting reads as "0".
     */
    public static final String STATUS_THERMO_SCHEDULE_HOLDE = "2";
    public static final String STATUS_THERMO_SCHEDULE_NORMAL = "1";
    public static final String STATUS_THERMO_SCHEDULE_NO_SCHEDULE = "0";
    public static final String STATUS_UNLOCKED = "device_status.unlock";
    public static final String STATUS_WS_CLOSED = "device_status.ws_close";
    public static final String STATUS_WS_OPEN = "device_status.ws_open";
    /**
     * Type keys compared with the "type" field through getType(). TYPE_LOCK and TYPE_DOOR_LOCK
     * hold the same string, so the door-lock branches match either constant. More TYPE_ constants
     * follow the getters further down.
     */
    public static final String TYPE_AQS = "device_type.aqs";
    public static final String TYPE_BED_EXIT = "device_type.bed_exit";
    public static final String TYPE_BGM = "device_type.bgm";
    public static final String TYPE_BGPM = "device_type.bgpm";
    public static final String TYPE_BRPD = "device_type.brpd";
    public static final String TYPE_BX = "device_type.bx";
    public static final String TYPE_CHAIR_MONITOR = "device_type.chair_monitor";
    public static final String TYPE_CO = "device_type.co_detector";
    public static final String TYPE_CO2 = "device_type.co2_detector";
    public static final String TYPE_DAHUA_IPCAM = "dahua.ipcam";
    public static final String TYPE_DC = "device_type.door_contact";
    public static final String TYPE_DECT = "device_type.dect";
    public static final String TYPE_DIDO50 = "device_type.dido50";
    public static final String TYPE_DIMMER = "device_type.dimmer";
    public static final String TYPE_DIMMER_METER = "device_type.dimmer_meter";
    public static final String TYPE_DIO52_DI = "device_type.dio52_di";
    public static final String TYPE_DIO52_DO = "device_type.dio52_do";
    public static final String TYPE_DOOR_LOCK = "device_type.door_lock";
    public static final String TYPE_EAR_THERMOMETER = "device_type.ear_thermometer";
    public static final String TYPE_EIR = "device_type.eir";
    public static final String TYPE_EP = "device_type.ep";
    public static final String TYPE_EWS = "device_type.expander";
    public static final String TYPE_FALLA = "device_type.falla";
    public static final String TYPE_FALLC = "device_type.fallc";
    public static final String TYPE_FIX_PANIC = "device_type.fix_panic";
    public static final String TYPE_FS = "device_type.fall_sensor";
    public static final String TYPE_GAS = "device_type.gas";
    public static final String TYPE_GLASS = "device_type.glass";
    public static final String TYPE_GLASS_SENSOR = "device_type.glass_sensor";
    public static final String TYPE_GM = "device_type.gas_meter";
    public static final String TYPE_HD = "device_type.heat_detector";
    public static final String TYPE_HEATER = "device_type.heater";
    public static final String TYPE_HUE = "device_type.hue";
    public static final String TYPE_IPCAM = "device_type.ipcam";
    public static final String TYPE_IR = "device_type.ir";
    public static final String TYPE_IRCAM = "device_type.ir_camera";
    public static final String TYPE_IRCAMCORDER = "device_type.ir_camcoder";
    public static final String TYPE_IRS = "device_type.ir_sensor";
    public static final String TYPE_KEYPAD = "device_type.keypad";
    public static final String TYPE_LIGHT_METER = "device_type.light_meter";
    public static final String TYPE_LOCK = "device_type.door_lock";
    public static final String TYPE_LOCKS = "device_type.door_lock_secure";
    public static final String TYPE_NIGHT_SWITCH = "device_type.night_switch";
    public static final String TYPE_NT = "device_type.nt";
    public static final String TYPE_OV = "device_type.out_view";
    public static final String TYPE_PANEL = "device_type.panel";
    public static final String TYPE_PANIC = "device_type.panic_button";
    public static final String TYPE_PCTR = "device_type.pct_r";
    public static final String TYPE_PCU = "device_type.pcu";
    public static final String TYPE_PIC = "device_type.pic";
    public static final String TYPE_PIR = "device_type.pir";
    public static final String TYPE_POVS = "device_type.occupancy_sensor";
    public static final String TYPE_POWER_METER = "device_type.power_meter";
    public static final String TYPE_POWER_SWITCH_METER = "device_type.power_switch_meter";
    public static final String TYPE_POWER_SWITCH_SENSOR = "device_type.power_switch_sensor";
    public static final String TYPE_PVT = "device_type.pvt";
    public static final String TYPE_RADIATOR = "device_type.radiator";
    public static final String TYPE_RC = "device_type.remote_controller";
    public static final String TYPE_REPEATER = "device_type.repeater";
    public static final String TYPE_RH = "device_type.relative_humidity";
    public static final String TYPE_RKEYPAD = "device_type.remote_keypad";
    public static final String TYPE_SCS = "device_type.scs";
    public static final String TYPE_SD = "device_type.smoke_detector";
    public static final String TYPE_SDX = "device_type.sdx";
    public static final String TYPE_SIREN = "device_type.siren";
    public static final String TYPE_SS = "device_type.smoke_sensor";
    public static final String TYPE_SSL = "device_type.ssl";
    public static final String TYPE_SVGS = "device_type.svgs";
    public static final String TYPE_SWITCH = "device_type.switch";
    public static final String TYPE_TAG_READER = "device_type.tag_reader";
    public static final String TYPE_TAISEIA = "device_type.taiseia_hvac";
    public static final String TYPE_TEMPERATURE = "device_type.temperature_sensor";
    public static final String TYPE_TG9 = "device_type.tg9";
    public static final String TYPE_THERMOSTAT = "device_type.thermostat";
    public static final String TYPE_TSL = "device_type.tsl";
    public static final String TYPE_TX = "device_type.universal_tx";
    public static final String TYPE_UNKNOWN = "device_type.unknown";
    public static final String TYPE_UPIC = "device_type.upic";
    public static final String TYPE_VCM = "device_type.vcm";
    public static final String TYPE_VDP = "device_type.vdp";
    public static final String TYPE_WATER_METER = "device_type.water_meter";
    public static final String TYPE_WEIGHT_SCALE = "device_type.weight_scale";
    public static final String TYPE_WINDOW_COVERING = "device_type.window_covering";
    public static final String TYPE_WIREDS = "device_type.wired_sensor";
    public static final String TYPE_WS = "device_type.water_sensor";
    public static final String TYPE_WSS = "device_type.wss";
    public static final String TYPE_WTGGPS = "device_type.wtggps";
    public static final String TYPE_WTR = "device_type.wtr";
    public static final String TYPE_WTRV = "device_type.wtrv";
    public static final String TYPE_WTX = "device_type.wrist_tx";

    /**
     * Starts as "" and stays "" when "hwver" is absent. isR1IPcam and isR3Cam split IP cameras on
     * exactly this empty check.
     */
    private String mHwver = "";
    /**
     * The timer currently armed by doNotUpdate, or null. Reads and writes happen inside
     * doNotUpdate (a synchronized method) or inside the task's block that locks this instance, so
     * a stale task can tell it has been replaced.
     */
    private Timer mWaitForCommandFinishTimer;
    private String mFwver;
    /**
     * Holds the first element of the "status_open" array. It stays "" when that array is empty.
     */
    private String mStatusOpen = "";
    private String mZone;
    private String mTypeID;
    private String mStatusPower;
    private String mStatusSwitch;
    private String mLux;
    private String mStatusTotalEnergy;
    private String mStatusDimLevel;
    private String mSrespButton1;
    private String mSrespButton2;
    private String mSrespButton3;
    private String mSrespButton4;
    private String mTempFormat;
    private String mTemperature;
    private String mStatus1;
    private String mThermoMode;
    private String mStatusHue;
    private String mStatusCmode;
    private String mStatusCtemp;
    private String mHueSaturation;
    private String mColorTemperature;
    private String mStatusSaturation;
    private String mLightness;
    private String mHumidity;
    private String mBypass;
    private String mTempBypass;
    private String mThermoRemote;
    private String mThermoOffset;
    private String mTaiseiaPower;
    private String mTaiseiaMode;
    private String mTaiseiaFan;
    private String mTaiseiaTemp;
    private String mTaiseiaRoomTemp;
    private String mTaiseiaEnergy;
    private String mSceneTrigger;
    private String mCO2Level;
    private String mCO2LevelData;
    private String mAQSLevel;
    private String mAQSLevelData;
    private String mMPID;
    private String mThermoSetpointHeat;
    private String mThermoSetpointCool;
    private String mThermoSetpointEcoHeat;
    private String mThermoSetpointHeatAway;
    private String mThermoSetpointCoolAway;
    /**
     * One string per element of the required "status_fault" array, in array order.
     */
    private ArrayList<String> mStatusFault;
    private ArrayList<String> mUPICName;
    private ArrayList<Character> mUPICType;
    /**
     * These three are reset to "" whenever the "dio52" object is present but lacks the matching
     * key, so their getters never see a value left from an earlier parse.
     */
    private String mDIO52Mode = "";
    private String mDIO52Str0 = "";
    private String mDIO52Str1 = "";
    private String mHWCPin = "";
    private String mDBTmode;
    /**
     * Set by parseDahuaData and parseHikvisionData; when both run, the second call's value wins.
     */
    private Boolean isRegisteredToCloud = false;
    private String mRoomID;
    private String mRoomName;
    private String mGroupID;
    private String mThermoFanMode;
    private String mThermoScheduleSetting;
    private Boolean mSupportHwRelay = false;
    private DahuaCamInfo mDahuaCamInfo = null;
    private HikvisionCamInfo mHikvisionCamInfo = null;
    /**
     * Kept whole so toString can print every key, including ones this class does not copy into
     * fields.
     */
    private JSONObject mJsonData;
    private String mName;
    private String mType;
    private String mArea;
    private String mMac;
    private String mSid;
    private String mAlarmMediaType;
    private String mAlarmImageCount;

    /**
     * Grows by one line each time a lazy getter replaces a null field with a default. Each such
     * getter stores the default, so each field adds at most one line.
     */
    public String mDebugString = "";
    /**
     * Set to doNotUpdate's minutes argument and reset to 0 by canUpdate. Nothing in this class
     * counts it down.
     */
    public int mUserInteractedTimesLeft = 0;
    /**
     * Cleared by doNotUpdate and set again only by canUpdate, which runs from the timer task.
     */
    public boolean mShouldUpdate = true;
    private String mSDRecord;
    private String mAreaName;
    private String mBindDeviceTag;
    private String mRssi;

    public String getmHwver() {
        return mHwver;
    }

    public String getmFwver() {
        return mFwver;
    }

    /**
     * Reads "loop_record", which the constructor sets to "" when absent. Only the exact string "1"
     * counts as enabled.
     */
    public boolean isEnableSDRecord() {
        return mSDRecord.equals("1") ? true : false;
    }

    public void setmSDRecord(String onOff) {
        this.mSDRecord = onOff;
    }

    /**
     * mBypass is assigned only when "bypass" is non-blank, so a missing or blank key leaves it
     * null and this returns false.
     */
    public boolean isBypassed() {
        if (mBypass != null)
            return mBypass.equals("1") ? true : false;
        else
            return false;
    }

    /**
     * Same rule as isBypassed, applied to the optional "temp_bypass" key.
     */
    public boolean isTempBypassed() {
        if (mTempBypass != null)
            return mTempBypass.equals("1");
        else
            return false;
    }

    /**
     * Parses fields in a fixed order inside one try block. getString and getJSONArray throw
     * JSONException for a missing required key such as "name", "status1", "thermo_mode",
     * "status_lux", "status_open" or "status_fault". The catch only logs, so the first missing key
     * leaves every later field at its initializer or null, and the lazy getters fill those nulls
     * in later. The optional keys are guarded by has, isNull or opt* calls instead.
     */
    public Device(JSONObject jsonData) {
        mJsonData = jsonData;
        try {
            mName = mJsonData.getString("name");
            mType = mJsonData.getString("type");
            mArea = mJsonData.getString("area");
            mZone = mJsonData.getString("no");
            mMac = mJsonData.getString("mac");
            mSid = mJsonData.getString("device_id");
            mTypeID = mJsonData.getString("type_no");
            mStatusPower = mJsonData.getString("status_power");
            mStatusSwitch = mJsonData.getString("status_switch");
            mStatusTotalEnergy = mJsonData.getString("status_total_energy");
            mStatusDimLevel = mJsonData.getString("status_dim_level");
            mSrespButton1 = mJsonData.getString("sresp_button_1");
            mSrespButton2 = mJsonData.getString("sresp_button_2");
            mSrespButton3 = mJsonData.getString("sresp_button_3");
            mSrespButton4 = mJsonData.getString("sresp_button_4");
            mStatus1 = mJsonData.getString("status1");
            // Stored as text with "-1" as the default; getRssi parses it, so a missing key reads
            // as -1.
            mRssi = mJsonData.optString("rssi","-1");    // rssi:String

            // Unlike the other lazy defaults, a missing "area_name" becomes "" here, so
            // getmAreaName only returns "0" when parsing stopped before this line.
            if (mJsonData.has("area_name")) {
                mAreaName = mJsonData.optString("area_name");
            } else {
                mAreaName = "";
            }

            // Left null when absent; getmBindDeviceTag then turns it into "0".
            if (mJsonData.has("bind_device_tag")) {
                mBindDeviceTag = mJsonData.getString("bind_device_tag");
            }

            if (mJsonData.has("hwver")) {
                mHwver = mJsonData.getString("hwver");
            } else {
                mHwver = "";
            }

            if (mJsonData.has("version")) {
                mFwver = mJsonData.getString("version");
            } else {
                mFwver = "";
            }
            if (mJsonData.has("loop_record")) {
                mSDRecord = mJsonData.getString("loop_record");
            } else {
                mSDRecord = "";
            }
            // Unlike most fields, the temperature format gets a real default, "C", instead of
            // staying null.
            if (mJsonData.has("status_temp_format")) {
                mTempFormat = mJsonData.getString("status_temp_format");
            } else {
                mTempFormat = "C";
            }
            mThermoMode = mJsonData.getString("thermo_mode");
            // optString returns "" for a missing key, so the hue field is "" rather than null when
            // absent.
            mStatusHue = mJsonData.optString("status_hue");

            // The colour mode and colour temperature are taken only as a pair. If either key is
            // missing, both fields stay null and their getters fall back ("" and "0").
            if (mJsonData.has("status_cmode") && mJsonData.has("status_ctemp")) {
                mStatusCmode = mJsonData.getString("status_cmode");
                mStatusCtemp = mJsonData.getString("status_ctemp");
            }
            // An optional nested object. When it is absent, getHueSaturation and
            // getColorTemperature return null.
            JSONObject statusColorCap = mJsonData.optJSONObject("status_color_cap");
            if (statusColorCap != null) {
                mHueSaturation = statusColorCap.optString("hue_saturation");
                mColorTemperature = statusColorCap.optString("color_temperature");
            }

            mStatusSaturation = mJsonData.optString("status_saturation");
            mLightness = mJsonData.getString("status_lux");
            mHumidity = mJsonData.getString("status_humi");
            // The key must be present and its string form non-blank. Otherwise mBypass stays null,
            // which isBypassed treats as not bypassed.
            if (mJsonData.has("bypass") && mJsonData.getString("bypass") != null && mJsonData.getString("bypass").trim().length() != 0) {
                mBypass = mJsonData.getString("bypass");
            }
            if (mJsonData.has("temp_bypass") && mJsonData.getString("temp_bypass") != null && mJsonData.getString("temp_bypass").trim().length() != 0) {
                mTempBypass = mJsonData.getString("temp_bypass");
            }
            // Left null when absent; getThermoRemote returns the raw value with no default.
            if (mJsonData.has("thermo_remote")) {
                mThermoRemote = mJsonData.getString("thermo_remote");
            }
            if (mJsonData.has("thermo_offset")) {
                mThermoOffset = mJsonData.optString("thermo_offset");
            }

            // saanet_status
            if (mJsonData.has("saanet_status") && mJsonData.getString("saanet_status") != null && mJsonData.getString("saanet_status").trim().length() != 0) {
                // Entered only when the key is present and non-blank. Each sub-key of the nested
                // object is copied only if present, so missing entries stay null and their getters
                // return "".
                JSONObject saanetObj = mJsonData.getJSONObject("saanet_status");
                if (saanetObj.has("power"))
                    mTaiseiaPower = saanetObj.getString("power");
                if (saanetObj.has("mode"))
                    mTaiseiaMode = saanetObj.getString("mode");
                if (saanetObj.has("fan_speed"))
                    mTaiseiaFan = saanetObj.getString("fan_speed");
                if (saanetObj.has("temperature"))
                    mTaiseiaTemp = saanetObj.getString("temperature");
                if (saanetObj.has("room_temperature"))
                    mTaiseiaRoomTemp = saanetObj.getString("room_temperature");
                if (saanetObj.has("energy_used"))
                    mTaiseiaEnergy = saanetObj.getString("energy_used");

            }

            // Only the first element of the required array is kept, so ["a","b"] gives "a". An
            // empty array leaves mStatusOpen at "".
            if (mJsonData.getJSONArray("status_open").length() != 0) {
                mStatusOpen = (String) mJsonData.getJSONArray("status_open").get(0);
            }
            if (mJsonData.has("scene_trigger")) {
                mSceneTrigger = mJsonData.getString("scene_trigger");
            }
            // isNull is true both for a missing key and for an explicit JSON null, so this and the
            // similar blocks below treat the key as optional.
            if (!mJsonData.isNull("status_co2_level")) {
                mCO2Level = String.valueOf(mJsonData.getString("status_co2_level"));
            }
            if (!mJsonData.isNull("status_co2")) {
                mCO2LevelData = mJsonData.getString("status_co2");
            }
            if (!mJsonData.isNull("status_pm2_5_ug_m3_level")) {
                mAQSLevel = String.valueOf(mJsonData.getString("status_pm2_5_ug_m3_level"));
            }
            if (!mJsonData.isNull("status_pm2_5_ug_m3")) {
                mAQSLevelData = mJsonData.getString("status_pm2_5_ug_m3");
            }
            // A missing "mpid" becomes "". getAQSType then reaches its default branch, and the
            // thermostat and radiator classifiers use their fallback variants.
            if (mJsonData.has("mpid")) {
                mMPID = mJsonData.getString("mpid");
            } else {
                mMPID = "";
            }
            // Left null when absent; getTemperature returns it unchecked.
            if (!mJsonData.isNull("status_temp")) {
                mTemperature = String.valueOf(mJsonData.getString("status_temp"));
            }
            if (!mJsonData.isNull("thermo_setpoint")) {
                mThermoSetpointHeat = String.valueOf(mJsonData.getString("thermo_setpoint"));
            }
            if (!mJsonData.isNull("thermo_c_setpoint")) {
                mThermoSetpointCool = String.valueOf(mJsonData.getString("thermo_c_setpoint"));
            }
            // optString makes a missing energy setpoint "", while the neighbouring setpoints stay
            // null. Either way the getter falls back to "900" when the helper rejects the value.
            mThermoSetpointEcoHeat = mJsonData.optString("thermo_setpoint_energy");
            if (!mJsonData.isNull("thermo_setpoint_away")) {
                mThermoSetpointHeatAway = String.valueOf(mJsonData.getString("thermo_setpoint_away"));
            }
            if (!mJsonData.isNull("thermo_c_setpoint_away")) {
                mThermoSetpointCoolAway = String.valueOf(mJsonData.getString("thermo_c_setpoint_away"));
            }

            // status_fault
            mStatusFault = new ArrayList<>();
            // Required array: a missing key throws and ends parsing. Every element is stored as
            // its toString form, so a number 3 becomes "3".
            JSONArray statusFaultArray = mJsonData.getJSONArray("status_fault");
            if (statusFaultArray != null && statusFaultArray.length() > 0) {
                for (int i = 0; i < statusFaultArray.length(); i++) {
                    String str = statusFaultArray.get(i).toString();
                    mStatusFault.add(str);
                }
            }

            // customizeName
            mUPICName = new ArrayList<>();
            // An optional array of names. getUPICName returns a copy of it.
            if (mJsonData.has("customizeName")) {
                JSONArray upicArray = mJsonData.getJSONArray("customizeName");
                if (upicArray != null && upicArray.length() > 0) {
                    for (int i = 0; i < upicArray.length(); i++) {
                        String str = upicArray.get(i).toString();
                        mUPICName.add(str);
                    }
                }
            }

            // equipment_templates
            mUPICType = new ArrayList<>();
            if (mJsonData.has("equipment_templates")) {
                // Every character of the string becomes one entry, so "ab" gives ['a', 'b'].
                String upicTypeString = mJsonData.getString("equipment_templates");
                if (upicTypeString != null && upicTypeString.length() > 0) {
                    for (char c : upicTypeString.toCharArray()) {
                        mUPICType.add(c);
                    }
                }
            }

            // Requires a non-blank "extension" value, then a non-null, non-blank "dio52" entry
            // inside it, before reading the three dio52 strings.
            if (mJsonData.has("extension") && mJsonData.getString("extension") != null && mJsonData.getString("extension").trim().length() != 0) {
                JSONObject obj = mJsonData.getJSONObject("extension");
                if (!obj.isNull("dio52"))
                    if (obj.has("dio52") && obj.getString("dio52").trim().length() != 0) {
                        JSONObject dio52Obj = obj.getJSONObject("dio52");
                        if (dio52Obj.has("dio52_mode")) {
                            mDIO52Mode = dio52Obj.getString("dio52_mode");
                        } else {
                            mDIO52Mode = "";
                        }
                        if (dio52Obj.has("dio52_str0")) {
                            mDIO52Str0 = dio52Obj.getString("dio52_str0");
                        } else {
                            mDIO52Str0 = "";
                        }
                        if (dio52Obj.has("dio52_str1")) {
                            mDIO52Str1 = dio52Obj.getString("dio52_str1");
                        } else {
                            mDIO52Str1 = "";
                        }
                    }
            }
            // Left null when absent; isDBTmode then logs and returns "0".
            if (mJsonData.has("dbt15_mode")) {
                mDBTmode = mJsonData.getString("dbt15_mode");
            }
            if (mJsonData.has("room_id")) {
                mRoomID = mJsonData.getString("room_id");
            }
            if (mJsonData.has("room_name")) {
                mRoomName = mJsonData.getString("room_name");
            }
            // The "tag" key is stored as the group id; getGroupID turns the text "null" and ""
            // into null.
            if (mJsonData.has("tag")) {
                mGroupID = mJsonData.getString("tag");
            }
            if (mJsonData.has("thermo_fan_mode")) {
                mThermoFanMode = mJsonData.getString("thermo_fan_mode");
            }
            if (mJsonData.has("thermo_schd_setting")) {
                mThermoScheduleSetting = mJsonData.getString("thermo_schd_setting");
            }
            // The nested camera data is parsed only when the build flavor says it supports these
            // devices. Otherwise mDahuaCamInfo stays null and isRegisteredToCloud stays false.
            if (FlavorFactory.getFlavorInstance().isSupportDaHuaDevices())
                parseDahuaData(mJsonData);

            // Parsed only when "hikvision" is a JSON object whose string form is non-empty.
            // Because this runs after parseDahuaData, it decides the final isRegisteredToCloud
            // value when both run.
            if (mJsonData.has("hikvision") && mJsonData.optJSONObject("hikvision") != null && mJsonData.optJSONObject("hikvision").toString().trim().length() != 0) {
                parseHikvisionData(mJsonData);
            }

            // optBoolean falls back to false when the value cannot be read as a boolean.
            if (mJsonData.has("supportHwRelay")) {
                mSupportHwRelay = mJsonData.optBoolean("supportHwRelay", false);
            }

            // optString leaves both alarm fields "" when the keys are absent, never null.
            mAlarmMediaType = mJsonData.optString("alarm_media_type");
            mAlarmImageCount = mJsonData.optString("alarm_image_count");


        } catch (JSONException e) {
            // Logs and keeps whatever was parsed before the failing key; the object is still
            // built.
            e.printStackTrace();
            Helper.logExecptionStackTrace(e);
        }
    }

    public void setZone(String zone) {
        mZone = zone;
    }

    public void setArea(String area) {
        mArea = area;
    }

    public void setMac(String mac) {
        mMac = mac;
    }

    public String getMac() {
        return mMac;
    }

    public void setSid(String sid) {
        mSid = sid;
    }

    public void setmBindDeviceTag(String mBindDeviceTag) {
        this.mBindDeviceTag = mBindDeviceTag;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setType(String type) {
        mType = type;
    }

    public void setTypeID(String typeID) {
        mTypeID = typeID;
    }

    public String getTypeID() {
        return mTypeID;
    }

    public void setThermoRemote(String thermoRemote) {
        mThermoRemote = thermoRemote;
    }

    public String getThermoRemote() {
        return mThermoRemote;
    }

    public void setThermoOffset(String thermoOffset) {
        mThermoOffset = thermoOffset;
    }

    public String getmThermoOffset() {
        return mThermoOffset;
    }

    /**
     * With minutes == 0 it cancels any pending timer and returns with mShouldUpdate false. Only a
     * later call with a non-zero value arms a new timer that can set it back. Otherwise it
     * replaces any pending timer with a new daemon Timer that fires once after 15 s (1000 * 15
     * ms), whatever minutes is; minutes is only kept in mUserInteractedTimesLeft.
     */
    public synchronized void doNotUpdate(int minutes) {
        mShouldUpdate = false;
        if (minutes == 0) {
            if (mWaitForCommandFinishTimer != null) {
                mWaitForCommandFinishTimer.cancel();
                mWaitForCommandFinishTimer = null;
            }
            LogUtils.INSTANCE.d("climax.4secure", mName + " / zone:" + mZone + " doNotUpdate forever ");
            return;
        }
        // Stored before the old timer is cancelled; canUpdate resets it to 0 when the new timer
        // fires.
        mUserInteractedTimesLeft = minutes;
        if (mWaitForCommandFinishTimer != null) {
            mWaitForCommandFinishTimer.cancel();
            mWaitForCommandFinishTimer = null;
            LogUtils.INSTANCE.d("climax.4secure", mName + " / zone:" + mZone + " cancels WaitForCommandFinishTimerTask ");
        }
        // A new Timer is created for every call instead of reusing the old one, because the old
        // one has just been cancelled. The task keeps a reference to its own Timer so it can check
        // whether it is still current.
        mWaitForCommandFinishTimer = new Timer(true);
        WaitForCommandFinishTimerTask waitForCommandFinishTimerTask = new WaitForCommandFinishTimerTask(mWaitForCommandFinishTimer);
        mWaitForCommandFinishTimer.schedule(waitForCommandFinishTimerTask, 1000 * 15);
        LogUtils.INSTANCE.d("climax.4secure", mName + " / zone:" + mZone + " starts WaitForCommandFinishTimerTask ");
    }

    /**
     * A one-shot task that re-enables updates. It compares its own Timer with the field so that a
     * task from a replaced timer does nothing.
     */
    private class WaitForCommandFinishTimerTask extends TimerTask {
        private final Timer mTimer;

        WaitForCommandFinishTimerTask(Timer timer) {
            mTimer = timer;
        }

        public void run() {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / zone:" + mZone + " finishes WaitForCommandFinishTimerTask ");
            synchronized (Device.this) {
                // A newer doNotUpdate call may have replaced or cleared the field after this task
                // was queued. In that case this task must not re-enable updates early.
                if (mWaitForCommandFinishTimer != mTimer) {
                    return;
                }
                canUpdate();
                // Cleared under the same lock as the identity check, so a later doNotUpdate sees
                // no timer to cancel.
                mWaitForCommandFinishTimer = null;
            }
            // Ends this one-shot Timer's background thread. It runs outside the lock and is also
            // reached on the stale path only through the early return, which skips it.
            mTimer.cancel();
        }
    }

    /**
     * Called only from the timer task while it holds the instance lock.
     */
    private void canUpdate() {
        mShouldUpdate = true;
        mUserInteractedTimesLeft = 0;
    }

    /**
     * This and the similar getters below replace a null with "0", keep that value and add one line
     * to mDebugString.
     */
    public String getName() {
        if (mName == null) {
            mName = "0";
            mDebugString = mDebugString + "mName == null\n";
        }
        return mName;
    }

    public String getType() {
        if (mType == null) {
            mType = "0";
            mDebugString = mDebugString + "mType == null\n";
        }
        return mType;
    }

    public String getArea() {
        if (mArea == null) {
            mArea = "0";
            mDebugString = mDebugString + "area == null\n";
        }
        return mArea;
    }

    public String getZone() {
        if (mZone == null) {
            mZone = "0";
            mDebugString = mDebugString + "zone == null\n";
        }
        return mZone;
    }

    public String getmAreaName() {
        if (mAreaName == null) {
            mAreaName = "0";
            mDebugString = mDebugString + "mSid == null\n";
        }
        return mAreaName;
    }

    public String getmBindDeviceTag() {
        if (mBindDeviceTag == null) {
            mBindDeviceTag = "0";
            mDebugString = mDebugString + "bind_device_tag == null\n";
        }
        return mBindDeviceTag;
    }

    /**
     * No null check is needed: the field starts as "" and is only replaced by an array element or
     * a lock status.
     */
    public String getStatusOpen() {
        return mStatusOpen;
    }

    /** The multi-sensor id shared by the zones of one physical device ("" when absent). */
    public String getMpid() {
        return mMPID;
    }

    public String getSid() {
        if (mSid == null) {
            mSid = "0";
            mDebugString = mDebugString + "mSid == null\n";
        }
        return mSid;
    }


    /**
     * Helper.isNonNegativeNumeric decides validity. A rejected value is logged and "0" is
     * returned, while the field itself stays as it is.
     */
    public String getStatusPower() {
        if (Helper.isNonNegativeNumeric(mStatusPower)) {
            return mStatusPower;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone + " mStatusPower is " + mStatusPower);
            return "0";
        }
    }

    public String getStatusSwitch() {
        if (mStatusSwitch == null) {
            mStatusSwitch = "0";
            mDebugString = mDebugString + "mStatusSwitch == null\n";
        }
        return mStatusSwitch;
    }

    public void setStatusSwitch(String status) {
        mStatusSwitch = status;
    }

    public String getStatusTotalEnergy() {
        if (Helper.isNonNegativeNumeric(mStatusTotalEnergy)) {
            return mStatusTotalEnergy;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone + " mStatusTotalEnergy is " + mStatusTotalEnergy);
            return "0";
        }
    }

    public String getStatusDimLevel() {
        if (Helper.isNonNegativeNumeric(mStatusDimLevel)) {
            return mStatusDimLevel;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone + " mStatusDimLevel is " + mStatusDimLevel);
            return "0";
        }
    }

    /**
     * The air-quality getters return "" instead of "0" for a rejected value, so callers can tell
     * "no reading" from zero.
     */
    public String getCO2Level() {
        if (Helper.isNonNegativeNumeric(mCO2Level)) {
            return mCO2Level;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone + " mCO2Level is " + mCO2Level);
            return "";
        }
    }

    public String getCO2LevelData() {
        if (Helper.isNonNegativeNumeric(mCO2LevelData)) {
            return mCO2LevelData;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone + " mCO2LevelData is " + mCO2LevelData);
            return "";
        }
    }

    public String getAQSLevel() {
        if (Helper.isNonNegativeNumeric(mAQSLevel)) {
            return mAQSLevel;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone + " mAQSLevel is " + mAQSLevel);
            return "";
        }
    }

    public String getAQSLevelData() {
        if (Helper.isNonNegativeNumeric(mAQSLevelData)) {
            return mAQSLevelData;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone + " mAQSLevelData is " + mAQSLevelData);
            return "";
        }
    }

    /**
     * Air-quality variants chosen by getAQSType; NONE means the device is not of type TYPE_AQS.
     */
    public enum AQSType {AQS_ZB, AQS_1_ZW, AQS_2_ZW, AQS_3_ZW, AQS_4_ZW, NONE}

    /**
     * The type must equal TYPE_AQS; after that only the MPID decides. A missing MPID is stored as
     * "", matches no constant and so yields AQS_ZB; any MPID that is not one of the four listed
     * constants also yields AQS_ZB.
     */
    public AQSType getAQSType() {
        if (mMPID == null || !getType().equals(Device.TYPE_AQS))
            return AQSType.NONE;
        switch (mMPID) {
            case Constants.AQS_1_MPID:
                return AQSType.AQS_1_ZW;
            case Constants.AQS_2_CLIMAX_MPID:
                return AQSType.AQS_2_ZW;
            case Constants.AQS_3_MPID:
                return AQSType.AQS_3_ZW;
            case Constants.AQS_4_MCO_MPID:
                return AQSType.AQS_4_ZW;
            default:
                return AQSType.AQS_ZB;
        }
    }

    /**
     * Thermostat variants chosen by getThermostatType from the type number, refined by MPID or
     * sid.
     */
    public enum ThermostatType {Thermostat, Thermostat2, Thermostat3, Thermostat4, Thermostat5, MCO_4919_ZW, MCO_MH_3928_ZW, TMST15_ZB, TMST15_ZW, NONE}

    /**
     * Returns NONE unless the type is TYPE_THERMOSTAT and the type number is one of "51", "56",
     * "68", "71", "73" or "100". For "100" the sid prefix decides: "ZW01" gives TMST15_ZW, and any
     * other sid, including the "0" that getSid substitutes for null, gives TMST15_ZB.
     */
    public ThermostatType getThermostatType() {
        if (getTypeID() == null || !getType().equals(Device.TYPE_THERMOSTAT))
            return ThermostatType.NONE;
        switch (getTypeID()) {
            case "51":
                return ThermostatType.Thermostat;
            case "56":
                return ThermostatType.Thermostat2;
            case "68":
                return ThermostatType.Thermostat3;
            case "71":
                return ThermostatType.Thermostat4;
            case "73":
                // type 73 is refined by MPID
                switch (mMPID == null ? "" : mMPID) {
                    case Constants.THERMOSTAT_MCO_4919_MPID:
                        return ThermostatType.MCO_4919_ZW;
                    case Constants.THERMOSTAT_MCO_MH_3928_MPID:
                        return ThermostatType.MCO_MH_3928_ZW;
                    default:
                        return ThermostatType.Thermostat5;
                }
            // getSid never returns null here, because it substitutes "0".
            case "100":
                if (getSid().startsWith("ZW")) {
                    return ThermostatType.TMST15_ZW;
                } else {
                    return ThermostatType.TMST15_ZB;
                }
            default:
                return ThermostatType.NONE;
        }
    }

    ;

    /**
     * Radiator variants chosen by getRadiatorType from the MPID, then from the sid.
     */
    public enum RadiatorType {Climax_ZW, Climax_ZB, AeoTec_ZW, MCO_4901_ZW}

    ;

    /**
     * Does not check the device type. A matching MPID constant wins first; otherwise
     * ExtensionsKt.isZWDevice on the sid picks the ZW or ZB variant, so a missing MPID ("") always
     * goes to that sid check.
     */
    public RadiatorType getRadiatorType() {
        String sid = getSid();
        switch (mMPID == null ? "" : mMPID) {
            case Constants.TRV_AEOTEC_MPID:
                return RadiatorType.AeoTec_ZW;
            case Constants.TRV_MCO_4901_MPID:
                return RadiatorType.MCO_4901_ZW;
            default:
                if (ExtensionsKt.isZWDevice(sid))
                    return RadiatorType.Climax_ZW;
                else
                    return RadiatorType.Climax_ZB;
        }
    }

    /**
     * WSS variants chosen by getWSSType.
     */
    public enum WSSType {WSS, PHILIO_PSR04}

    ;

    /**
     * Returns PHILIO_PSR04 only when the MPID equals Constants.WSS_PHILIO_PSR04 and WSS for
     * everything else, including a null MPID.
     */
    public WSSType getWSSType() {
        String sid = getSid();
        if (mMPID != null)
            if (mMPID.equals(Constants.WSS_PHILIO_PSR04)) {
                return WSSType.PHILIO_PSR04;
            }
        return WSSType.WSS;
    }

    /**
     * Reads mThermoMode directly, without getThermoMode's defaulting. A null mode, "0", an
     * off-encoded mode such as "9004", or any code not listed returns Off.
     */
    public StatusSelector.DeviceMode getRadiatorMode() {
        StatusSelector.DeviceMode result = StatusSelector.DeviceMode.Off;
        if (mThermoMode != null)
            switch (mThermoMode) {
                case "4":
                    result = StatusSelector.DeviceMode.Heating;
                    break;
                case "11":
                    result = StatusSelector.DeviceMode.EcoHeating;
                    break;
                case "240":
                    result = StatusSelector.DeviceMode.Away;
                    break;
                case "241":
                    result = StatusSelector.DeviceMode.FullOpen;
                    break;
                case "242":
                    result = StatusSelector.DeviceMode.Boost;
                    break;
            }
        return result;
    }

    public void setStatusDimLevel(String value) {
        mStatusDimLevel = value;
    }

    /**
     * Normally already set by the constructor; the null branch only applies when parsing stopped
     * before "status_fault".
     */
    public ArrayList<String> getStatusFault() {
        if (mStatusFault == null) {
            mStatusFault = new ArrayList<>();
            mDebugString = mDebugString + "mStatusFault == null\n";
        }
        return mStatusFault;
    }

    public String getSrespButton1() {
        if (mSrespButton1 == null) {
            mSrespButton1 = "0";
            mDebugString = mDebugString + "mSrespButton1 == null\n";
        }
        return mSrespButton1;
    }

    public String getSrespButton2() {
        if (mSrespButton2 == null) {
            mSrespButton2 = "0";
            mDebugString = mDebugString + "mSrespButton2 == null\n";
        }
        return mSrespButton2;
    }

    public String getSrespButton3() {
        if (mSrespButton3 == null) {
            mSrespButton3 = "0";
            mDebugString = mDebugString + "mSrespButton3 == null\n";
        }
        return mSrespButton3;
    }

    public String getSrespButton4() {
        if (mSrespButton4 == null) {
            mSrespButton4 = "0";
            mDebugString = mDebugString + "mSrespButton4 == null\n";
        }
        return mSrespButton4;
    }

    /**
     * Because the constructor defaults the format to "C", this "0" fallback only appears when
     * parsing stopped before that step.
     */
    public String getTempFormat() {
        if (mTempFormat == null) {
            mTempFormat = "0";
            mDebugString = mDebugString + "mTempFormat == null\n";
        }
        return mTempFormat;
    }

    /**
     * Returned as parsed, with no numeric check and no default; null when "status_temp" was absent
     * or null.
     */
    public String getTemperature() {
        return mTemperature;
    }


    public String getStatus1() {
        if (mStatus1 == null) {
            mStatus1 = "0";
            mDebugString = mDebugString + "mStatus1 == null\n";
        }
        return mStatus1;
    }

    /**
     * Treats null and "-1" alike and stores the replacement. TMST15 thermostats get "3"
     * (STATUS_THERMO_MODE_COOL); every other device gets "1" (STATUS_THERMO_MODE_AUTO). The TMST15
     * test calls getThermostatType, which reads the type and type number.
     */
    public String getThermoMode() {
        if (mThermoMode == null || mThermoMode.equals("-1")) {
            if (getThermostatType() == ThermostatType.TMST15_ZW ||
                    getThermostatType() == ThermostatType.TMST15_ZB)
                mThermoMode = "3";
            else
                mThermoMode = "1";
            mDebugString = mDebugString + "mThermoMode == null\n";
        }
        return mThermoMode;
    }

    /**
     * A missing or "-1" mode becomes "3", which is STATUS_TAISEIA_MODE_AUTO, and is stored.
     */
    public String getTaiseiaMode() {
        if (mTaiseiaMode == null || mTaiseiaMode.equals("-1")) {
            mTaiseiaMode = "3";
            mDebugString = mDebugString + "mTaiseiaMode == null\n";
        }
        return mTaiseiaMode;
    }

    /**
     * Thermostats and radiators count as on unless their mode starts with "9" or is exactly "0":
     * "4" is on, while "9004" and "0" are off. The mode comes from getThermoMode, so a missing
     * mode reads as its default and counts as on.
     */
    public boolean isSwitchedOn() {
        if (getType().equals(Device.TYPE_THERMOSTAT)) {
            return !(getThermoMode().startsWith(Device.STATUS_THERMO_MODE_OFF_PREFIX) || getThermoMode().equals(Device.STATUS_THERMO_MODE_OFF));
        } else if (getType().equals(TYPE_RADIATOR)) {
            return !(getThermoMode().startsWith(Device.STATUS_THERMO_MODE_OFF_PREFIX) || getThermoMode().equals(Device.STATUS_THERMO_MODE_OFF));
        } else if (getType().equals(Device.TYPE_DOOR_LOCK)) {
            // For locks "on" means locked: mStatusOpen must equal STATUS_LOCKED.
            return getStatusOpen().equals(Device.STATUS_LOCKED);
        } else {
            // Every other type counts as on only when status_switch equals STATUS_ON exactly.
            return getStatusSwitch().equals(Device.STATUS_ON);
        }
    }

    /**
     * Changes local fields only. For a thermostat it reverses setSwitchedOff's "9" encoding; for
     * example, "9003" goes back to "3", and a mode without a table entry is left as it is.
     */
    public void setSwitchedOn() {
        if (getType().equals(Device.TYPE_RADIATOR)) {
            // Radiators do not remember an earlier mode: switching on always selects heat ("4").
            mThermoMode = Device.STATUS_THERMO_MODE_HEAT;
        } else if (getType().equals(Device.TYPE_THERMOSTAT)) {
            // get back last mode before switched off
            switch (mThermoMode) {
                case "9001":
                    mThermoMode = Device.STATUS_THERMO_MODE_AUTO;
                    break;
                case "9003":
                    mThermoMode = Device.STATUS_THERMO_MODE_COOL;
                    break;
                // Both "9000" and "9004" restore heat, so a switched-off "0" mode comes back as
                // heat.
                case "9000":
                    mThermoMode = Device.STATUS_THERMO_MODE_HEAT;
                    break;
                case "9004":
                    mThermoMode = Device.STATUS_THERMO_MODE_HEAT;
                    break;
                case "9240":
                    mThermoMode = Device.STATUS_THERMO_MODE_AWAY;
                    break;
            }
        } else if (getType().equals(Device.TYPE_DOOR_LOCK)) {
            mStatus1 = STATUS_LOCKED;
            mStatusOpen = STATUS_LOCKED;
        } else {
            setStatusSwitch(Device.STATUS_ON);
        }
    }

    /**
     * Thermostat modes auto, cool, heat and away are saved by putting "9" in front of them. Any
     * other mode, such as "11", is left as it is. Radiators always become "9004".
     */
    public void setSwitchedOff() {
        if (getType().equals(Device.TYPE_RADIATOR)) {
            // Radiator off is stored as "9004", which isSwitchedOn reads as off and setSwitchedOn
            // turns into heat.
            mThermoMode = "9004";
        } else if (getType().equals(Device.TYPE_THERMOSTAT)) {
            // save mode before switched off
            switch (mThermoMode) {
                case Device.STATUS_THERMO_MODE_AUTO:
                    mThermoMode = "9001";
                    break;
                case Device.STATUS_THERMO_MODE_COOL:
                    mThermoMode = "9003";
                    break;
                case Device.STATUS_THERMO_MODE_HEAT:
                    mThermoMode = "9004";
                    break;
                case Device.STATUS_THERMO_MODE_AWAY:
                    mThermoMode = "9240";
                    break;
            }
        } else if (getType().equals(Device.TYPE_DOOR_LOCK)) {
            mStatus1 = STATUS_UNLOCKED;
            mStatusOpen = STATUS_UNLOCKED;
        } else {
            setStatusSwitch(Device.STATUS_OFF);
        }
    }

    public String getDIO52Mode() {
        return mDIO52Mode;
    }

    public String getDIO52Str0() {
        return mDIO52Str0;
    }

    public String getDIO52Str1() {
        return mDIO52Str1;
    }

    public String getHWCPin() {
        return mHWCPin;
    }

    public boolean getSupportHwRelay() {
        return mSupportHwRelay;
    }

    /**
     * The heat setpoints fall back to "900" and the cool setpoints to "3200" when the stored value
     * is rejected; the stored field is left unchanged.
     */
    public String getThermoSetpointHeat() {
        if (Helper.isNonNegativeNumeric(mThermoSetpointHeat)) {
            return mThermoSetpointHeat;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone + " mThermoSetpointHeat is " + mThermoSetpointHeat);
            return "900";
        }
    }

    public String getThermoSetpointCool() {
        if (Helper.isNonNegativeNumeric(mThermoSetpointCool)) {
            return mThermoSetpointCool;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone + " mThermoSetpointCool is " + mThermoSetpointCool);
            return "3200";
        }
    }

    public String getThermoSetpointEcoHeat() {
        if (Helper.isNonNegativeNumeric(mThermoSetpointEcoHeat)) {
            return mThermoSetpointEcoHeat;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone + " mThermoSetpointEcoHeat is " + mThermoSetpointEcoHeat);
            return "900";
        }
    }

    public String getThermoSetpointHeatAway() {
        if (Helper.isNonNegativeNumeric(mThermoSetpointHeatAway)) {
            return mThermoSetpointHeatAway;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone + " mThermoSetpointHeatAway is " + mThermoSetpointHeatAway);
            return "900";
        }
    }

    public String getThermoSetpointCoolAway() {
        if (Helper.isNonNegativeNumeric(mThermoSetpointCoolAway)) {
            return mThermoSetpointCoolAway;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone + " mThermoSetpointCoolAway is " + mThermoSetpointCoolAway);
            return "3200";
        }
    }

    public String getTaiseiaPower() {
        if (Helper.isNonNegativeNumeric(mTaiseiaPower)) {
            return mTaiseiaPower;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone + " mTaiseiaRoomTemp is " + mTaiseiaRoomTemp);
            return "";
        }
    }

    public String getTaiseiaRoomTemp() {
        if (Helper.isNonNegativeNumeric(mTaiseiaRoomTemp)) {
            return mTaiseiaRoomTemp;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone + " mTaiseiaRoomTemp is " + mTaiseiaRoomTemp);
            return "";
        }
    }

    public String getTaiseiaTemp() {
        if (Helper.isNonNegativeNumeric(mTaiseiaTemp)) {
            return mTaiseiaTemp;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone + " mTaiseiaTemp is " + mTaiseiaTemp);
            return "";
        }
    }

    public String getTaiseiaFan() {
        if (Helper.isNonNegativeNumeric(mTaiseiaFan)) {
            return mTaiseiaFan;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone + " mTaiseiaFan is " + mTaiseiaFan);
            return "";
        }
    }
    public String getTaiseiaEnergy() {
        if (Helper.isNonNegativeNumeric(mTaiseiaEnergy)) {
            return mTaiseiaEnergy;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone + " mTaiseiaEnergy is " + mTaiseiaEnergy);
            return "";
        }
    }

    /**
     * Lists every key of the original JSON as one "key:value" line, in the order JSONObject's key
     * iterator gives. It does not reflect later changes made through setters.
     */
    @Override
    public String toString() {
        String temp = "";
        // A key whose get call throws is logged and skipped, so the remaining keys still appear.
        for (Iterator<String> iter = mJsonData.keys(); iter.hasNext(); ) {
            String key = iter.next();
            try {
                Object value = mJsonData.get(key);
                temp += key + ":" + value.toString() + "\n";
            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }
        }
        return temp;
    }

    /**
     * Returns "0" for a rejected hue; getStatusCmode returns "" and getStatusCtemp returns "0" in
     * the same case.
     */
    public String getStatusHue() {
        if (Helper.isNonNegativeNumeric(mStatusHue)) {
            return mStatusHue;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone + " mStatusHue is " + mStatusHue);
            return "0";
        }
    }

    public void setStatusHue(String value) {
        mStatusHue = value;
    }

    public String getStatusCmode() {
        if (Helper.isNonNegativeNumeric(mStatusCmode)) {
            return mStatusCmode;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone + " mStatusCmode is " + mStatusCmode);
            return "";
        }
    }

    public void setStatusCmode(String value) {
        mStatusCmode = value;
    }

    public String getStatusCtemp() {
        if (Helper.isNonNegativeNumeric(mStatusCtemp)) {
            return mStatusCtemp;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone + " mStatusCmode is " + mStatusCtemp);
            return "0";
        }
    }

    public void setStatusCtemp(String value) {
        mStatusCtemp = value;
    }

    public String getHueSaturation() {
        return mHueSaturation;
    }

    public String getColorTemperature() {
        return mColorTemperature;
    }

    public String getStatusSaturation() {
        if (Helper.isNonNegativeNumeric(mStatusSaturation)) {
            return mStatusSaturation;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone + " mStatusSaturation is " + mStatusSaturation);
            return "0";
        }
    }

    public void setStatusSaturation(String value) {
        mStatusSaturation = value;
    }

    public String getSceneTrigger() {
        if (mSceneTrigger == null) {
            mSceneTrigger = "0";
            mDebugString = mDebugString + "mSceneTrigger == null\n";
        }
        return mSceneTrigger;
    }

    /**
     * Treats both null and "" as missing and stores "0" in their place.
     */
    public String getThermoFanMode() {
        if (mThermoFanMode == null || mThermoFanMode.isEmpty()) {
            mThermoFanMode = "0";
            mDebugString = mDebugString + "mThermoFanMode == null\n";
        }
        return mThermoFanMode;
    }

    public void setThermoFanMode(String value) {
        mThermoFanMode = value;
    }

    /**
     * Like getThermoFanMode, an empty or null setting becomes "0", which is
     * STATUS_THERMO_SCHEDULE_NO_SCHEDULE.
     */
    public String getThermoScheduleSetting() {
        if (mThermoScheduleSetting == null || mThermoScheduleSetting.isEmpty()) {
            mThermoScheduleSetting = "0";
            mDebugString = mDebugString + "mThermoScheduleSetting == null\n";
        }
        return mThermoScheduleSetting;
    }

    public void setThermoScheduleSetting(String value) {
        mThermoScheduleSetting = value;
    }


    /**
     * Turns the text "null" and the empty string into a real null and stores it, so callers need
     * only one null check. Room names and group ids follow the same rule.
     */
    public String getRoomID() {
        if (mRoomID != null)
            if (mRoomID.equals("null"))
                mRoomID = null;

        if (mRoomID != null)
            if (mRoomID.equals(""))
                mRoomID = null;

        return mRoomID;
    }

    public String getRoomName() {
        if (mRoomName != null)
            if (mRoomName.equals("null"))
                mRoomName = null;

        if (mRoomName != null)
            if (mRoomName.equals(""))
                mRoomName = null;

        return mRoomName;
    }

    public String getGroupID() {
        if (mGroupID != null)
            if (mGroupID.equals("null"))
                mGroupID = null;
        if (mGroupID != null)
            if (mGroupID.equals(""))
                mGroupID = null;

        return mGroupID;
    }

    /**
     * Both getStatusHumidity and getLightness return "" for a rejected value, unlike the "0"
     * fallbacks used for power and energy.
     */
    public String getStatusHumidity() {
        if (Helper.isNonNegativeNumeric(mHumidity)) {
            return mHumidity;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone + " mHumidity is " + mHumidity);
            return "";
        }
    }

    public String getLightness() {
        if (Helper.isNonNegativeNumeric(mLightness)) {
            return mLightness;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone + " lightness is " + mLightness);
            return "";
        }
    }

    public void setThermoSetpointHeat(String value) {
        mThermoSetpointHeat = value;
    }

    public void setThermoSetpointCool(String value) {
        mThermoSetpointCool = value;
    }

    public void setThermoSetpointHeatAway(String value) {
        mThermoSetpointHeatAway = value;
    }

    public void setThermoSetpointCoolAway(String value) {
        mThermoSetpointCoolAway = value;
    }

    public void setThermoMode(String value) {
        mThermoMode = value;
    }

    public void setTaiseiaPower(String value) {
        mTaiseiaPower = value;
    }

    public void setTaiseiaMode(String value) {
        mTaiseiaMode = value;
    }

    public void setTaiseiaEnergy(String value) {
        mTaiseiaEnergy = value;
    }

    public void setTaiseiaTemp(String value) {
        mTaiseiaTemp = value;
    }

    public void setTaiseiaRoomTemp(String value) {
        mTaiseiaRoomTemp = value;
    }

    public void setTaiseiaFan(String value) {
        mTaiseiaFan = value;
    }


    // R1 cameras report no hardware version, R3 cameras do
    public boolean isR1IPcam() {
        return mType.equals(TYPE_IPCAM) && mHwver.equals("");
    }

    public boolean isR3Cam() {
        return mType.equals(TYPE_IPCAM) && !mHwver.equals("");
    }

    /**
     * A plain type check with no look at the sid or the hardware version.
     */
    public boolean isVDPCam() {
        return mType.equals(TYPE_VDP);
    }

    /**
     * Compares with TYPE_VDP3, which is declared among the later constants.
     */
    public boolean isVDP3Cam() {
        return mType.equals(TYPE_VDP3);
    }

    /**
     * True only when the global firmware version starts with "Z" and this device's sid, after
     * removing "XF:" and colons, equals the global MAC with colons removed, ignoring case. For
     * example, sid "XF:AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF" and matches MAC
     * "aa:bb:cc:dd:ee:ff".
     */
    public boolean isZSeriesCam() {
        String sid = getSid();
        // The colons are removed from the MAC so that it compares equal to the sid, which has the
        // same separators removed.
        String gmac = GlobalInfo.INSTANCE.getSMacID().replace(":", "");
        if (sid != null)
            sid = sid.replace("XF:", "").replace(":", "");
        if (GlobalInfo.INSTANCE.getSFMVersion().startsWith("Z"))
            if (gmac.equalsIgnoreCase(sid))
                return true;
        return false;
    }

    // A camera whose sid does not start with the 001d94 prefix
    private boolean isNotClimaxCam() {
        String sid = getSid();
        if (sid != null) {
            return !sid.replace("XF:", "").replace(":", "").startsWith("001d94");
        }
        return false;
    }

    /**
     * Camera vendor checks require the IP camera type plus a two-letter sid prefix: "DH" here,
     * "HV" and "EZ" in the next two methods.
     */
    public Boolean isDahuaCam() {
        return (mType.equals(TYPE_IPCAM) && getSid().startsWith("DH"));
    }

    public Boolean isHikvisionCam(){
        return (mType.equals(TYPE_IPCAM) && getSid().startsWith("HV"));
    }

    public Boolean isEZvizCam(){
        return (mType.equals(TYPE_IPCAM) && getSid().startsWith("EZ"));
    }

    /**
     * Checks the tests in a fixed order and returns the first match, or -1 when none matches. The
     * VDP test comes first. The flavor-gated prefix test comes next, before any vendor test, so
     * with that flag on, a "DH…" camera whose sid lacks the prefix returns CAM_NOT_CLIMAX rather
     * than CAM_TYPE_DAHUA. The R1 and R3 tests together cover every remaining IP camera, so the EZ
     * check is reached only for devices that are not of type TYPE_IPCAM.
     */
    public int getCamType() {
        int type = -1;
        if (isVDPCam()) {
            type = Constants.CAM_TYPE_VDP;
        } else if (FlavorFactory.getFlavorInstance().isCheckNonClimaxCam() && isNotClimaxCam()) {
            type = Constants.CAM_NOT_CLIMAX;
        } else if (isDahuaCam()) {
            type = Constants.CAM_TYPE_DAHUA;
        } else if(isHikvisionCam()) {
            type = Constants.CAM_TYPE_HIKVISION;
        } else if (isZSeriesCam()) {
            type = Constants.CAM_TYPE_Z_SERIES;
        } else if (isR1IPcam()) {
            type = Constants.CAM_TYPE_R1;
        } else if (isR3Cam()) {
            type = Constants.CAM_TYPE_R3;
        } else if (isVDP3Cam()) {
            type = Constants.CAM_TYPE_VDP3;
        } else if(isEZvizCam()){
            type = Constants.CAM_TYPE_EZVIZ;
        }
        return type;
    }

    /**
     * Returns a new list each time, so callers can change it without touching the device's own
     * list.
     */
    public ArrayList<String> getUPICName() {
        return new ArrayList<>(mUPICName); // clone
    }

    public ArrayList<Character> getUPICType() {
        return new ArrayList<>(mUPICType); // clone
    }

    public boolean isHWC_Device() {
        if (getType().equals(TYPE_DC)) {
            String sidPrefix = getSid().split(":")[0];
        }
        return false;
    }

    /**
     * Returns the mode string, not a boolean. A rejected or missing "dbt15_mode" is logged and
     * reads as "0".
     */
    public String isDBTmode() {
        if (Helper.isNonNegativeNumeric(mDBTmode)) {
            return mDBTmode;
        } else {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / " + mZone + " mDBTmode is " + mDBTmode);
            return "0";
        }
    }

    /**
     * Set only by the two camera parsers; it stays false when neither runs.
     */
    public Boolean isRegisteredToCloud() {
        return isRegisteredToCloud;
    }

    /**
     * Further type keys, compared with getType() in the same way as the earlier TYPE_ constants.
     */
    public static final String TYPE_PENDANT = "device_type.pendant";
    public static final String TYPE_SHUTTER = "device_type.shutter";
    public static final String TYPE_SMOKE_FOG = "device_type.smoke_fog";
    public static final String TYPE_CGMS = "device_type.cgms";
    public static final String TYPE_ROOM_SENSOR = "device_type.room_sensor";
    public static final String TYPE_UT = "device_type.ut";
    public static final String TYPE_LMHT = "device_type.lmht";
    public static final String TYPE_KHL = "device_type.khl";
    public static final String TYPE_BPM = "device_type.bpm";
    public static final String TYPE_DBT = "device_type.dbt";
    public static final String TYPE_HEAT_METER = "device_type.heat_meter";
    public static final String TYPE_ENURESIS_DETECTOR = "device_type.enuresis_detector";
    public static final String TYPE_VDP3 = "device_type.vdp3";
    public static final String TYPE_RADON = "device_type.radon";
    public static final String TYPE_HRRS = "device_type.hrrs";
    public static final String TYPE_808RV = "device_type.808rv";

    /**
     * Runs only from the constructor, after the flavor check. It builds mDahuaCamInfo from the
     * nested "dahua" object and its "channels" array; without that object, mDahuaCamInfo stays
     * null.
     */
    private void parseDahuaData(JSONObject json) {
        try {
            // Only the string "1" counts as registered; a missing key defaults to "0".
            isRegisteredToCloud = json.optString("is_cloud_registered", "0").equals("1");
            JSONObject dahuaJson = json.optJSONObject("dahua");
            if (dahuaJson != null) {
                String id = dahuaJson.optString("device_id");
                String type = dahuaJson.optString("type");
                String name = dahuaJson.optString("name");
                String mac = dahuaJson.optString("mac");
                String deviceModel = dahuaJson.optString("device_model");
                String channel_num = dahuaJson.optString("channel_num");
                String status = dahuaJson.optString("status");
                String version = dahuaJson.optString("version");

                // A missing array yields an empty channel list, so mDahuaCamInfo is still created.
                JSONArray channelArray = dahuaJson.optJSONArray("channels");

                ArrayList<ChannelsInfo> channelsList = new ArrayList<>();

                if (channelArray != null) {
                    for (int i = 0; i < channelArray.length(); i++) {
                        ChannelsInfo channelsInfo = new ChannelsInfo();
                        // getJSONObject throws when an element is not an object. That skips the
                        // rest of the loop and leaves mDahuaCamInfo unset, and the catch below
                        // only logs the error.
                        JSONObject jsonObject = channelArray.getJSONObject(i);
                        channelsInfo.setMId(jsonObject.optString("channelId"));
                        channelsInfo.setMName(jsonObject.optString("channelName"));
                        channelsInfo.setMOnline(jsonObject.optString("channelOnline"));
                        channelsList.add(channelsInfo);
                    }
                }

                // Only the id, name, status, channel count and channel list are passed on,
                // together with a fixed true flag.
                mDahuaCamInfo = new DahuaCamInfo(id, name, status, channel_num, true, channelsList);

            }
        } catch (JSONException e) {
            // Logs only when the exception carries a message.
            if (e.getMessage() != null) {
                LogUtils.INSTANCE.d("climax.4secure", e.getMessage());
            }
        }
    }


    public DahuaCamInfo getDahuaCamInfo() {
        return mDahuaCamInfo;
    }

    /**
     * Reached only when the constructor found a non-empty "hikvision" object. It also overwrites
     * isRegisteredToCloud using the same "is_cloud_registered" rule as parseDahuaData.
     */
    private void parseHikvisionData(JSONObject jsonObject){
        isRegisteredToCloud = jsonObject.optString("is_cloud_registered", "0").equals("1");
        JSONObject hikvisionJson = jsonObject.optJSONObject("hikvision");
        if(hikvisionJson != null){
            String deviceSerial = hikvisionJson.optString("device_serial");
            String deviceName = hikvisionJson.optString("device_name");
            String model = hikvisionJson.optString("model");
            String deviceType = hikvisionJson.optString("device_type");
            String status = hikvisionJson.optString("status");
            String isEncrypt = hikvisionJson.optString("isEncrypt");
            String deviceVersion = hikvisionJson.optString("device_version");

            String validateCode = hikvisionJson.optString("validate_code");


            // Missing sub-keys arrive as "" from optString; the last argument is always false.
            mHikvisionCamInfo = new HikvisionCamInfo(deviceSerial,deviceName,model, deviceType,
                    status, isEncrypt, deviceVersion, validateCode, false);
        }
    }
    public HikvisionCamInfo getHikvisionCamInfo() {
        return mHikvisionCamInfo;
    }

    public String getAlarmMediaType(){
        return mAlarmMediaType;
    }

    public String getAlarmImageCount(){
        return mAlarmImageCount;
    }


    /**
     * Parses the stored text on each call. Non-numeric text is logged and reads as -1, the same
     * value as the constructor's default for a missing "rssi".
     */
    public int getRssi() {
        int rssi;
        try {
            rssi = Integer.parseInt(mRssi);
        } catch (NumberFormatException exception) {
            rssi = -1;
            exception.printStackTrace();
            Helper.logExecptionStackTrace(exception);
        }
        return rssi;
    }

}
