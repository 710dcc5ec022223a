/*
 * Holds one medical user's profile (name, MAC, sex, age, height, user ID and extension), read as
 * strings from a JSON object. Setters replace single fields. Each getter turns a null field into
 * an empty string, stores it, and appends a note to mDebugString the first time.
 */
package com.garlenex.fourSecure.models;

import com.garlenex.fourSecure.helpers.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicalUser {
    private JSONObject mJsonData;
    private String mName;
    private String mMac;
    private String mSex;
    private String mAge;
    private String mHeight;
    private String mUserID;
    private String mExtension;
    /**
     * Gains one line for each null field that a getter replaces; nothing in this class clears it.
     */
    public String mDebugString = "";

    /**
     * Keys are read in order and all are required. At the first missing key the exception is
     * logged, and that field and every later one stay null until the getters replace them with
     * empty strings. For example, without height, mHeight, mUserID and mExtension all stay null
     * while the earlier fields are set.
     */
    public MedicalUser(JSONObject json) {
        mJsonData = json;
        try {
            mName = mJsonData.getString("name");
            mMac = mJsonData.getString("mac");
            mSex = mJsonData.getString("sex");
            mAge = mJsonData.getString("age");
            mHeight = mJsonData.getString("height");
            mUserID = mJsonData.getString("user");
            mExtension = mJsonData.getString("extension");
        } catch (JSONException e) {
            LogUtils.INSTANCE.d("climax.4secure", e.getMessage());
        }
    }

    public void setmName(String name){
        this.mName = name;
    }

    public void setmMac(String mac){
        this.mMac = mac;
    }

    public void setmSex(String sex){
        this.mSex = sex;
    }

    public void setmAge(String age){
        this.mAge = age;
    }

    public void setmHeight(String height){
        this.mHeight = height;
    }

    public void setUserID(String userID){
        this.mUserID = userID;
    }

    public void setmExtension(String extension){
        this.mExtension = extension;
    }

    public String getmName() {
        if (mName == null) {
            mName = "";
            mDebugString += "mName == null\n";
        }
        return mName;
    }

    public String getmMac() {
        if (mMac == null) {
            mMac = "";
            mDebugString += "mMac == null\n";
        }
        return mMac;
    }

    public String getmSex() {
        if (mSex == null) {
            mSex = "";
            mDebugString += "mSex == null\n";
        }
        return mSex;
    }

    public String getmAge() {
        if (mAge == null) {
            mAge = "";
            mDebugString += "mAge == null\n";
        }
        return mAge;
    }

    public String getmHeight() {
        if (mHeight == null) {
            mHeight = "";
            mDebugString += "mHeight == null\n";
        }
        return mHeight;
    }

    public String getmUserID() {
        if (mUserID == null) {
            mUserID = "";
            mDebugString += "mUserID == null\n";
        }
        return mUserID;
    }

    public String getmExtension() {
        if (mExtension == null) {
            mExtension = "";
            mDebugString += "mExtension == null\n";
        }
        return mExtension;
    }
}
