/*
 * Saves and reads login, fingerprint, panel and app settings in Android SharedPreferences. Most
 * values go to the file named by GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID; the reporting type and
 * emergency phone go to a separate file. Many put/get pairs pick their key from
 * GlobalInfo.sLoginIdentity at call time, so installer and user values sit side by side, and a
 * getter finds what a setter wrote only while the identity is the same. Every access opens its
 * file through the private getSharedPreferences. Writes go through apply, except
 * removeStartupIndex, which uses commit.
 */
package com.garlenex.fourSecure.helpers

import android.content.Context
import android.content.SharedPreferences
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.drawerMenu.reporting.ReportingType
import com.garlenex.fourSecure.helpers.Constants
import java.lang.ref.WeakReference

/**
 * Holds no cached preferences objects: each call opens its file again by name, so any instance
 * built on any Context sees the same stored values.
 */
class SharedPreferencesHelper(private val context: Context) {

    /**
     * File name for the reporting and emergency entries, kept apart from the GCM-named file that
     * the other methods use.
     */
    private val SHARED_PREFERENCES = "brpdsharedpreferences"
    private var mode: Int = 0 //MODE_PRIVATE
    /**
     * Key under which putReportingType saves the enum constant name.
     */
    private val REPORTING = "reporting"
    /**
     * Key for the emergency phone string in the reporting file.
     */
    private val EMERGENCY = "emergency"

    // Login identity: installer or user; any other identity is not supported here.

    fun putLoginType(loginType: Int) =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).edit()
            .putInt(
                when (GlobalInfo.sLoginIdentity) {
                    Constants.LOGIN_IDENTITY_INSTALLER -> Constants.getSharedPreKeyInstallerLoginType()
                    Constants.LOGIN_IDENTITY_USER -> Constants.getSharedPreKeyUserLoginType()
                    else -> TODO("Not implement: putLoginType()")
                }, loginType
            ).apply()

    /**
     * Returns defValue when nothing was saved under the current identity's key. A value saved
     * while the identity was installer is not seen after a switch to user.
     */
    fun getLoginType(defValue: Int): Int =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
            .getInt(
                when (GlobalInfo.sLoginIdentity) {
                    Constants.LOGIN_IDENTITY_INSTALLER -> Constants.getSharedPreKeyInstallerLoginType()
                    Constants.LOGIN_IDENTITY_USER -> Constants.getSharedPreKeyUserLoginType()
                    else -> TODO("Not implement: putLoginType()")
                }, defValue
            )

    /**
     * Stores the bound account per identity. An installer binding and a user binding can both
     * exist at once.
     */
    fun putFingerprintBindingUser(fingerprintBindingUser: String) =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).edit()
            .putString(
                when (GlobalInfo.sLoginIdentity) {
                    Constants.LOGIN_IDENTITY_INSTALLER -> Constants.Secure.getSharedPreKeyFingerprintBindingInstallerID()
                    Constants.LOGIN_IDENTITY_USER -> Constants.Secure.getSharedPreKeyFingerprintBindingUserID()
                    else -> TODO("Not implement: putFingerprintBindingUser()")
                }, fingerprintBindingUser
            ).apply()

    /**
     * Reads the same identity-specific key that putFingerprintBindingUser writes. When the key is
     * absent, the non-null defValue comes back.
     */
    fun getFingerprintBindingUser(defValue: String): String =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
            .getString(
                when (GlobalInfo.sLoginIdentity) {
                    Constants.LOGIN_IDENTITY_INSTALLER -> Constants.Secure.getSharedPreKeyFingerprintBindingInstallerID()
                    Constants.LOGIN_IDENTITY_USER -> Constants.Secure.getSharedPreKeyFingerprintBindingUserID()
                    else -> TODO("Not implement: getFingerprintBindingUser()")
                }, defValue
            )!!

    /**
     * The key is the userID with the MAC key suffix appended, so each user id keeps its own panel
     * MAC whatever the login identity. For example, user "42" and user "43" get two separate
     * entries.
     */
    fun putPanelMacByUserID(userID: String, panelMac: String) =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).edit()
            .putString(userID + Constants.Secure.getSharePreKeyMacID(), panelMac).apply()

    /**
     * Needs the same userID string that was passed to putPanelMacByUserID. Otherwise the
     * concatenated key differs and defValue is returned.
     */
    fun getPanelMacByUserID(userID: String, defValue: String): String =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
            .getString(userID + Constants.Secure.getSharePreKeyMacID(), defValue)!!

    /**
     * Keeps the last name entered for each identity, so switching between installer and user login
     * shows that identity's own last name.
     */
    fun putLastLoginUserName(lastUserName: String) =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).edit()
            .putString(
                when (GlobalInfo.sLoginIdentity) {
                    Constants.LOGIN_IDENTITY_INSTALLER -> Constants.Secure.getSharedPrefKeyLastInstallerLoginUserName()
                    Constants.LOGIN_IDENTITY_USER -> Constants.Secure.getSharedPrefKeyLastLoginUserName()
                    else -> TODO("Not implement: putLastLoginUserName()")
                }, lastUserName
            ).apply()

    fun getLastLoginUserName(defValue: String): String =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
            .getString(
                when (GlobalInfo.sLoginIdentity) {
                    Constants.LOGIN_IDENTITY_INSTALLER -> Constants.Secure.getSharedPrefKeyLastInstallerLoginUserName()
                    Constants.LOGIN_IDENTITY_USER -> Constants.Secure.getSharedPrefKeyLastLoginUserName()
                    else -> TODO("Not implement: getLastLoginUserName()")
                }, defValue
            )!!

    /**
     * Stores the biometric login flag under an identity-specific key.
     */
    fun putIsBioLoginActived(isActived: Boolean) =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).edit()
            .putBoolean(
                when (GlobalInfo.sLoginIdentity) {
                    Constants.LOGIN_IDENTITY_INSTALLER -> Constants.getShareIsInstallerBioLoginActived()
                    Constants.LOGIN_IDENTITY_USER -> Constants.getShareIsBioLoginActived()
                    else -> TODO("Not implement: putIsBioLoginActived()")
                }, isActived
            ).apply()

    fun getIsBioLoginActived(defValue: Boolean): Boolean =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
            .getBoolean(
                when (GlobalInfo.sLoginIdentity) {
                    Constants.LOGIN_IDENTITY_INSTALLER -> Constants.getShareIsInstallerBioLoginActived()
                    Constants.LOGIN_IDENTITY_USER -> Constants.getShareIsBioLoginActived()
                    else -> TODO("Not implement: putIsBioLoginActived()")
                }, defValue
            )

    /**
     * Saves the remember checkbox state separately for installer and user.
     */
    fun putIsUserRemembered(isRemembered: Boolean) =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).edit()
            .putBoolean(
                when (GlobalInfo.sLoginIdentity) {
                    Constants.LOGIN_IDENTITY_INSTALLER -> Constants.getSharedPrefKeyRememberInstallerCheckboxState()
                    Constants.LOGIN_IDENTITY_USER -> Constants.getSharedPrefKeyRememberUserCheckboxState()
                    else -> TODO("Not implement: putIsUserRemembered()")
                }, isRemembered
            ).apply()

    fun getIsUserRemembered(defValue: Boolean): Boolean =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
            .getBoolean(
                when (GlobalInfo.sLoginIdentity) {
                    Constants.LOGIN_IDENTITY_INSTALLER -> Constants.getSharedPrefKeyRememberInstallerCheckboxState()
                    Constants.LOGIN_IDENTITY_USER -> Constants.getSharedPrefKeyRememberUserCheckboxState()
                    else -> TODO("Not implement: getIsUserRemembered()")
                }, defValue
            )

    /**
     * The key does not depend on sLoginIdentity, so installer and user logins share this single
     * entry. A put under one identity replaces the value saved under the other.
     */
    fun putPassword(password: String) =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).edit()
            .putString(Constants.Secure.getSharedPrefKeyPassword(), password).apply()

    fun getPassword(defValue: String): String =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
            .getString(Constants.Secure.getSharedPrefKeyPassword(), defValue)!!

    /**
     * Whatever structure the caller has is saved as one string per identity; encoding and decoding
     * stay with the caller.
     */
    fun putCredentialMap(credentialMap: String) =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).edit()
            .putString(
                when (GlobalInfo.sLoginIdentity) {
                    Constants.LOGIN_IDENTITY_INSTALLER -> Constants.getSharedPrefKeyInstallerName()
                    Constants.LOGIN_IDENTITY_USER -> Constants.getSharedPrefKeyUserName()
                    else -> TODO("Not implement: putCredentialMap()")
                }, credentialMap
            ).apply()

    /**
     * Returns the string exactly as putCredentialMap saved it for the current identity, or
     * defValue.
     */
    fun getCredentialMap(defValue: String): String =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
            .getString(
                when (GlobalInfo.sLoginIdentity) {
                    Constants.LOGIN_IDENTITY_INSTALLER -> Constants.getSharedPrefKeyInstallerName()
                    Constants.LOGIN_IDENTITY_USER -> Constants.getSharedPrefKeyUserName()
                    else -> TODO("Not implement: getCredentialMap()")
                }, defValue
            )!!

    /**
     * Saves the id string per identity under the Secure keys.
     */
    fun putUserIDMap(userIDMap: String) =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).edit()
            .putString(
                when (GlobalInfo.sLoginIdentity) {
                    Constants.LOGIN_IDENTITY_INSTALLER -> Constants.Secure.getSharedPrefKeyInstallerUserID()
                    Constants.LOGIN_IDENTITY_USER -> Constants.Secure.getSharedPrefKeyUserID()
                    else -> TODO("Not implement: putUserIDMap()")
                }, userIDMap
            ).apply()

    fun getUserIDMap(defValue: String): String =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
            .getString(
                when (GlobalInfo.sLoginIdentity) {
                    Constants.LOGIN_IDENTITY_INSTALLER -> Constants.Secure.getSharedPrefKeyInstallerUserID()
                    Constants.LOGIN_IDENTITY_USER -> Constants.Secure.getSharedPrefKeyUserID()
                    else -> TODO("Not implement: getUserIDMap()")
                }, defValue
            )!!

    /**
     * Saves the fingerprint login info string per identity, separately from the bound account
     * stored by putFingerprintBindingUser.
     */
    fun putFingerprintMap(fingerprintMap: String) =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).edit()
            .putString(
                when (GlobalInfo.sLoginIdentity) {
                    Constants.LOGIN_IDENTITY_INSTALLER -> Constants.Secure.getSharePreKeyFingerprintBindingInstallerLoginInfo()
                    Constants.LOGIN_IDENTITY_USER -> Constants.Secure.getSharePreKeyFingerprintBindingUserLoginInfo()
                    else -> TODO("Not implement: putFingerprintMap()")
                }, fingerprintMap
            ).apply()

    fun getFingerprintMap(defValue: String): String =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).getString(
            when (GlobalInfo.sLoginIdentity) {
                Constants.LOGIN_IDENTITY_INSTALLER -> Constants.Secure.getSharePreKeyFingerprintBindingInstallerLoginInfo()
                Constants.LOGIN_IDENTITY_USER -> Constants.Secure.getSharePreKeyFingerprintBindingUserLoginInfo()
                else -> TODO("Not implement: getFingerprintMap()")
            }, defValue
        )!!

    /**
     * The key joins the startup page key, GlobalInfo.sUserID and GlobalInfo.sMacID with
     * underscores. With sUserID "7" and sMacID "AB" it ends in "_7_AB", so each user and panel
     * pair keeps its own index. Both globals must be set before the call.
     */
    fun putStartupIndex(index: Int) =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).edit()
            .putInt(Constants.getSharedPrefKeyStartupPage() + "_" + GlobalInfo.sUserID + "_" + GlobalInfo.sMacID, index)
            .apply()

    /**
     * Builds the same key from the current globals. After sUserID or sMacID changes, this reads a
     * different entry, which returns defValue if it was never written.
     */
    fun getStartupIndex(defValue: Int): Int =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).getInt(
            Constants.getSharedPrefKeyStartupPage() + "_" + GlobalInfo.sUserID + "_" + GlobalInfo.sMacID,
            defValue
        )

    /**
     * Takes the MAC as an argument instead of using GlobalInfo.sMacID, so an entry for a panel
     * other than the current one can be cleared. The user part still comes from
     * GlobalInfo.sUserID.
     */
    fun removeStartupIndex(mac: String) {
        // commit writes synchronously, unlike the apply used elsewhere, and its Boolean result is
        // dropped.
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).edit()
            .remove(Constants.getSharedPrefKeyStartupPage() + "_" + GlobalInfo.sUserID + "_" + mac).commit()
    }

    /**
     * Saves the enum constant's name, so renaming a ReportingType constant leaves older saved
     * values unreadable by getReportingType.
     */
    fun putReportingType(reportingType: ReportingType) =
        getSharedPreferences(SHARED_PREFERENCES).edit()
            .putString(REPORTING, reportingType.name).apply()

    /**
     * valueOf throws IllegalArgumentException if the saved string, or defValue when nothing is
     * saved, is not exactly a ReportingType constant name. defValue must therefore be such a name,
     * not free text.
     */
    fun getReportingType(defValue: String): ReportingType =
        ReportingType.valueOf(
            getSharedPreferences(SHARED_PREFERENCES)
                .getString(REPORTING, defValue)!!
        )

    /**
     * Saved in the reporting file, so it does not depend on login identity or user id.
     */
    fun putEmergencyPhone(phone: String) =
        getSharedPreferences(SHARED_PREFERENCES).edit()
            .putString(EMERGENCY, phone).apply()

    fun getEmergencyPhone(defValue: String): String =
        getSharedPreferences(SHARED_PREFERENCES)
            .getString(EMERGENCY, defValue)!!

    /**
     * The WeakReference is made and read at once while the context field still holds the Context
     * strongly, so get() returns it. mode is passed as the file access mode.
     */
    private fun getSharedPreferences(prefKey: String): SharedPreferences =
        WeakReference(context).get()!!.getSharedPreferences(prefKey, mode)

    /**
     * A single key with no identity or user part, so there is one toggle state for the whole app.
     */
    fun putInstallerToggleState(isChecked: Boolean) =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).edit()
            .putBoolean(Constants.getSharedPrefKeyInstallerToggleState(), isChecked).apply()

    fun getInstallerToggleState(defValue: Boolean): Boolean =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
            .getBoolean(Constants.getSharedPrefKeyInstallerToggleState(), defValue)

    /**
     * Stores the version number under one global key.
     */
    fun putTranslVer(version: Int) =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID).edit()
            .putInt(Constants.getSharedPrefKeyTranslVer(), version).apply()

    /**
     * With no argument, this returns 0 until putTranslVer has been called.
     */
    fun getTranslVer(defValue: Int = 0): Int =
        getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
            .getInt(Constants.getSharedPrefKeyTranslVer(), defValue)
}
