/*
 * Drives the second step of account registration, in one of two layouts chosen from the flavor
 * returned by FlavorFactory. One layout is a single form, checked as a whole by the submit
 * button's listener. The other is a three-page wizard moved by mNextButton, registerKeyDown and
 * mPagePosition, and it collects its values into mRegisterUser. Both paths end in a doRegister
 * method, which builds a JSONObject (password encoded per the flavor's EncodeType, MAC joined from
 * the six MAC fields) and sends it through sendRESTCommand from CommandFragment. Registration
 * errors come back through RegisterErrorListener, which maps HTTP status plus server code pairs to
 * dialog messages.
 */
package com.garlenex.fourSecure.register

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.flavor.FlavorBase
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorNTactFlavor
import com.garlenex.fourSecure.flavor.FlavorOFFlavor
import com.garlenex.fourSecure.flavor.FlavorSSAMFlavor
import com.garlenex.fourSecure.flavor.FlavorSecomMergeFlavor
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.LoginEntry
import com.garlenex.fourSecure.helpers.StateHelper
import com.garlenex.fourSecure.helpers.TimeZoneHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.base64Encoded
import com.garlenex.fourSecure.helpers.md5Hashed
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import com.garlenex.fourSecure.models.EncodeType
import com.garlenex.fourSecure.models.HintBaseAdapter
import com.garlenex.fourSecure.models.RegisterUser
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.UnsupportedEncodingException
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

/**
 * Registration screen. Holds the view and state fields used by the registration pages,
 * along with the factory that creates the fragment.
 */
class RegisterUserFragment2 : CommandFragment() {

    /**
     * The three page blocks are bound only in the wizard layout, by initBPRegister; reading them
     * after the single-form layout was inflated throws Kotlin's
     * UninitializedPropertyAccessException.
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
    /**
     * Fields used by both layouts are bound to different view ids in each: for example
     * mUsernameEditText comes from username_text_field in initEditTextFields but from
     * userid_editText in initPageOne.
     */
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
    /**
     * mMac1..mMac3 are bound only by initEditTextFields when the flavor uses a custom MAC prefix;
     * with the default prefix and in the wizard layout they stay unbound, so code paths that read
     * them first check isUsingDefaultMacPrefix.
     */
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
    /**
     * Bound in both layouts; in each, its checked-change listener calls
     * checkInfoForEnablingSubmitButton, which ties the submit or next button's enabled state to
     * this box.
     */
    private lateinit var mAgreesTerms: CheckBox

    /**
     * Step indicator dots for the wizard; page changes swap dot 3 and dot 4 between icon_step_1
     * and icon_step_2.
     */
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

    /**
     * Set in onCreateOptionsMenu; stays null until the menu is inflated, which is why onInitMenu
     * checks for null first.
     */
    private var mMenuItemCancelButton: MenuItem? = null

    private var mIsIDnotExist = false
    /**
     * Current wizard page, one of TAG_PAGEONE..TAG_PAGETHREE (1 to 3); mNextButton's listener
     * moves it forward and registerKeyDown moves it back.
     */
    var mPagePosition = 1
    private val TAG_PAGEONE = 1
    val TAG_PAGETWO = 2
    private val TAG_PAGETHREE = 3
    private val TAG = RegisterUserFragment2::class.java.simpleName

    /**
     * Assigned a fresh RegisterUser in initBPRegister before any page is set up, so the listeners
     * that dereference it with !! in the wizard pages find it set; it stays null in the
     * single-form layout.
     */
    var mRegisterUser: RegisterUser? = null

    // SELECT_MAC or SELECT_IMEI
    private var mMacSelectType = 0

    // panel names are limited to 30 characters, as elsewhere in the app
    private val mDeviceNameLengthLimit = 30


    /**
     * init menu
     */
    fun onInitMenu() {

        // hide the cancel button
        if (mMenuItemCancelButton != null) mMenuItemCancelButton!!.isVisible = false
    }

    /**
     * init control items
     */
    fun onInitControlItems() {
    }

    /**
     * Holds the MAC/IMEI selector values, the two-character size of one MAC part and the factory.
     */
    companion object {
        /**
         * SELECT_MAC and SELECT_IMEI match the 0 and 1 that initMacImeiSelector writes into
         * mMacSelectType and that the submit listener and doRegisterGX compare against.
         */
        const val SELECT_MAC = 0
        const val SELECT_IMEI = 1
        /**
         * Length of one MAC part in hex digits; initPageThree moves focus to the next MAC field
         * when a part reaches exactly this length.
         */
        const val MAC_SIZE = 2

        private const val CLIMAX_MAC_PREFIX = "00:1d:94:"

        /**
         * Creates the fragment with no arguments; all of its state comes from the layout and the
         * flavor at onCreateView time.
         */
        fun newInstance(): RegisterUserFragment2 {
            return RegisterUserFragment2()
        }
    }


    /**
     * Country code chosen in the single-form country spinner, sent as country_code by doRegisterGX
     * and by doRegisterPanel's non-wizard branch; it stays empty when initCountryCodeSpinner is
     * not run for that layout.
     */
    private var mCountryCode = ""

    /**
     * Enables the options menu, inflates one of two layouts based on the flavor, then binds and
     * configures the views of that layout only.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        val flavor = FlavorFactory.getFlavorInstance()
        // The wizard layout is fragment_new_user_step2_bp and the single form is
        // fragment_new_user_setup2; the same flag decides which init path runs below, so the two
        // choices must stay in step.
        val rootView = inflater.inflate(
                if (flavor.isShowBlaupunktFirstTimeRegistration()) R.layout.fragment_new_user_step2_bp else R.layout.fragment_new_user_setup2,
                container, false)

        val flavorInstance = FlavorFactory.getFlavorInstance()

        // The order below matters where one init reads another's fields: the submit listener set
        // in initButtons reads the text fields only at click time, so it can be installed before
        // initEditTextFields binds them.
        if (!flavorInstance.isShowBlaupunktFirstTimeRegistration()) {
            initButtons(rootView)
            initEditTextFields(rootView)
            initOthers(rootView)
            val flavorBase = FlavorFactory.getFlavorInstance()
            // The MAC/IMEI selector is built only when the flavor supports IMEI registration;
            // without it mMacSelectType stays 0 and only MAC input is offered.
            if (flavorBase.isSupportImeiRegistration())
                initMacImeiSelector(rootView)
            initPhoneNumberBlock(rootView)
            initTimeZoneSpinner(rootView)
            initFullNameBlock(rootView)
            initPanelLocationBlock(rootView)
        }
        else {
            // The wizard path sets up mRegisterUser, its three pages and the shared next button;
            // none of the single-form init methods run.
            initBPRegister(rootView)
        }

        return rootView
    }

    /**
     * Wires the back button to return to step one, and the submit button to validate the single
     * form and send the matching registration request.
     */
    private fun initButtons(view: View) {
        val backButton = view.findViewById<Button>(R.id.back_button)
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Replaces this fragment with a new RegisterUserFragment1 using the back
                // animation; the activity is cast to SingleFragmentActivity, so this needs that
                // host.
                UIHelper.replaceFragmentWithAnimationBack((activity as SingleFragmentActivity), RegisterUserFragment1.newInstance())
            }
        })

        val submitButton = view.findViewById<Button>(R.id.submit_button)

        // The layout decides the initial enabled state; a disabled button gets the same dimming
        // filter that checkInfoForEnablingSubmitButton applies when the terms box is cleared.
        if (!submitButton.isEnabled) {
            // dim the background of a disabled button
            submitButton.background.setColorFilter(Color.parseColor("#99ffffff"), PorterDuff.Mode.MULTIPLY)
        }

        mSubmitButton = submitButton
        // Validation runs in a fixed order and stops at the first failure with a toast, so the
        // user sees one message per tap; requests are sent only after every check passes.
        mSubmitButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // with the default MAC prefix only the last three MAC bytes are checked
                if (FlavorFactory.getFlavorInstance().isUsingDefaultMacPrefix() == true) {
                    // Each validated call throws a ValidationException subtype on failure; the
                    // first field that fails decides the message shown, for example an empty
                    // username is reported before a bad password.
                    try {
                        // validate Username
                        mUsernameEditText.getText().toString().validated(ValidatorType.username)

                        // validate Password
                        val password = mPasswordEditText.getText().toString().validated(ValidatorType.password, FlavorFactory.getFlavorInstance().newUserDigits())

                        // validate confirm password
                        mConfirmPasswordEditText.getText().toString().validated(ValidatorType.confirmPassword(password))

                        // validate Email
                        mEmailEditText.getText().toString().validated(ValidatorType.email)

                        // The confirm email is compared against the email as returned by
                        // validated, so the email is validated a second time here before the
                        // comparison.
                        if (FlavorFactory.getFlavorInstance().isShowConfirmEmail() == true) {
                            // validate confirm email
                            mConfirmEmailEditText.getText().toString().validated(ValidatorType.confirmEmail(mEmailEditText.getText().toString().validated(ValidatorType.email)))
                        }

                        // validate MAC address bytes 4 to 6
                        mMac4.getText().toString().validated(ValidatorType.mac, 2, 2)
                        mMac5.getText().toString().validated(ValidatorType.mac, 2, 2)
                        mMac6.getText().toString().validated(ValidatorType.mac, 2, 2)
                    } catch (e: ValidationException.IsEmptyException) {
                        // All six catch blocks do the same thing: log the message, show it as a
                        // toast if present, and abort the click; exception types not listed here
                        // are not caught and leave onClick.
                        LogUtils.d(TAG, e.message ?: "")
                        e.message?.let { UIHelper.showToast(it) }
                        return
                    } catch (e: ValidationException.LengthLimitException) {
                        LogUtils.d(TAG, e.message ?: "")
                        e.message?.let { UIHelper.showToast(it) }
                        return
                    } catch (e: ValidationException.InvalidFormatException) {
                        LogUtils.d(TAG, e.message ?: "")
                        e.message?.let { UIHelper.showToast(it) }
                        return
                    } catch (e: ValidationException.ContainsSpecialCharException) {
                        LogUtils.d(TAG, e.message ?: "")
                        e.message?.let { UIHelper.showToast(it) }
                        return
                    } catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
                        LogUtils.d(TAG, e.message ?: "")
                        e.message?.let { UIHelper.showToast(it) }
                        return
                    } catch (e: ValidationException.ConfirmEmailNotMatchEmailException) {
                        LogUtils.d(TAG, e.message ?: "")
                        e.message?.let { UIHelper.showToast(it) }
                        return
                    }

                    // Position 0 of the time-zone spinner is treated as no choice, so a required
                    // time zone must be any later entry.
                    if (FlavorFactory.getFlavorInstance().isShowTimeZone() == true) {
                        // check Timezone
                        val isTimeZoneRequired = Helper.isRequiredChecking(mTimeZoneSpinner.id)
                        if (isTimeZoneRequired == true) {
                            if (mTimeZoneSpinner.selectedItemPosition == 0) {
                                val requiredTimeZoneText = getString(R.string.v2_mg_timezone_required)
                                UIHelper.showToast(requiredTimeZoneText)
                                return
                            }
                        }
                    }

                    // Only the first street address line is checked here;
                    // Helper.isRequiredChecking decides per view id whether a field is mandatory.
                    if (FlavorFactory.getFlavorInstance().isShowPanelLocation() == true) {
                        // check Panel Location
                        val isPanelLocationRequired = Helper.isRequiredChecking(mPanelStreetAddressEditText.id)
                        if (isPanelLocationRequired == true) {
                            if (mPanelStreetAddressEditText.text.length == 0) {
                                val invalidGeoLocationText = getString(R.string.v2_mg_geo_location_required)
                                UIHelper.showToast(invalidGeoLocationText)
                                return
                            }
                        }
                    }

                    // The city, state and zip checks run whether or not the flavor shows the panel
                    // location block, gated only by isRequiredChecking; all three share one
                    // "location required" message.
                    val isPanelCityRequired = Helper.isRequiredChecking(mPanelCityEditText.id)
                    if (isPanelCityRequired == true) {
                        if (mPanelCityEditText.text.length == 0) {
                            val invalidGeoLocationText = getString(R.string.v2_mg_geo_location_required)
                            UIHelper.showToast(invalidGeoLocationText)
                            return
                        }
                    }

                    val isPanelStateRequired = Helper.isRequiredChecking(mPanelStateSpinner.id)
                    if (isPanelStateRequired == true) {
                        // Position 0 of the state spinner is treated as no state chosen, as with
                        // the time zone above.
                        if (mPanelStateSpinner.selectedItemPosition == 0) {
                            val invalidGeoLocationText = getString(R.string.v2_mg_geo_location_required)
                            UIHelper.showToast(invalidGeoLocationText)
                            return
                        }
                    }

                    val isPanelZipcodeRequired = Helper.isRequiredChecking(mPanelZipCodeEditText.id)
                    if (isPanelZipcodeRequired == true) {
                        if (mPanelZipCodeEditText.text.length == 0) {
                            val invalidGeoLocationText = getString(R.string.v2_mg_geo_location_required)
                            UIHelper.showToast(invalidGeoLocationText)
                            return
                        }
                    }

                    // Hide Keyboard
                    UIHelper.hideSoftKeyboard(requireActivity())

                    // In this branch the GX app type is tested first, so a GX build never reaches
                    // the panel/camera choice below; the other branch tests the dual-app and
                    // device-select case first.
                    if (AppType.current == AppType._GX) {
                        doRegisterGX()
                    } else if (AppType.current == AppType._4Both || FlavorFactory.getFlavorInstance().isShowDeviceSelectedMode() == true) {
                        // register panel at both app
                        if (GlobalInfo.sRegisterNewPanelUser == true) {
                            doRegisterPanel()
                        } else {
                            // register camera
                            doRegisterIPCAM()
                        }
                    } else if ((getActivity() as RegisterUserActivity).mRegisterType == RegisterUserActivity.RegisterType.PANEL) {
                        // register panel
                        doRegisterPanel()
                    } else if ((getActivity() as RegisterUserActivity).mRegisterType == RegisterUserActivity.RegisterType.VDP) {
                        // register camera
                        doRegisterIPCAM()
                    }
                } else {
                    // With a custom MAC prefix all six MAC parts are validated, then the MAC or
                    // IMEI, full name and phone checks follow; the panel location and time-zone
                    // checks of the other branch do not run here.
                    try {
                        // validate Username
                        mUsernameEditText.getText().toString().validated(ValidatorType.username)

                        // validate Password
                        val password = mPasswordEditText.getText().toString().validated(ValidatorType.password, FlavorFactory.getFlavorInstance().newUserDigits())

                        // validate confirm password
                        mConfirmPasswordEditText.getText().toString().validated(ValidatorType.confirmPassword(password))

                        // validate Email
                        mEmailEditText.getText().toString().validated(ValidatorType.email)

                        if (FlavorFactory.getFlavorInstance().isShowConfirmEmail() == true) {
                            // validate confirm email
                            mConfirmEmailEditText.getText().toString().validated(ValidatorType.confirmEmail(mEmailEditText.getText().toString().validated(ValidatorType.email)))
                        }

                        // validate all MAC address bytes
                        mMac1.getText().toString().validated(ValidatorType.mac, 2, 2)
                        mMac2.getText().toString().validated(ValidatorType.mac, 2, 2)
                        mMac3.getText().toString().validated(ValidatorType.mac, 2, 2)
                        mMac4.getText().toString().validated(ValidatorType.mac, 2, 2)
                        mMac5.getText().toString().validated(ValidatorType.mac, 2, 2)
                        mMac6.getText().toString().validated(ValidatorType.mac, 2, 2)
                    } catch (e: ValidationException.IsEmptyException) {
                        LogUtils.d(TAG, e.message ?: "")
                        e.message?.let { UIHelper.showToast(it) }
                        return
                    } catch (e: ValidationException.LengthLimitException) {
                        LogUtils.d(TAG, e.message ?: "")
                        e.message?.let { UIHelper.showToast(it) }
                        return
                    } catch (e: ValidationException.InvalidFormatException) {
                        LogUtils.d(TAG, e.message ?: "")
                        e.message?.let { UIHelper.showToast(it) }
                        return
                    } catch (e: ValidationException.ContainsSpecialCharException) {
                        LogUtils.d(TAG, e.message ?: "")
                        e.message?.let { UIHelper.showToast(it) }
                        return
                    } catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
                        LogUtils.d(TAG, e.message ?: "")
                        e.message?.let { UIHelper.showToast(it) }
                        return
                    } catch (e: ValidationException.ConfirmEmailNotMatchEmailException) {
                        LogUtils.d(TAG, e.message ?: "")
                        e.message?.let { UIHelper.showToast(it) }
                        return
                    }

                    // When IMEI registration is supported, mMacSelectType picks which input is
                    // checked; otherwise the MAC fields are always checked.
                    if (FlavorFactory.getFlavorInstance().isSupportImeiRegistration() == true) {
                        // check MAC address or IMEI
                        if (mMacSelectType == 0) {
                            // check MAC address
                            if (!checkMacAddress()) return
                        } else if (mMacSelectType == 1) {
                            // check IMEI
                            if (mIMEIEditText.getText().toString().length == 0 || mIMEIEditText.getText().length < 15 || mIMEIEditText.getText().length > 17) {
                                // An IMEI is accepted at 15 to 17 characters inclusive, length
                                // only: a 14-character entry shows the invalid-format toast, a
                                // 15-character one passes.
                                val imeiErrorMsg = getString(R.string.v2_mg_invalid_format_imei)
                                UIHelper.showToast(imeiErrorMsg)
                                return
                            }
                        }
                    } else {
                        if (!checkMacAddress()) return
                    }

                    // The first name is checked before the last name; either one being required
                    // and empty shows the same "name required" toast and stops the submit.
                    if (FlavorFactory.getFlavorInstance().isShowFullName() == true) {
                        // check FirstName
                        val isFirstNameRequired = Helper.isRequiredChecking(mFirstNameEditText.id)
                        if (isFirstNameRequired == false || mFirstNameEditText.getText().toString().length != 0) {
                            // check LastName
                            val isLastNameRequired = Helper.isRequiredChecking(mLastNameEditText.id)
                            if (isLastNameRequired == false || mLastNameEditText.text.toString().length != 0) {
                                // do nothing
                            } else {
                                val requiredNameText = getString(R.string.v2_mg_required_name)
                                UIHelper.showToast(requiredNameText)
                                return
                            }
                        } else {
                            val requiredNameText = getString(R.string.v2_mg_required_name)
                            UIHelper.showToast(requiredNameText)
                            return
                        }
                    }

                    // The phone field is required only when isRequiredChecking says so for its
                    // view id; only emptiness is checked, not format.
                    if (FlavorFactory.getFlavorInstance().isShowPhoneNumber_ntact() == true) {
                        // check Phone Number
                        val isPhoneNumberRequired = Helper.isRequiredChecking(mPhoneNumberEditText.id)
                        if (isPhoneNumberRequired == true && mPhoneNumberEditText.getText().toString().length == 0) {
                            val requiredPhoneText = getString(R.string.v2_mg_required_mobile)
                            UIHelper.showToast(requiredPhoneText)
                            return
                        }
                    }

                    // Hide Keyboard
                    UIHelper.hideSoftKeyboard(requireActivity())

                    // This order differs from the default-prefix branch: the dual-app or
                    // device-select case is tested before GX, so a GX build with device-select
                    // mode goes to the panel/camera choice.
                    if (AppType.current == AppType._4Both || FlavorFactory.getFlavorInstance().isShowDeviceSelectedMode() == true) {
                        // register panel at both app
                        if (GlobalInfo.sRegisterNewPanelUser == true) {
                            doRegisterPanel()
                        } else {
                            // register camera
                            doRegisterIPCAM()
                        }
                    } else {
                        if (AppType.current == AppType._GX) {
                            doRegisterGX()
                        } else if ((getActivity() as RegisterUserActivity).mRegisterType == RegisterUserActivity.RegisterType.PANEL) {
                            // register panel
                            doRegisterPanel()
                        } else if ((getActivity() as RegisterUserActivity).mRegisterType == RegisterUserActivity.RegisterType.VDP) {
                            // register camera
                            doRegisterIPCAM()
                        }
                    }
                }
            }
        })
    }

    /**
     * Binds the single-form text fields and sets per-flavor visibility, the device-name icon and
     * hint, the MAC field layout with automatic focus moves, and Enter handling on the email
     * field.
     */
    private fun initEditTextFields(v: View) {
        mPasswordEditText = v.findViewById(R.id.password_text_field)
        mUsernameEditText = v.findViewById(R.id.username_text_field)
        mConfirmPasswordEditText =
            v.findViewById(R.id.confirm_password_text_field)
        mEmailEditText = v.findViewById(R.id.email_text_field)
        val flavor = FlavorFactory.getFlavorInstance()
        // The confirm-email field is bound only when the flavor shows it; the submit listener
        // reads it only under the same flag, so the two conditions must match.
        if (flavor.isShowConfirmEmail) {
            mConfirmEmailEditText = v.findViewById(R.id.confirm_email_text_field)
            mConfirmEmailEditText.visibility = View.VISIBLE
        }

        mPhoneEditText = v.findViewById(R.id.phone_text_field)
        mMac4 = v.findViewById(R.id.mac_address_4)
        mMac5 = v.findViewById(R.id.mac_address_5)
        mMac6 = v.findViewById(R.id.mac_address_6)

        val flavor1 = FlavorFactory.getFlavorInstance()
        // Hides the phone block for flavors that do not collect a phone; doRegisterPanel then
        // leaves out the phone key under the same flag.
        if (flavor1.isHideRegisterPhone) {
            val phoneBlockView = v.findViewById<View>(R.id.phone_block)
            phoneBlockView.visibility = View.GONE
        }
        mDeviceNameEditText = v.findViewById(R.id.device_name_text_field)

        val iconRes: Int
        val hint: String
        // The hint and icon depend on whether a panel or a video door phone is being registered;
        // GlobalInfo.sRegisterNewPanelUser is read once here, at view creation.
        if (GlobalInfo.sRegisterNewPanelUser) {
            iconRes = R.drawable.icon_newuser_h
            when (AppType.current) {
                AppType._GX -> {
                    val flavor2 = FlavorFactory.getFlavorInstance()
                    hint = if (flavor2.isSupportBRPD) {
                        getString(R.string.v2_setting_equipname_hint_care_alert)
                    } else {
                        getString(R.string.v2_setting_name)
                    }
                }
                else -> {
                    hint = if (FlavorFactory.getFlavorInstance() is FlavorSSAMFlavor
                        || FlavorFactory.getFlavorInstance() is FlavorOFFlavor
                    ) {
                        getString(R.string.v2_setting_name)
                    } else {
                        getString(R.string.v2_setting_equipname_hint)
                    }
                }
            }
        } else {
            iconRes = R.drawable.icon_newuser_vdp
            hint = getString(R.string.v2_de_vdp_name)
            // For a door-phone registration in a GX build the name field is hidden; doRegisterGX
            // then sends no panel_name, since it adds one only for panel registrations.
            if (AppType.current == AppType._GX) {
                mDeviceNameEditText.visibility = View.GONE
            }
        }
        mDeviceNameEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0)
        mDeviceNameEditText.hint = hint

        val flavor2 = FlavorFactory.getFlavorInstance()
        // A flavor may hide the panel name for panel registrations; doRegisterPanel still sends
        // panel_name, which is then the field's current text, normally empty.
        if (flavor2.isHideRegisterPanelName && GlobalInfo.sRegisterNewPanelUser) {
            mDeviceNameEditText.visibility = View.GONE
        }

        // With a custom MAC prefix the first three MAC parts become editable fields.
        val flavor3 = FlavorFactory.getFlavorInstance()
        if (!flavor3.isUsingDefaultMacPrefix) {
            mMac1 = v.findViewById(R.id.mac_address_1_edit)
            mMac2 = v.findViewById(R.id.mac_address_2_edit)
            mMac3 = v.findViewById(R.id.mac_address_3_edit)
            mMac1.visibility = View.VISIBLE
            mMac2.visibility = View.VISIBLE
            mMac3.visibility = View.VISIBLE


            // For one merge flavor the editable parts start filled with the same values as the
            // fixed prefix used elsewhere, and the user can still change them.
            if (FlavorFactory.getFlavorInstance() is FlavorSecomMergeFlavor) {
                mMac1.setText("00")
                mMac2.setText("1d")
                mMac3.setText("94")
            }


            // The read-only prefix TextViews are hidden so that only the editable parts show in
            // their place.
            val oriMac1 = v.findViewById<TextView>(R.id.mac_address_1)
            val oriMac2 = v.findViewById<TextView>(R.id.mac_address_2)
            val oriMac3 = v.findViewById<TextView>(R.id.mac_address_3)
            oriMac1.visibility = View.GONE
            oriMac2.visibility = View.GONE
            oriMac3.visibility = View.GONE
            // mMac6 is left out because it is the last field and has nowhere to move focus; each
            // watcher advances only when its field reaches exactly two characters.
            val macFields = arrayOf(mMac1, mMac2, mMac3, mMac4, mMac5)
            for (macField in macFields) {
                macField.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        // Move on to the next MAC field once two digits are typed
                        if (s?.length == 2) {
                            when (macField) {
                                mMac1 -> mMac2.requestFocus()
                                mMac2 -> mMac3.requestFocus()
                                mMac3 -> mMac4.requestFocus()
                                mMac4 -> mMac5.requestFocus()
                                mMac5 -> mMac6.requestFocus()
                            }
                        }
                    }
                })
            }
        } else {
            // With the fixed prefix only parts four to six exist as inputs, so only mMac4 and
            // mMac5 advance focus.
            val macFields = arrayOf(mMac4, mMac5)
            for (macField in macFields) {
                macField.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        // Move on to the next MAC field once two digits are typed
                        if (s?.length == 2) {
                            when (macField) {
                                mMac4 -> mMac5.requestFocus()
                                mMac5 -> mMac6.requestFocus()
                            }
                        }
                    }
                })
            }
        }

        // Enter jumps to the first editable MAC part: mMac4 with the fixed prefix, mMac1
        // otherwise. Focus moves on ACTION_UP, but both the down and up Enter events return true,
        // so the default Enter handling never runs.
        mEmailEditText.setOnKeyListener { _, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (keyEvent.action == KeyEvent.ACTION_UP) {
                    val flavor4 = FlavorFactory.getFlavorInstance()
                    if (flavor4.isUsingDefaultMacPrefix) {
                        mMac4.requestFocus()
                    } else {
                        mMac1.requestFocus()
                    }
                }
                true
            } else {
                false
            }
        }
    }

    /**
     * Returns true to let the submit continue, or shows the "MAC required" toast and returns
     * false. For example, with a custom prefix and parts "00", "1d", "" the third check fails and
     * the toast appears.
     */
    private fun checkMacAddress(): Boolean {
        // Only emptiness is checked, not length or hex content; any empty part shows a toast. With
        // the default prefix the first three parts are fixed (and mMac1..3 never bound).
        if ((FlavorFactory.getFlavorInstance().isUsingDefaultMacPrefix || (!mMac1.text.toString().isEmpty()
            && !mMac2.text.toString().isEmpty()
            && !mMac3.text.toString().isEmpty())) && !mMac4.text.toString().isEmpty() && !mMac5.text.toString()
                .isEmpty() && !mMac6.text.toString().isEmpty()
        ) {
            return true
        }
        val message = getString(R.string.v2_mg_required_mac)
        UIHelper.showToast(message)
        return false
    }

    /**
     * Shows either the generic phone block or the dedicated phone-number block, depending on the
     * flavor's phone-number flag, and pre-fills a read-only-looking country field from the
     * flavor's locked country code.
     */
    private fun initPhoneNumberBlock(v: View) {
        if (FlavorFactory.getFlavorInstance().isShowPhoneNumber_ntact) {
            val phoneBlockView = v.findViewById<View>(R.id.phone_block)
            // INVISIBLE keeps the old phone block's space in the layout, unlike GONE used for the
            // new block when it is not shown.
            phoneBlockView.visibility = View.INVISIBLE
        }
        val phoneNumberBlockView = v.findViewById<View>(R.id.phone_number_block)
        if (FlavorFactory.getFlavorInstance().isShowPhoneNumber_ntact) {
            phoneNumberBlockView.visibility = View.VISIBLE
        } else {
            phoneNumberBlockView.visibility = View.GONE
        }
        val countryEditText: EditText =
            v.findViewById<View>(R.id.country_text_field) as EditText
        var countryTextFields = ""
        // With a locked country code the field reads "<value> - <code>", where the value's
        // toString is looked up in CountryCode; a value printing as AB with code 12 gives "AB -
        // 12". Without one the field is set empty.
        if (FlavorFactory.getFlavorInstance().lockCountryCode != null) {
            val countryCode = FlavorFactory.getFlavorInstance().lockCountryCode
            countryTextFields = "$countryCode - ${CountryCode.valueOf(countryCode.toString()).code}"
        }
        countryEditText.setText(countryTextFields)
        mPhoneNumberEditText =
            v.findViewById<View>(R.id.phone_number_text_field) as EditText
    }

    /**
     * Always binds the time-zone spinner, because doRegisterPanel and the submit checks read it;
     * the flavor only decides whether it is visible.
     */
    private fun initTimeZoneSpinner(v: View) {
        mTimeZoneSpinner = v.findViewById(R.id.time_zone_spinner)
        val flavor = FlavorFactory.getFlavorInstance()
        if (flavor.isShowTimeZone) {
            mTimeZoneSpinner.visibility = View.VISIBLE
        } else {
            mTimeZoneSpinner.visibility = View.GONE
        }
        // The custom view is inflated without a parent and handed to HintBaseAdapter, which uses
        // it for the hidden hint position.
        val timeZoneCustomSpinnerLayout = LayoutInflater.from(context)
            .inflate(R.layout.spinner_custom_view, null, false)
        val timeZoneArrayList = TimeZoneHelper.getTimeZones()
        val timeZoneDropDownAdapter: HintBaseAdapter<String> =
            object : HintBaseAdapter<String>(
                context,
                timeZoneCustomSpinnerLayout,
                timeZoneArrayList
            ) {
                // Only the hint row is customized: its icon is set and then hidden, and its title
                // shows the list entry at hiddenPosition; other rows use the base view as is.
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val view = super.getView(position, convertView, parent)
                    if (position == this.hiddenPosition) {
                        val iconImageView =
                            view.findViewById<ImageView>(R.id.icon_image_view)
                        iconImageView.setImageResource(R.drawable.icon_timezone)
                        iconImageView.visibility = View.GONE
                        val titleTextView =
                            view.findViewById<TextView>(R.id.title_text_view)
                        titleTextView.text = timeZoneArrayList[this.hiddenPosition]
                    }
                    return view
                }
            }
        // The dropdown list uses a separate row layout from the closed spinner.
        timeZoneDropDownAdapter.setDropDownViewResource(R.layout.wifi_setup_spinner_text_dropdown)
        mTimeZoneSpinner.adapter = timeZoneDropDownAdapter
    }

    /**
     * The first and last name fields are bound only when the flavor shows them; the submit check
     * and doRegisterPanel read them only under the same flag.
     */
    private fun initFullNameBlock(v: View) {
        if ( FlavorFactory.getFlavorInstance().isShowFullName() ){
            v.findViewById<View>(R.id.full_name_block).visibility = if(FlavorFactory.getFlavorInstance().isShowFullName()) View.VISIBLE else View.GONE
            mFirstNameEditText = v.findViewById<EditText>(R.id.first_name_text_field)
            mLastNameEditText = v.findViewById<EditText>(R.id.last_name_text_field)
        }
    }

    /**
     * The location fields are bound even when the block is hidden, because the city, state and zip
     * required checks in the submit listener read them regardless of visibility.
     */
    private fun initPanelLocationBlock(v: View) {
        v.findViewById<View>(R.id.panel_location_block).visibility = if(FlavorFactory.getFlavorInstance().isShowPanelLocation()) View.VISIBLE else View.GONE
        mPanelStreetAddressEditText = v.findViewById<EditText>(R.id.address_text_field)
        mPanelStreetAddressSecondEditText = v.findViewById<EditText>(R.id.address_text_field_second)
        mPanelCityEditText = v.findViewById<EditText>(R.id.city_text_field)
        mPanelZipCodeEditText = v.findViewById<EditText>(R.id.zip_code_text_field)
        // The second address line's hint is the address string with " 2" appended.
        mPanelStreetAddressSecondEditText.hint = resources.getString(R.string.v2_account_address) + " 2"
        mPanelStateSpinner = v.findViewById<Spinner>(R.id.state_spinner)
        val spinnerCustomView = LayoutInflater.from(context).inflate(R.layout.spinner_custom_view, null, false)
        val states = StateHelper.getStates()
        // The closed spinner shows the full state name for the hint row but a short form for real
        // choices; doRegisterPanel sends the same short form as state.
        val adapter = object : HintBaseAdapter<String>(context, spinnerCustomView, states) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val ret = super.getView(position, convertView, parent)
                if (position == hiddenPosition) {
                    val item = states[hiddenPosition]
                    ret.findViewById<ImageView>(R.id.icon_image_view).visibility = View.GONE
                    val titleTextView = ret.findViewById<TextView>(R.id.title_text_view)
                    titleTextView.text = item
                } else {
                    val item = states[position]
                    val text1 = ret.findViewById<TextView>(android.R.id.text1)
                    text1.text = StateHelper.mapStateToShortForm(item)
                }
                return ret
            }
        }
        adapter.setDropDownViewResource(R.layout.wifi_setup_spinner_text_dropdown)
        mPanelStateSpinner.adapter = adapter
    }

    /**
     * Ties the submit button's enabled state to the terms checkbox. In the wizard this applies
     * only while mNextButton shows the submit text, that is on page three; on earlier pages the
     * checkbox does not change the button.
     */
    private fun checkInfoForEnablingSubmitButton() {
        if ( FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration()  ){
            //check agree TOS
            if ( mNextButton.text.toString() == resources.getString(R.string.v2_submit)){
                mNextButton.isEnabled  = mAgreesTerms.isChecked
            }
        }
        else{
            mSubmitButton.isEnabled  = mAgreesTerms.isChecked
            if ( mSubmitButton.isEnabled){
                // Multiplying by opaque white leaves the background colors as they are, which
                // removes the dimming that the 0x99 alpha filter below applies.
                mSubmitButton.background.setColorFilter(0xFFFFFFFF.toInt(), PorterDuff.Mode.MULTIPLY)
            }
            else if ( mSubmitButton.isEnabled == false ){
                mSubmitButton.background.setColorFilter(Color.parseColor("#99ffffff"), PorterDuff.Mode.MULTIPLY)
            }
        }
    }


    /**
     * Hooks the terms checkbox to the submit state, shows the terms link, and sets up the
     * API-backed country spinner when the flavor asks for it.
     */
    private fun initOthers(v: View) {
        mAgreesTerms = v.findViewById<CheckBox>(R.id.agree_terms_checkBox)
        mAgreesTerms.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                checkInfoForEnablingSubmitButton()
            }
        })

        // The link is built as an HTML anchor around the translated label; LinkMovementMethod
        // below makes the rendered anchor clickable.
        val tosLink = "<a href=" + FlavorFactory.getFlavorInstance().getTOSLink() + ">" +
                getString(R.string.v2_terms_and_conditions) + "</a>"

        mToS = v.findViewById<TextView>(R.id.tos_label)
        mToS.movementMethod = LinkMovementMethod.getInstance()
        // From API 24 the flags overload of Html.fromHtml is used; older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mToS.text = Html.fromHtml(tosLink,Html.FROM_HTML_MODE_LEGACY )
        } else {
            mToS.text = Html.fromHtml(tosLink)
        }

        // The API country spinner replaces the phone-number block's locked country; with neither,
        // mCountryCode stays empty.
        if ( FlavorFactory.getFlavorInstance().isGotCountriesByApi()
            && FlavorFactory.getFlavorInstance().isShowPhoneNumber_ntact() == false ){
            initCountryCodeSpinner(v)
        }
    }

    /**
     * Binds the country spinner to a CountryCodeAdapter, stores the chosen code per layout, and
     * fills the list asynchronously from getCountriesByDealerId.
     */
    private fun initCountryCodeSpinner(v: View) {
        mCountryCodeSpinner = v.findViewById<Spinner>(R.id.countrycode_spinner)
        val adapter =
            if ( FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration()  ){
                // Only the row layout differs between the wizard and the single form.
                CountryCodeAdapter(context, R.layout.spinner_text_left_aligned, android.R.id.text1)
            }
            else{
                CountryCodeAdapter(context, R.layout.spinner_register_phone, android.R.id.text1)
            }
        mCountryCodeSpinner.adapter = adapter

        if ( FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration() ){
            mCountryCodeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    val countryCodeInfo = parent.getItemAtPosition(position) as CountryInfo
                    val code = countryCodeInfo.code
                    // In the wizard the chosen code goes into mRegisterUser, which doRegisterPanel
                    // later sends as country_code.
                    mRegisterUser!!.mCountryCode= code
                    // The manual country code field is only shown when the selected country has no code
                    mCountryCodeEditTextBlock.visibility = if ( code.isEmpty() ) View.VISIBLE else View.GONE
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }
        else{
            mCountryCodeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    val countryCodeInfo = parent.getItemAtPosition(position) as CountryInfo
                    val code = countryCodeInfo.code
                    // In the single form the code is kept in mCountryCode for doRegisterGX and
                    // doRegisterPanel.
                    mCountryCode = code
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }
        // The adapter starts empty and gets its data when the request answers; errors are ignored,
        // so after a failure the spinner stays empty and no code is chosen.
        getCountriesByDealerId(this, object : OnGetStaticCountryCodeListener {
            override fun onResponse(countryInfoList: ArrayList<CountryInfo>) {
                adapter.setData(countryInfoList)
            }

            override fun onErrorResponse(volleyError: VolleyError, command: String) {
            }
        })
    }

    /**
     * Shows a MAC/IMEI choice and swaps between the two inputs, clearing the one being hidden so
     * only one identifier has content at submit time.
     */
    private fun initMacImeiSelector(v: View) {
        mMacIMEISelectorBlock = v.findViewById(R.id.mac_imei_spinner_block)
        mMacIMEISelector = v.findViewById<Spinner>(R.id.mac_imei_spinner)
        mMacBlock = v.findViewById(R.id.mac)
        mIMEIBlock = v.findViewById(R.id.imei_edittext_block)
        mIMEIEditText = v.findViewById<EditText>(R.id.imei_edittext)
        mMacTitle = v.findViewById<TextView>(R.id.mac_label)
        // The label is set to a fixed, untranslated string.
        mMacTitle.text = "MAC/IMEI"

        mMacIMEISelectorBlock.visibility = View.VISIBLE
        // MAC is the starting mode, matching the selector's first entry.
        mMacSelectType = 0

        // The entries come from registration_mac_imei; their order must match the 0 = MAC, 1 =
        // IMEI mapping in the listener below.
        val adapter = ArrayAdapter.createFromResource(context, R.array.registration_mac_imei, R.layout.spinner_left_registration)
        adapter.setDropDownViewResource(R.layout.spinner_left_registration)
        mMacIMEISelector.adapter = adapter
        mMacIMEISelector.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // 0: MAC input, 1: IMEI input
                when (position) {
                    0 -> {
                        mMacBlock.visibility = View.VISIBLE
                        mIMEIBlock.visibility = View.INVISIBLE
                        mMacSelectType = 0
                        // Switching to MAC clears the IMEI so a stale value is not carried over if
                        // the user switches back.
                        mIMEIEditText.text.clear()
                    }
                    1 -> {
                        mIMEIBlock.visibility = View.VISIBLE
                        mMacBlock.visibility = View.INVISIBLE
                        // Switching to IMEI clears all MAC parts for the same reason; the MAC
                        // block is made INVISIBLE, keeping its space.
                        mMacSelectType = 1
                        //clear
                        mMac1.text.clear()
                        mMac2.text.clear()
                        mMac3.text.clear()
                        mMac4.text.clear()
                        mMac5.text.clear()
                        mMac6.text.clear()
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    /**
     * Sets up the three-page wizard: binds page blocks and step dots, wires the shared next button
     * to advance or submit, then initializes each page in order.
     */
    private fun initBPRegister(v:View){

        mPageOneBlock = v.findViewById(R.id.register_first_block)
        mPageTwoBlock = v.findViewById(R.id.register_second_block)
        mPageThreeBlock = v.findViewById(R.id.register_third_block)

        mStepdot1 = v.findViewById(R.id.step1_dot)
        mStepdot2 = v.findViewById(R.id.step2_dot)
        mStepdot3 = v.findViewById(R.id.step3_dot)
        mStepdot4 = v.findViewById(R.id.step4_dot)

        // The same two animation objects are reused on every forward step from page two.
        val hidefromleft = AnimationUtils.loadAnimation(context, R.anim.exit_to_left)
        val enterfromright = AnimationUtils.loadAnimation(context, R.anim.enter_from_right)

        mNextButton = v.findViewById(R.id.next_button)

        mNextButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                // Page one checks its fields locally and then asks the server whether the user id
                // exists; this listener does not move to page two itself.
                if(mPagePosition == TAG_PAGEONE){
                    if(doCheckPageOneEditText()){
                       doCheckUserID()
                    }
                } else if(mPagePosition == TAG_PAGETWO){
                    // Page two moves to page three without checking its fields; PageTwoTextWatcher
                    // only changes their backgrounds.
                    mPageTwoBlock.startAnimation(hidefromleft)
                    mPageThreeBlock.startAnimation(enterfromright)

                    mPageTwoBlock.visibility = View.GONE
                    mPageThreeBlock.visibility = View.VISIBLE
                    // Changing the label to the submit text is what makes
                    // checkInfoForEnablingSubmitButton start tying the button to the terms
                    // checkbox.
                    mNextButton.setText(R.string.v2_submit)
                    mStepdot4.setImageResource(R.drawable.icon_step_1)
                    mPagePosition = TAG_PAGETHREE
                } else if(mPagePosition == TAG_PAGETHREE){
                    // On page three the panel name and MAC parts are checked before
                    // doRegisterPanel sends the wizard data.
                    if(doCheckPageThreeEditText()){
                        doRegisterPanel()
                    }
                }
            }
        })

        // Must run before initPageOne and initPageThree, whose listeners and setup write into
        // mRegisterUser with !!.
        mRegisterUser = RegisterUser()

        initPageOne(v)

        initPageTwo(v)

        initPageThree(v)

    }

    /**
     * Binds page one's fields, error labels and text watchers, and sets up the country spinner
     * from the API or from a bundled array.
     */
    private fun initPageOne(v : View){
        mUsernameEditText = v.findViewById(R.id.userid_editText)
        mPasswordEditText = v.findViewById(R.id.password_editText)
        mConfirmPasswordEditText = v.findViewById(R.id.password_confirm_editText)
        mEmailEditText = v.findViewById(R.id.email_editText)
        mCountryCodeSpinner = v.findViewById(R.id.countrycode_spinner)
        mCountryCodeSpinnerPrompt = v.findViewById(R.id.countrycode_spinner_prompt)
        mMobilePhoneEditText = v.findViewById(R.id.mobilephone_editText)
        mLandlineEditText = v.findViewById(R.id.landline_editText)

        // The manual country-code field stays hidden until an API country with an empty code is
        // chosen.
        mCountryCodeEditTextBlock = v.findViewById(R.id.cointrycode_edittext_block)
        mCountryCodeEditTextBlock.visibility = View.GONE
        mCountryCodeEditText = v.findViewById(R.id.countrycode_editText)

        mWrongUserIDTextView = v.findViewById(R.id.userid_error_text)
        mWrongPasswordTextView = v.findViewById(R.id.password_error_text)
        mWrongConfirmPWTextView = v.findViewById(R.id.password_confirm_error_text)
        mWrongEmailTextView = v.findViewById(R.id.email_error_text)
        mWrongMobileTextView = v.findViewById(R.id.mobilephone_error_text)

        //textwatcher(for wrongedittext failed) bind
        listOf(mPasswordEditText, mConfirmPasswordEditText,mEmailEditText,mCountryCodeEditText,
            mMobilePhoneEditText, mLandlineEditText).forEach{
            // The username field gets no watcher here; its error label is updated only by
            // doCheckPageOneEditText.
            it.addTextChangedListener(PageOneTextWatcher(it,this))
        }

        // Same condition as in initOthers: countries come from the API only when the phone-number
        // block is off.
        val isEncom = (FlavorFactory.getFlavorInstance().isGotCountriesByApi && !FlavorFactory.getFlavorInstance().isShowPhoneNumber_ntact )

        if (isEncom){
            initCountryCodeSpinner(v)
        }else{
            // The bundled names are sorted by String.compareTo, which puts every uppercase letter
            // before any lowercase one; the labels and the selection lookup below both index this
            // sorted array, so they stay aligned.
            val countries = resources.getStringArray(R.array.bp_country_code_array)
            countries.sortWith(Comparator { first, second -> first.compareTo(second) })
            val countryCodes = arrayOfNulls<String>(countries.size)
            for (i in countries.indices) {
                // Each label is "<name> - <code>", with spaces removed to form the CountryCode
                // lookup key; a name like "Foo Bar" is looked up as "FooBar".
                countryCodes[i] = countries[i] + " - " + CountryCode.valueOf(countries[i].replace(" ", "")).code

            }
            val ca = ArrayAdapter<String>(context, R.layout.spinner_text_left_aligned, countryCodes)
            mCountryCodeSpinner.adapter = ca
            mCountryCodeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    // The selected position indexes the same sorted countries array used to build
                    // the labels, so the stored code matches the row shown.
                    mRegisterUser!!.mCountryCode = CountryCode.valueOf(countries[position].replace(" ", "")).code
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }




        // The prompt sits over the spinner; tapping it hides the prompt and opens the spinner's
        // dropdown with performClick.
        mCountryCodeSpinnerPrompt.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                view.visibility = View.GONE
                mCountryCodeSpinner.performClick()
            }
        })

    }
    /**
     * Binds page two's name and address fields and gives each a watcher that only toggles its
     * error background.
     */
    private fun initPageTwo(v : View) {
        mFirstNameEditText = v.findViewById(R.id.firstname_editText)
        mLastNameEditText = v.findViewById(R.id.lastname_editText)
        mStreetAddressEditText = v.findViewById(R.id.address_editText)
        mStateEditText = v.findViewById(R.id.state_editText)
        mZIPcodeEditText = v.findViewById(R.id.zip_editText)


        //textwatcher(for wrongedittext failed) bind
        listOf(mFirstNameEditText,mLastNameEditText,mStreetAddressEditText,
            mStateEditText,mZIPcodeEditText).forEach{
            it.addTextChangedListener(PageTwoTextWatcher(it,this))
        }
    }

    /**
     * Resets a page-one field's background as text changes and hides its error label once the
     * value passes a check; it never shows an error label, which only doCheckPageOneEditText does.
     */
    private class PageOneTextWatcher(private val mEditText:EditText,val mRegister:RegisterUserFragment2) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(editable: Editable) {
            // An empty field gets the error background, so deleting all text in a field marks it
            // immediately.
            val check = mEditText.text.isNotEmpty()
            if(check){
                mEditText.setBackgroundResource(R.drawable.reg_edit_text)
            }else{
                mEditText.setBackgroundResource(R.drawable.reg_edit_text_error)
            }
            // The country code and landline fields match no branch and only get the background
            // change.
            when(mEditText){
                mRegister.mPasswordEditText ->{
                    if(Utils.isValidPassword(mRegister.mPasswordEditText.text.toString())){
                        mRegister.mWrongPasswordTextView.visibility = View.GONE
                    }
                }
                mRegister.mConfirmPasswordEditText ->{
                    if(Utils.isValidPassword(mRegister.mConfirmPasswordEditText.text.toString())){
                        mRegister.mWrongConfirmPWTextView.visibility = View.GONE
                    }
                }
                mRegister.mEmailEditText ->{
                    if(Utils.isValidEmail(mRegister.mEmailEditText.text.toString())){
                        mRegister.mWrongEmailTextView.visibility = View.GONE
                    }
                }
                mRegister.mMobilePhoneEditText ->{
                    // The mobile error hides only for a 10-digit entry starting with 4, for
                    // example "4123456789"; "412345678" (9 digits) keeps the label as it was.
                    val mainDigit=mRegister.mMobilePhoneEditText.text.toString().take(1)
                    if(mainDigit=="4" && mRegister.mMobilePhoneEditText.text.toString().length==10){
                        mRegister.mWrongMobileTextView.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Page two has no other checks here, so its fields' content is only signaled through these
     * backgrounds.
     */
    private class PageTwoTextWatcher(private val mEditText:EditText,val mRegister:RegisterUserFragment2) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(editable: Editable) {
            // Restores the normal background once the field has content again
            if(mEditText.text.isNotEmpty()){
                mEditText.setBackgroundResource(R.drawable.reg_edit_text)
            }else{
                mEditText.setBackgroundResource(R.drawable.reg_edit_text_error)
            }
        }
    }

    /**
     * Binds page three's MAC and name fields, checkboxes and links, keeps the next button's state
     * in step with the field checks, and builds the terms and privacy links for the default
     * language.
     */
    private fun initPageThree(v: View) {
        mMac4 = v.findViewById(R.id.mac_address_4)
        mMac5 = v.findViewById(R.id.mac_address_5)
        mMac6 = v.findViewById(R.id.mac_address_6)
        mDeviceNameEditText = v.findViewById(R.id.panelname_editText)
        mLanguageSpinner = v.findViewById(R.id.language_spinner)
        mWrongMacTextView = v.findViewById(R.id.mac_error_text)
        mWrongPanelNameTextView = v.findViewById(R.id.panelname_error_text)
        mAgreesTerms = v.findViewById(R.id.agree_terms_checkBox)
        mAllowNotice = v.findViewById(R.id.bp_agree_terms_checkBox)
        mToS = v.findViewById(R.id.tos_label)
        mPrivacyLink = v.findViewById(R.id.bptos_label)

        val listOfPageThreeEditText =
            listOf(mDeviceNameEditText, mMac4, mMac5, mMac6)
        // Each watcher re-runs doCheckPageThreeEditText on every change, which also updates the
        // error labels, so errors for still-empty fields can appear as soon as the user types into
        // one of them.
        listOfPageThreeEditText.forEach { et ->
            et.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // The next button is disabled and faded to 0.1 alpha while any field fails;
                // checkInfoForEnablingSubmitButton also sets its enabled state, and whichever runs
                // last decides it.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (doCheckPageThreeEditText() == true) {
                        mNextButton.isEnabled = true
                        mNextButton.alpha = 1.0f
                    } else {
                        mNextButton.isEnabled = false
                        mNextButton.alpha = 0.1f
                    }
                }

                override fun afterTextChanged(s: Editable?) {
                    when (et) {
                        mDeviceNameEditText -> s?.let {
                            // Text beyond 30 characters is cut off: pasting 35 characters deletes
                            // positions 30 to 35. The deletion fires this watcher again, and that
                            // second pass finds length 30 and leaves it.
                            if (it.length > mDeviceNameLengthLimit) {
                                it.delete(mDeviceNameLengthLimit, it.length)
                            }
                        }
                        mMac4 -> s?.let {
                            // Focus moves only when the length is exactly MAC_SIZE, so pasting a
                            // longer value does not advance. mMac6 has no branch because it is the
                            // last field.
                            if (it.length == MAC_SIZE) {
                                mMac5.requestFocus()
                            }
                        }
                        mMac5 -> s?.let {
                            if (it.length == MAC_SIZE) {
                                mMac6.requestFocus()
                            }
                        }
                    }
                }
            })
        }

        // Language selection is hidden; the default language is used.
        val languageBlock = v.findViewById<View>(R.id.language_block)
        languageBlock.visibility = View.GONE
        // The language is fixed to the default here, before the links below are built from it.
        mRegisterUser!!.mLanguage = getDefaultLanguage()
        //------------------ToS/Privovy Text Start-------------------------------
        val mFirstTailoredToS = ("<a href=" +
            getBasicTosLink(mRegisterUser!!.mLanguage) + ">" +
            getString(R.string.v2_terms_and_conditions) +
            "</a>")

        // The privacy link is built like the terms link, from getPrivacyLink for the same
        // language.
        val mFirstTailoredPrivacy = ("<a href=" +
            getPrivacyLink(mRegisterUser!!.mLanguage) + ">" +
            getString(R.string.v2_privacy_notice) +
            "</a>")

        // Both labels need LinkMovementMethod for the anchors from Html.fromHtml to respond to
        // taps.
        mToS!!.movementMethod = LinkMovementMethod.getInstance()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mToS!!.text =
                Html.fromHtml(mFirstTailoredToS, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            mToS!!.text = Html.fromHtml(mFirstTailoredToS)
        }

        mPrivacyLink!!.movementMethod = LinkMovementMethod.getInstance()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mPrivacyLink!!.text =
                Html.fromHtml(mFirstTailoredPrivacy, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            mPrivacyLink!!.text = Html.fromHtml(mFirstTailoredPrivacy)
        }
        //------------------ToS/Privovy Text End---------------------------------------

        mAgreesTerms.setOnCheckedChangeListener { button: CompoundButton, b: Boolean ->
            checkInfoForEnablingSubmitButton()
        }
        // The notice checkbox is stored as the string "1" or "0", which doRegisterPanel sends as
        // allow_receive_message; it is written only when the box changes.
        mAllowNotice.setOnCheckedChangeListener { button: CompoundButton, b: Boolean ->
            if (mAllowNotice.isChecked) {
                mRegisterUser!!.mNotice = "1"
            } else {
                mRegisterUser!!.mNotice = "0"
            }
        }
    }

    // ----------------- Here is for the checking in view Area -------------
    private fun doCheckPageOneEditText(): Boolean {
        // Checks every page-one field and updates all error labels in one pass, then returns true
        // only if every check passed.
        val userNameText = mUsernameEditText.text
        val pwdText = mPasswordEditText.text
        var isUserNameCorrect = true
        var isPasswordCorrect = true
        var isEmailCorrect = true
        var isPasswordMatch = true
        var isMobilePhoneCorrect = true
        // The local functions write the captured flags, which start true, so a check that never
        // sets its flag counts as passed.
        fun UserNameSetting() {
            if (userNameText.isEmpty()) {
                mWrongUserIDTextView.visibility = View.VISIBLE
                mWrongUserIDTextView.setText(R.string.v2_mg_required_userid)
                isUserNameCorrect = false
            } else if (userNameText.length < 8) {
                mWrongUserIDTextView.visibility = View.VISIBLE
                mWrongUserIDTextView.setText(R.string.v2_mg_account_username_too_short)
                isUserNameCorrect = false
            } else {
                mWrongUserIDTextView.visibility = View.GONE
            }
        }
        UserNameSetting()

        fun PasswordSetting() {
            if (pwdText.isEmpty()) {
                mWrongPasswordTextView.visibility = View.VISIBLE
                mWrongPasswordTextView.setText(R.string.v2_mg_required_pw)
                isPasswordCorrect = false
            } else if (pwdText.length < 8) {
                mWrongPasswordTextView.visibility = View.VISIBLE
                mWrongPasswordTextView.setText(R.string.v2_mg_account_pw_too_short)
                isPasswordCorrect = false
            } else {
                mWrongPasswordTextView.visibility = View.GONE
            }
        }
        PasswordSetting()

        // The confirm field must equal the password exactly; two empty fields match, but the empty
        // password has already failed above.
        fun comparePassword() {
            val mPasswordText = pwdText.toString()
            val mConfirmPasswordText = mConfirmPasswordEditText.text.toString()
            if (mConfirmPasswordText == mPasswordText) {
                isPasswordMatch = true
                mWrongConfirmPWTextView.visibility = View.GONE
            } else {
                isPasswordMatch = false
                mWrongConfirmPWTextView.visibility = View.VISIBLE
            }
        }

        fun emailEdittextSetting() {
            if (mEmailEditText.text.isEmpty()) {
                isEmailCorrect = false
                mWrongEmailTextView.visibility = View.VISIBLE
                mWrongEmailTextView.setText(R.string.v2_mg_required_email)
            } else {
                // Email format is checked with Helper.isEmailValid, while PageOneTextWatcher uses
                // Utils.isValidEmail to hide the label.
                if (Helper.isEmailValid(mEmailEditText.text.toString())) {
                    isEmailCorrect = true
                    mWrongEmailTextView.visibility = View.GONE
                } else {
                    isEmailCorrect = false
                    mWrongEmailTextView.visibility = View.VISIBLE
                    mWrongEmailTextView.setText(R.string.v2_mg_invalid_format_email)
                }
            }
        }

        // The mobile check here is emptiness only, unlike the watcher's 10-digit rule.
        fun mobileEditTextSetting() {
            if (mMobilePhoneEditText.text.isEmpty()) {
                isMobilePhoneCorrect = false
                mWrongMobileTextView.visibility = View.VISIBLE
            } else {
                isMobilePhoneCorrect = true
                mWrongMobileTextView.visibility = View.GONE
            }
        }

        // Every check runs before the result is combined, so all error labels are refreshed even
        // when an earlier one failed.
        comparePassword()
        emailEdittextSetting()
        mobileEditTextSetting()
        return isUserNameCorrect && isPasswordCorrect && isEmailCorrect && isMobilePhoneCorrect && isPasswordMatch
    }

    /**
     * Page three needs non-empty MAC parts four to six and a non-empty panel name; contents and
     * lengths are not checked here.
     */
    private fun doCheckPageThreeEditText(): Boolean {
        val macAdress4 = mMac4.text
        val macAdress5 = mMac5.text
        val macAdress6 = mMac6.text
        val deviveNameText = mDeviceNameEditText.text
        var isMacCorrect = true
        var isPanelNameCorrect = true
        fun MacSetting() {
            if (macAdress4.isEmpty() || macAdress5.isEmpty() || macAdress6.isEmpty()) {
                mWrongMacTextView.visibility = View.VISIBLE
                isMacCorrect = false
            } else {
                mWrongMacTextView.visibility = View.GONE
            }
        }

        fun DeviceNameSetting() {
            if (deviveNameText.isEmpty()) {
                mWrongPanelNameTextView.visibility = View.VISIBLE
                isPanelNameCorrect = false
            } else {
                mWrongPanelNameTextView.visibility = View.GONE
            }
        }

        MacSetting()
        DeviceNameSetting()
        return isPanelNameCorrect && isMacCorrect
    }

    /**
     * Moves the wizard one page back with the reverse animations and resets the step dot of the
     * page being left; on page one it does nothing.
     */
    fun registerKeyDown(keycode: Int) {
        // 設定Animation動畫
        val slideDown = AnimationUtils.loadAnimation(context, R.anim.exit_to_right)
        val slideUp = AnimationUtils.loadAnimation(context, R.anim.enter_from_left)
        if (mPagePosition == TAG_PAGEONE) {

        } else if (mPagePosition == TAG_PAGETWO) {
            //back
            mPageOneBlock.startAnimation(slideUp)
            mPageTwoBlock.startAnimation(slideDown)
            mPageOneBlock.visibility = View.VISIBLE
            mPageTwoBlock.visibility = View.GONE
            mStepdot3.setImageResource(R.drawable.icon_step_2)
            mPagePosition = TAG_PAGEONE
        } else if (mPagePosition == TAG_PAGETHREE) {
            //back
            mPageTwoBlock.startAnimation(slideUp)
            mPageThreeBlock.startAnimation(slideDown)
            mPageTwoBlock.visibility = View.VISIBLE
            mPageThreeBlock.visibility = View.GONE
            mStepdot4.setImageResource(R.drawable.icon_step_2)
            mPagePosition = TAG_PAGETWO
        }
    }

    /**
     * Builds and sends the camera registration: user id, email, encoded passwords, login entry,
     * MAC, a name and fixed dealer and type strings.
     */
    private fun doRegisterIPCAM() {
        val params = JSONObject()
        var password = mPasswordEditText.text.toString()
        var passwordConfirm = mConfirmPasswordEditText.text.toString()
        val flavor: FlavorBase = FlavorFactory.getFlavorInstance()
        val encodeType: EncodeType = flavor.getEncodeType()
        try {
            params.put("id", mUsernameEditText.text.toString())
            params.put("mail", mEmailEditText.text.toString())

            // Base64 sends the encode type's own name in pw_encrypted, MD5 sends "hashed"; any
            // other type leaves both passwords as typed and adds no pw_encrypted key.
            when (encodeType) {
                EncodeType.Base64 -> {
                    params.put("pw_encrypted", encodeType.type)
                    password = password.base64Encoded() ?: ""
                    passwordConfirm = passwordConfirm.base64Encoded() ?: ""
                }

                EncodeType.MD5 -> {
                    params.put("pw_encrypted", "hashed")
                    password = password.md5Hashed() ?: ""
                    passwordConfirm = passwordConfirm.md5Hashed() ?: ""
                }

                else -> {
                }
            }

            // If encoding returns null the value falls back to an empty string, so passwd is
            // always present.
            params.put("passwd", password)
            params.put("passwd_confirm", passwordConfirm)
            params.put("login_entry", LoginEntry.getLoginEntryByAppType)

            // A custom prefix joins all six typed parts; the default prefix joins the fixed three
            // parts with parts four to six, e.g. "ab","cd","ef" gives "00:1d:94:ab:cd:ef".
            if (!FlavorFactory.getFlavorInstance().isUsingDefaultMacPrefix()) {
                val mac = StringBuilder()
                    .append(mMac1.text.toString()).append(":")
                    .append(mMac2.text.toString()).append(":")
                    .append(mMac3.text.toString()).append(":")
                    .append(mMac4.text.toString()).append(":")
                    .append(mMac5.text.toString()).append(":")
                    .append(mMac6.text.toString()).toString()
                params.put("mac", mac)
            }else{
                val headObject = StringBuilder().append("00:1d:94:")
                    .append(mMac4.text.toString()).append(":")
                    .append(mMac5.text.toString()).append(":")
                    .append(mMac6.text.toString()).toString()
                params.put("mac", headObject)
            }

            // Fall back to the default device type name when no name was entered
            val panelName: String
            // An empty name field is replaced by the translated default door-phone type name.
            panelName = if (mDeviceNameEditText.text.toString().isEmpty()) {
                requireActivity().resources.getString(R.string.v2_de_type_vdp)
            } else {
                mDeviceNameEditText.text.toString()
            }
            params.put("panel_name", panelName)
            // The dealer and panel type are fixed strings for this request.
            params.put("dealer", "Climax")
            params.put("panel_type", "security")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        // A JSONException is only logged, so the request is still sent with whatever keys were
        // added before the failure.
        sendRESTCommand(HomePortalCommands.REGISTER_IPCAM,
            null,
            params,
            RegisterIpcamResponseListener(this, true, this, true),
            RegisterErrorListener(this, HomePortalCommands.REGISTER_IPCAM),
            true,
            null)
    }


    /**
     * Builds and sends the GX panel registration from the single-form fields, with the MAC or
     * IMEI, optional time zone and name, and the default language.
     */
    private fun doRegisterGX() {

        val params = JSONObject()

        //read text from UI
        var panelPasswordText = mPasswordEditText.text.toString()
        var panelPasswordConfirmText = mConfirmPasswordEditText.text.toString()

        //maybe encoded here
        val flavor: FlavorBase = FlavorFactory.getFlavorInstance()
        val encodeType: EncodeType = flavor.getEncodeType()

        try {
            // Set param keys
            params.put("id", mUsernameEditText.text.toString()) // User name
            params.put("mail", mEmailEditText.text.toString()) // Email

            when (encodeType) {
                EncodeType.Base64 -> {
                    params.put("pw_encrypted", encodeType.type)
                    // Base64 Encode
                    panelPasswordText = panelPasswordText.base64Encoded() ?: ""
                    panelPasswordConfirmText = panelPasswordConfirmText.base64Encoded() ?: ""
                }

                EncodeType.MD5 -> {
                    params.put("pw_encrypted", "hashed")
                    // MD5 Hash
                    panelPasswordText = panelPasswordText.md5Hashed() ?: ""
                    panelPasswordConfirmText = panelPasswordConfirmText.md5Hashed() ?: ""
                }

                else -> {
                }
            }

            params.put("passwd", panelPasswordText) // Password
            params.put("passwd_confirm", panelPasswordConfirmText) // Password confirm
            // mCountryCode is empty unless the API country spinner was set up and a country
            // chosen.
            params.put("country_code", mCountryCode) // Country
            params.put("phone", mPhoneEditText.text.toString()) // Phone Number

            // With IMEI support the selected mode decides between a six-part MAC and an IMEI; that
            // MAC is always built from all six fields, whatever the prefix setting.
            if (FlavorFactory.getFlavorInstance().isSupportImeiRegistration()) {
                when (mMacSelectType) {
                    0 -> {
                        val mac = StringBuilder()
                            .append(mMac1.text.toString()).append(":")
                            .append(mMac2.text.toString()).append(":")
                            .append(mMac3.text.toString()).append(":")
                            .append(mMac4.text.toString()).append(":")
                            .append(mMac5.text.toString()).append(":")
                            .append(mMac6.text.toString()).toString()
                        params.put("mac", mac)
                    }

                    1 -> {
                        params.put("imei", mIMEIEditText.text.toString())
                    }
                }
            } else {
                if (!FlavorFactory.getFlavorInstance().isUsingDefaultMacPrefix()) {
                    val mac = StringBuilder()
                        .append(mMac1.text.toString()).append(":")
                        .append(mMac2.text.toString()).append(":")
                        .append(mMac3.text.toString()).append(":")
                        .append(mMac4.text.toString()).append(":")
                        .append(mMac5.text.toString()).append(":")
                        .append(mMac6.text.toString()).toString()

                    params.put("mac", mac)
                } else {

                    // Gives the same result as the concatenation in doRegisterIPCAM: parts "ab",
                    // "cd", "ef" become "00:1d:94:ab:cd:ef".
                    val headObject = String.format(
                        "%s%s:%s:%s",
                        "00:1d:94:",
                        mMac4.text.toString(),
                        mMac5.text.toString(),
                        mMac6.text.toString()
                    )
                    params.put("mac", headObject)
                }
            }

            params.put("panel_type", "security")
            params.put("login_entry", LoginEntry.getLoginEntryByAppType)

            // The time zone here is the device's current zone id from TimeZone.getDefault, not a
            // spinner choice.
            if (FlavorFactory.getFlavorInstance().isAddBRPDTimeZone()) {
                val tz = TimeZone.getDefault()
                params.put("timezone", tz.id)
            }

            // panel_name is sent only for panel registrations; door-phone registrations in GX
            // leave it out.
            if (GlobalInfo.sRegisterNewPanelUser) {
                params.put("panel_name", mDeviceNameEditText.text.toString())
            }

            // Both language keys get the same default language.
            params.put("language", Helper.getDefaultLanguage())
            params.put("ui_language", Helper.getDefaultLanguage())
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }


        // Errors go to RegisterErrorListener with its default REGISTER_PANEL command.
        sendRESTCommand(HomePortalCommands.REGISTER_PANEL,
            null,
            params,
            RegisterGxResponseListener(this, true, this, true),
            RegisterErrorListener(this),
            true,
            null)
    }

    /**
     * Builds the panel registration body from either the wizard's mRegisterUser or the single-form
     * fields, then sends it to REGISTER_PANEL.
     */
    private fun doRegisterPanel() {
        val user = JSONObject()
        var password: String
        var reTypePassword: String

        val flavor = FlavorFactory.getFlavorInstance()
        // first-time registration flow, the data comes from mRegisterUser
        if (flavor.isShowBlaupunktFirstTimeRegistration) {
            // In the wizard every value comes from mRegisterUser; of its fields, this class itself
            // writes mCountryCode, mLanguage and mNotice.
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
                // The wizard's MAC always uses the fixed prefix plus the three stored parts.
                val mac = "00:1d:94:$mac4:$mac5:${mRegisterUser!!.mMac6}"
                user.put("mac", mac)
                user.put("panel_name", mRegisterUser!!.mPanelName)
                // A later put with the same "language" key replaces this value, as JSONObject.put
                // does.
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
            // The single-form branch reads the views directly and adds only the keys its flavor
            // shows.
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

                // The MAC is joined from Editable text through string templates, giving the same
                // form as in the other register methods.
                if (FlavorFactory.getFlavorInstance().isUsingDefaultMacPrefix) {
                    val mac = "00:1d:94:${mMac4.text}:${mMac5.text}:${mMac6.text}"
                    user.put("mac", mac)
                } else {
                    val mac = "${mMac1.text}:${mMac2.text}:${mMac3.text}:${mMac4.text}:${mMac5.text}:${mMac6.text}"
                    user.put("mac", mac)
                }

                user.put("panel_name", mDeviceNameEditText.text.toString())

                user.put("panel_type", "security")
                // With the phone-number block, the country code comes from the flavor's locked
                // country, or empty if none; otherwise mCountryCode is sent and the phone is added
                // unless the flavor hides it.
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

                // The visible time-zone label is converted with
                // TimeZoneHelper.mapTimeZoneToRawValue before sending; selectedItem must not be
                // null here.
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

                    // The state is sent in short form, matching what the spinner shows for real
                    // choices.
                    val usStateName = mPanelStateSpinner.selectedItem
                    user.put("state", StateHelper.mapStateToShortForm(usStateName.toString()))
                    user.put("zipcode", mPanelZipCodeEditText.text.toString())
                }

                // ntact only: ask the server to sync the panel address and time zone.
                if (FlavorFactory.getFlavorInstance() is FlavorNTactFlavor) {
                    user.put("syncPanelAddrTZ", "1")
                }

                user.put("language", Helper.getDefaultLanguage())
                user.put("ui_language", Helper.getDefaultLanguage())
            }
            catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
        }

        // Both the wizard and the single form end in this one request, with the same listeners.
        sendRESTCommand(HomePortalCommands.REGISTER_PANEL, null, user, RegisterPanelResponseListener(this, true, this, true), RegisterErrorListener(this), true, null)
    }

    /**
     * Sends only the typed user id to REGISTER_CHECK_USER_ID; the result is handled by
     * CheckUserIdResponseListener and CheckUserIdErrorListener.
     */
    private fun doCheckUserID() {
        val user = JSONObject()

        try {
            user.put("id", mUsernameEditText.text.toString())
        }
        catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        // These listeners get false where the registration requests pass true.
        sendRESTCommand(HomePortalCommands.REGISTER_CHECK_USER_ID, null, user, CheckUserIdResponseListener(this, false, this, false),CheckUserIdErrorListener(this, false, this, false, HomePortalCommands.REGISTER_CHECK_USER_ID), false, null)
    }

    /**
     * Inflates the cancel item and shows it; onInitMenu can hide it again.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_cancel_button, menu)
        mMenuItemCancelButton = menu.findItem(R.id.cancel_button)
        mMenuItemCancelButton?.isVisible = true
    }

    /**
     * The cancel item asks for confirmation; other items go to the base class.
     */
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
        // Confirming with the yes button finishes the host activity; cancel only closes the
        // dialog.
        DialogUtils.showCommonDialog( this.context, null, getString(R.string.v2_yes),  getString(R.string.v2_cancel), getString(R.string.v2_wifi_wizard_exit_alert), { requireActivity().finish() }, null)
    }

    // Turns registration network errors into user-facing dialogs.
    private class RegisterErrorListener(
        fragment: CommandFragment,
        command: String = HomePortalCommands.REGISTER_PANEL
    ) : VolleyErrorListener(fragment, true, command) {
        /**
         * A timeout always shows the timeout dialog; other errors are handled only when the
         * base_url resource contains "v2", and then only client errors with a body.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            if (volleyError is TimeoutError) {
                DialogUtils.showCommonDialog(
                    referencedFragment.context,
                    referencedFragment.getString(R.string.v2_mg_action_timeout)
                )
            } else if (UIHelper.getResString(R.string.base_url).contains("v2")) {
                // Without a network response, such as a connection failure, nothing is shown here.
                if (volleyError.networkResponse != null) {
                    val statusCode = volleyError.networkResponse.statusCode
                    val errorBody = "" + volleyError.message
                    // Status 500 and above is ignored, as is a response without data.
                    if (volleyError.networkResponse.data != null && statusCode < 500) {
                        try {
                            // The body is decoded as UTF-8 before JSON parsing.
                            val responseBody = String(volleyError.networkResponse.data, Charsets.UTF_8)
                            LogUtils.d(
                                "climax.4secure",
                                "[CommandFragment][sendCommand] body = $responseBody"
                            )
                            // Gson parses into a generic Map; a body that is not JSON throws
                            // JsonSyntaxException, which is caught below and printed.
                            val jsonMap: Map<*, *>? =
                                Gson().fromJson<Map<*, *>>(responseBody, Map::class.java)
                            if (jsonMap != null) {
                                LogUtils.d(
                                    "climax.4secure",
                                    "[CommandFragment][sendCommand] body json = $jsonMap"
                                )
                                // Both "code" and "message" are read as strings, for example
                                // {"code":"023","message":"..."}; any other type reads as empty.
                                if (jsonMap.containsKey("code")) {
                                    val errorCode: String = jsonMap["code"] as? String ?: ""
                                    val errorMessage: String = jsonMap["message"] as? String ?: ""
                                    var dialogMessage: String = ""
                                    // Known status and code pairs: 409/"023" name taken, 410/"004"
                                    // panel offline, 404/"015" wrong MAC, 405/"025" already
                                    // registered, 405/"021" uptime error, 406/"009" not supported;
                                    // for example 405 with "021" shows the uptime error.
                                    when (statusCode) {
                                        409 -> {
                                            when (errorCode) {
                                                "023" -> {
                                                    dialogMessage =
                                                        referencedFragment.getString(R.string.v2_mg_name_exists_try_another)
                                                }
                                            }
                                        }
                                        410 -> {
                                            when (errorCode) {
                                                "004" -> {
                                                    val doPingMessage = referencedFragment.getString(
                                                        R.string.v2_status_panel_offline
                                                    ) + "\n\n" +
                                                        referencedFragment.getString(R.string.v2_newuser_wizard_powered_connected_without_wifi)
                                                    dialogMessage = doPingMessage
                                                }
                                            }
                                        }
                                        404 -> {
                                            when (errorCode) {
                                                "015" -> {
                                                    dialogMessage =
                                                        referencedFragment.getString(R.string.v2_mg_registration_wrong_mac)
                                                }
                                            }
                                        }
                                        405 -> {
                                            when (errorCode) {
                                                "025" -> {
                                                    dialogMessage =
                                                        referencedFragment.getString(R.string.v2_mg_registration_has_been_registered_master)
                                                }
                                                "021" -> {
                                                    dialogMessage =
                                                        referencedFragment.getString(R.string.v2_mg_registration_panel_uptime_error)
                                                }
                                            }
                                        }
                                        406 -> {
                                            when (errorCode) {
                                                "009" -> {
                                                    dialogMessage =
                                                        referencedFragment.getString(R.string.v2_mg_panel_not_supported)
                                                }
                                            }
                                        }
                                    }
                                    // Unmatched pairs leave dialogMessage empty, so no dialog is
                                    // shown for them.
                                    if (dialogMessage != "") {
                                        DialogUtils.showCommonDialog(
                                            referencedFragment.requireContext(),
                                            dialogMessage
                                        )
                                    }
                                }
                            }
                        } catch (e: UnsupportedEncodingException) {
                            e.printStackTrace()
                        } catch (e: JsonSyntaxException) {
                            e.printStackTrace()
                        }
                    } // else nothing need to do
                }
            }
        }
    }
}
