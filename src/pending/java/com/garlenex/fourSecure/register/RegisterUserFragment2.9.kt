package com.garlenex.fourSecure.register

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.EditText
import android.widget.Spinner
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorNTactFlavor
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LoginEntry
import com.garlenex.fourSecure.helpers.StateHelper
import com.garlenex.fourSecure.helpers.TimeZoneHelper
import com.garlenex.fourSecure.helpers.base64Encoded
import com.garlenex.fourSecure.helpers.md5Hashed
import com.garlenex.fourSecure.models.EncodeType
import com.garlenex.fourSecure.models.RegisterUser
import org.json.JSONException
import org.json.JSONObject

class RegisterUserFragment2: CommandFragment() {
    private lateinit var mTimeZoneSpinner: Spinner

    lateinit var mUsernameEditText: EditText
    lateinit var mPasswordEditText: EditText
    lateinit var mConfirmPasswordEditText: EditText
    // MAC address
    lateinit var mMac1: EditText
    lateinit var mMac2: EditText
    lateinit var mMac3: EditText
    lateinit var mMac4: EditText
    lateinit var mMac5: EditText
    lateinit var mMac6: EditText
    lateinit var mEmailEditText: EditText
    private lateinit var mPhoneNumberEditText: EditText
    private lateinit var mPhoneEditText: EditText
    lateinit var mDeviceNameEditText: EditText
    lateinit var mFirstNameEditText: EditText
    lateinit var mLastNameEditText: EditText

    private lateinit var mPanelStreetAddressEditText: EditText
    private lateinit var mPanelStreetAddressSecondEditText: EditText
    private lateinit var mPanelCityEditText: EditText
    private lateinit var mPanelStateSpinner: Spinner
    private lateinit var mPanelZipCodeEditText: EditText

    var mRegisterUser: RegisterUser? = null
    private var mCountryCode: String? = null
    private var mMenuItemCancelButton: MenuItem? = null

    private fun doRegisterPanel() {
        val user = JSONObject()
        var password: String
        var reTypePassword: String

        val flavor = FlavorFactory.getFlavorInstance()
        // first-time registration flow, the data comes from mRegisterUser
        if (flavor.isShowBlaupunktFirstTimeRegistration) {
            password = mRegisterUser!!.mUserPW
            reTypePassword = mRegisterUser!!.mUserConfirmPW

            val encodeType = FlavorFactory.getFlavorInstance().encodeType
            try {
                user.put("id", mRegisterUser!!.mUserID)
                when (encodeType) {
                    EncodeType.MD5 -> {
                        user.put("pw_encrypted", "hashed")
                        password = password.md5Hashed().orEmpty()
                        reTypePassword = reTypePassword.md5Hashed().orEmpty()
                    }
                    EncodeType.Base64 -> {
                        user.put("pw_encrypted", encodeType.type)
                        password = password.base64Encoded().orEmpty()
                        reTypePassword = reTypePassword.base64Encoded().orEmpty()
                    }
                    else -> { }
                }
                user.put("passwd", password)
                user.put("passwd_confirm", reTypePassword)

                user.put("mail", mRegisterUser!!.mEmail)
                user.put("country_code", mRegisterUser!!.mCountryCode)
                user.put("phone", mRegisterUser!!.mMobile)
                user.put("landline", mRegisterUser!!.mLandline)
                user.put("first_name", mRegisterUser!!.mFirstName)
                user.put("last_name", mRegisterUser!!.mLastName)
                user.put("address", mRegisterUser!!.mStreetAddress)
                user.put("state", mRegisterUser!!.mState)
                user.put("zipcode", mRegisterUser!!.mZipCode)
                val mac4 = mRegisterUser!!.mMac4
                val mac5 = mRegisterUser!!.mMac5
                val mac = "00:1d:94:$mac4:$mac5:${mRegisterUser!!.mMac6}"
                user.put("mac", mac)
                user.put("panel_name", mRegisterUser!!.mPanelName)
                user.put("language", mRegisterUser!!.mLanguage.value)
                user.put("allow_receive_message", mRegisterUser!!.mNotice)

                user.put("panel_type", "security")
                user.put("language", Helper.getDefaultLanguage())
                user.put("ui_language", Helper.getDefaultLanguage())
            }

            catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
        }
        // normal flow, send panel info to API
        else {
            password = mPasswordEditText.text.toString()
            reTypePassword = mConfirmPasswordEditText.text.toString()

            val encodeType = FlavorFactory.getFlavorInstance().encodeType

            try {
                user.put("id", mUsernameEditText.text.toString())
                user.put("mail", mEmailEditText.text.toString())
                when (encodeType) {
                    EncodeType.MD5 -> {
                        user.put("pw_encrypted", "hashed")
                        password = password.md5Hashed().orEmpty()
                        reTypePassword = reTypePassword.md5Hashed().orEmpty()
                    }
                    EncodeType.Base64 -> {
                        user.put("pw_encrypted", encodeType.type)
                        password = password.base64Encoded().orEmpty()
                        reTypePassword = reTypePassword.base64Encoded().orEmpty()
                    }
                    else -> { }
                }
                user.put("passwd", password)
                user.put("passwd_confirm", reTypePassword)
                user.put("login_entry", LoginEntry.getLoginEntryByAppType)

                if (FlavorFactory.getFlavorInstance().isUsingAlarmNotifySound) {
                    val mac = "00:1d:94:${mMac4.text}:${mMac5.text}:${mMac6.text}"
                    user.put("mac", mac)
                } else {
                    val mac = "${mMac1.text}:${mMac2.text}:${mMac3.text}:${mMac4.text}:${mMac5.text}:${mMac6.text}"
                    user.put("mac", mac)
                }

                user.put("panel_name", mDeviceNameEditText.text.toString())

                user.put("panel_type", "security")
                if (FlavorFactory.getFlavorInstance().isShowPhoneNumber_ntact) {
                    val countryCode = FlavorFactory.getFlavorInstance().getLockCountryCode()?.code ?: ""
                    user.put("country_code", countryCode)
                    user.put("phone", mPhoneNumberEditText.text.toString())
                } else {
                    user.put("country_code", mCountryCode)
                    if (!FlavorFactory.getFlavorInstance().isHideRegisterPhone) {
                        user.put("phone", mPhoneEditText.text.toString())
                    }
                }

                if (FlavorFactory.getFlavorInstance().isShowTimeZone) {
                    val timeZone = mTimeZoneSpinner.selectedItem
                    user.put("timezone", TimeZoneHelper.mapTimeZoneToRawValue(timeZone.toString()))
                }

                if (FlavorFactory.getFlavorInstance().isShowFullName) {
                    user.put("first_name", mFirstNameEditText.text.toString())
                    user.put("last_name", mLastNameEditText.text.toString())
                }

                if (FlavorFactory.getFlavorInstance().isShowPanelLocation) {
                    user.put("address", mPanelStreetAddressEditText.text.toString())
                    user.put("address2", mPanelStreetAddressSecondEditText.text.toString())
                    user.put("city", mPanelCityEditText.text.toString())

                    val usStateName = mPanelStateSpinner.selectedItem
                    user.put("state", StateHelper.mapStateToShortForm(usStateName.toString()))
                    user.put("zipcode", mPanelZipCodeEditText.text.toString())
                }

                // ntact only: ask the server to sync the panel address and time zone.
                if (FlavorFactory.getFlavorInstance() is FlavorNTactFlavor) {
                    user.put("syncPanelAddrTZ ", "1")
                }

                user.put("language", Helper.getDefaultLanguage())
                user.put("ui_language", Helper.getDefaultLanguage())
            }
            catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
        }

        sendRESTCommand(HomePortalCommands.REGISTER_PANEL, null, user, RegisterPanelResponseListener(this, true), RegisterErrorListener(this), true, null)
    }

    private fun doCheckUserID() {
        val user = JSONObject()

        try {
            user.put("id", mUsernameEditText.text.toString())
        }
        catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        sendRESTCommand(HomePortalCommands.REGISTER_CHECK_USER_ID, null, user, CheckUserIdResponseListener(this, false),CheckUserIdErrorListener(this, false, HomePortalCommands.REGISTER_CHECK_USER_ID), false, null)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_cancel_button, menu)
        mMenuItemCancelButton = menu.findItem(R.id.cancel_button)
        mMenuItemCancelButton?.isVisible = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.cancel_button -> {
                showExitWizardDialog()
                return true
            }
            else -> { }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showExitWizardDialog() {
        DialogUtils.showCommonDialog( this.context, null, getString(R.string.v2_yes),  getString(R.string.v2_cancel), getString(R.string.v2_wifi_wizard_exit_alert), { requireActivity().finish() }, null)
    }

}
