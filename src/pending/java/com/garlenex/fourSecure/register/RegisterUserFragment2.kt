package com.garlenex.fourSecure.register

import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.models.RegisterUser

/**
 * Registration screen. Holds the view and state fields used by the registration pages,
 * along with the factory that creates the fragment.
 */
class RegisterUserFragment2 : CommandFragment() {

    /**
     * Like the other lateinit views, reading this before it is assigned throws instead of
     * returning null.
     */
    lateinit var mPageOneBlock: View
    lateinit var mPageTwoBlock: View
    private lateinit var mPageThreeBlock: View
    private lateinit var mWrongEmailTextView: TextView
    private lateinit var mWrongPasswordTextView: TextView
    private lateinit var mWrongConfirmPWTextView: TextView
    private lateinit var mWrongMobileTextView: TextView
    private lateinit var mWrongPanelNameTextView: TextView
    private lateinit var mWrongMacTextView: TextView
    lateinit var mWrongUserIDTextView: TextView
    lateinit var mUsernameEditText: EditText
    lateinit var mPasswordEditText: EditText
    lateinit var mConfirmPasswordEditText: EditText
    lateinit var mEmailEditText: EditText
    private lateinit var mConfirmEmailEditText: EditText
    lateinit var mFirstNameEditText: EditText
    lateinit var mLastNameEditText: EditText
    private lateinit var mCountryCodeEditTextBlock: View
    lateinit var mCountryCodeEditText: EditText
    lateinit var mMobilePhoneEditText: EditText
    lateinit var mLandlineEditText: EditText
    private lateinit var mPhoneEditText: EditText
    private lateinit var mPhoneNumberEditText: EditText
    lateinit var mDeviceNameEditText: EditText
    private lateinit var mIMEIBlock: View
    private lateinit var mMacBlock: View
    lateinit var mMac1: EditText
    lateinit var mMac2: EditText
    lateinit var mMac3: EditText
    lateinit var mMac4: EditText
    lateinit var mMac5: EditText
    lateinit var mMac6: EditText
    private lateinit var mIMEIEditText: EditText
    private lateinit var mNextButton: Button
    private lateinit var mSubmitButton: Button
    private lateinit var mCountryCodeSpinnerPrompt: TextView
    private lateinit var mCountryCodeSpinner: Spinner
    private lateinit var mPanelStreetAddressSecondEditText: EditText
    private lateinit var mPanelCityEditText: EditText
    private lateinit var mPanelZipCodeEditText: EditText
    private lateinit var mPanelStreetAddressEditText: EditText
    private lateinit var mPanelStateSpinner: Spinner
    private lateinit var mToS: TextView
    private lateinit var mPrivacyLink: TextView
    private lateinit var mLanguageSpinner: Spinner
    private lateinit var mTimeZoneSpinner: Spinner
    private lateinit var mAgreesTerms: CheckBox

    private lateinit var mStepdot1: ImageView
    private lateinit var mStepdot2: ImageView
    lateinit var mStepdot3: ImageView
    private lateinit var  mStepdot4: ImageView

    lateinit var mStateEditText: EditText
    lateinit var mZIPcodeEditText: EditText
    lateinit var mStreetAddressEditText: EditText

    private lateinit var mAllowNotice: CheckBox

    private lateinit var mMacIMEISelectorBlock: View
    private lateinit var mMacIMEISelector: Spinner
    private lateinit var mMacTitle: TextView

    private lateinit var mMenuItemCancelButton: MenuItem

    /**
     * Starts false, so nothing reads as confirmed until it is explicitly set.
     */
    private var mIsIDnotExist = false
    /**
     * Starts at TAG_PAGEONE; the page tags run 1 to 3 and are meant to be compared with this
     * value.
     */
    var mPagePosition = 1
    private val TAG_PAGEONE = 1
    val TAG_PAGETWO = 2
    private val TAG_PAGETHREE = 3
    private val TAG = RegisterUserFragment2::class.java.simpleName

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var mRegisterUser: RegisterUser

    // SELECT_MAC or SELECT_IMEI
    private var mMacSelectType = 0


    /**
     * init menu
     */
    override fun onInitMenu() {

        // hide the cancel button
        if (mMenuItemCancelButton != null) mMenuItemCancelButton!!.isVisible = false
    }

    /**
     * init control items
     */
    override fun onInitControlItems() {
    }

    companion object {
        /**
         * SELECT_MAC equals the default of mMacSelectType, so MAC is the selection until it is
         * changed.
         */
        const val SELECT_MAC = 0
        const val SELECT_IMEI = 1
        const val MAC_SIZE = 2

        /**
         * Three colon-separated octets that already end in a colon, so text appended to it must
         * begin directly with the next octet.
         */
        private const val CLIMAX_MAC_PREFIX = "00:1d:94:"

        /**
         * Takes no arguments and returns a new instance each time, with every field at its
         * default.
         */
        fun newInstance(): RegisterUserFragment2 {
            return RegisterUserFragment2()
        }
    }


    /**
     * Empty until a country code is chosen, so callers must handle the empty case.
     */
    private var mCountryCode = ""


}
