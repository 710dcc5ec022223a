/*
 * Holds one reading from a medical device, parsed from a JSON object whose relevant keys depend on
 * the device type string. The constructor reads the user and name when present. Per type it then
 * reads only the matching fields: blood pressure, blood glucose (a combined type fills both sets),
 * body temperature, weight and BMI, or a single date. Fields for other types stay null, and the
 * getters return the stored strings unchanged.
 */
package com.garlenex.fourSecure.models;

import com.garlenex.fourSecure.helpers.Helper;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class Measurement {

    private String mUser;
    private String mName;
    private String mSystolic;
    private String mDiastolic;
    private String mPulse;
    private String mBp_Data;
    private String mGlucose_type;
    private String mGlucose;
    private String mBg_Data;
    private String mTemperature;
    private String mTemperatureLatestDate;

    private String mWeight;
    private String mBMI;
    private String mWeightLatestDate;
    private String mRp_date;

    private String mTakenLatestDate;

    private JSONObject mJsonData;
    public String mDebugString = "";

    private Timer mWaitForCommandFinishTimer;
    public int mUserInteractedTimesLeft = 0;
    public boolean mShouldUpdate = true;

    /**
     * The type must be non-null. optString gives an empty string for a missing key, so for a
     * matching type a field is empty rather than null, while user and name stay null when absent.
     */
    public Measurement(JSONObject json, String type) {
        mJsonData = json;
        try {
            if (mJsonData.has("user")) {
                mUser = mJsonData.getString("user");
            }
            if (mJsonData.has("name")) {
                mName = mJsonData.getString("name");
            }

            // whether blood pressure
            if (isBPDevice(type)) {
                mSystolic = mJsonData.optString("systolic");
                mDiastolic = mJsonData.optString("diastolic");
                mPulse = mJsonData.optString("pulse");
                mBp_Data = mJsonData.optString("bp_datetime");
            }

            // whether blood sugar
            if (isBGDevice(type)) {
                mGlucose_type = mJsonData.optString("glucose_ty");
                mGlucose = mJsonData.optString("glucose");
                mBg_Data = mJsonData.optString("bs_datetime");
            }

            // whether ear thermometer
            if (type.equals("device_type.ear_thermometer")) {
                mTemperature = mJsonData.optString("body_temperature");
                mTemperatureLatestDate = mJsonData.optString("tp_datetime");

            }

            // whether weight_scale
            if (type.equals("device_type.weight_scale")) {
                mWeight = mJsonData.optString("weight");
                mBMI = mJsonData.optString("bmi");
                mWeightLatestDate = mJsonData.optString("wh_datetime");
            }

            if (type.equals("device_type.pvt")) {
                mTakenLatestDate = mJsonData.optString("pvt_datetime");
            }
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }
    }

    /**
     * Case-insensitive; device_type.bgpm matches both this and isBGDevice, so such a reading fills
     * both the pressure and glucose fields.
     */
    boolean isBPDevice(String type) {
        return (type.compareToIgnoreCase("device_type.bpm") == 0 || type.compareToIgnoreCase("device_type.bgpm") == 0);
    }

    boolean isBGDevice(String type) {
        return (type.compareToIgnoreCase("device_type.bgm") == 0 || type.compareToIgnoreCase("device_type.bgpm") == 0);
    }

    public void setmUser(String mUser) {
        this.mUser = mUser;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getmUser() {
        return mUser;
    }

    public String getmName() {
        return mName;
    }

    public String getmSystolic() {
        return mSystolic;
    }

    public String getmDiastolic() {
        return mDiastolic;
    }

    public String getmPulse() {
        return mPulse;
    }

    public String getmBp_Data() {
        return mBp_Data;
    }

    public String getmGlucose_type() {
        return mGlucose_type;
    }

    public String getmGlucose() {
        return mGlucose;
    }

    public String getmBg_Data() {
        return mBg_Data;
    }

    public String getmTemperature() {
        return mTemperature;
    }

    public String getmTemperatureLatestDate() {
        return mTemperatureLatestDate;
    }

    public String getmWeight() {
        return mWeight;
    }

    public String getmWeightLatestDate() {
        return mWeightLatestDate;
    }

    public String getmBMI() {
        return mBMI;
    }

    public String getmTakenLatestDate() {
        return mTakenLatestDate;
    }
}
