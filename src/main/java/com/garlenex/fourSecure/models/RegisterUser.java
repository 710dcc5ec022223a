/*
 * Holds the registration form's values as plain public fields that the wizard pages write
 * directly.
 */
package com.garlenex.fourSecure.models;

import com.garlenex.fourSecure.register.Language;

/**
 * What the registration wizard collects, page by page, before it is sent to the server.
 */
public class RegisterUser {
    /**
     * Every string starts empty rather than null, so a page that was skipped still yields "" for
     * its field.
     */
    public String mUserID = "";
    public String mUserPW = "";
    public String mUserConfirmPW = "";
    public String mEmail = "";
    public String mCountryCode = "";
    public String mMobile = "";
    public String mLandline = "";
    public String mFirstName = "";
    public String mLastName = "";
    public String mStreetAddress = "";
    public String mState = "";
    public String mZipCode = "";
    public String mPanelName = "";
    public String mMac4 = "";
    public String mMac5 = "";
    public String mMac6 = "";
    public String mNotice = "";
    /**
     * English until the user picks a language.
     */
    public Language mLanguage = Language.English;

    public void setMCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }
}
