package com.garlenex.fourSecure.register

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.widget.Button
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType

/**
 * Second registration step. Submit validates the form fields, stops at the first failure with a
 * toast, and only then starts panel, camera or GX registration.
 */
class RegisterUserFragment2 : CommandFragment() {

    private val TAG = RegisterUserFragment2::class.java.simpleName

    // MAC or IMEI selection type
    private var mMacSelectType: Int = 0

    /**
     * Assigned in initButtons(); reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mSubmitButton: Button

    companion object {
        /**
         * Takes no arguments, so the fragment carries no state from the previous step in its
         * arguments.
         */
        fun newInstance(): RegisterUserFragment2 {
            val fragment = RegisterUserFragment2()
            return fragment
        }
    }

    /**
     * The view must contain back_button and submit_button, or the listener setup fails with a null
     * view.
     */
    private fun initButtons(view: View) {
        val backButton = view.findViewById<Button>(R.id.back_button)
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Back always shows a fresh RegisterUserFragment1. The cast fails if the fragment
                // is detached or hosted by another activity type.
                UIHelper.replaceFragmentWithAnimationBack((activity as SingleFragmentActivity), RegisterUserFragment1.newInstance())
            }
        })

        val submitButton = view.findViewById<Button>(R.id.submit_button)

        // This runs only once, at setup, so a button enabled or disabled later keeps its initial
        // tint.
        if (!submitButton.isEnabled) {
            // dim the background of a disabled button
            submitButton.background.setColorFilter(Color.parseColor("#99ffffff"), PorterDuff.Mode.MULTIPLY)
        }

        mSubmitButton = submitButton
        mSubmitButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // with the default MAC prefix only the last three MAC bytes are checked
                if (FlavorFactory.getFlavorInstance().isUsingDefaultMacPrefix() == true) {
                    // Validation stops at the first exception, so the field order here decides
                    // which message the user sees. Exception types not caught below propagate out
                    // of the click handler.
                    try {
                        // validate Username
                        mUsernameEditText.getText().toString().validated(ValidatorType.username)

                        // validate Password
                        val password = mPasswordEditText.getText().toString().validated(ValidatorType.password, FlavorFactory.getFlavorInstance().newUserDigits())

                        // validate confirm password
                        mConfirmPasswordEditText.getText().toString().validated(ValidatorType.confirmPassword(password))

                        // validate Email
                        mEmailEditText.getText().toString().validated(ValidatorType.email)

                        // Email is validated again so its validated value can feed the
                        // confirm-email comparison.
                        if (FlavorFactory.getFlavorInstance().isShowConfirmEmail() == true) {
                            // validate confirm email
                            mConfirmEmailEditText.getText().toString().validated(ValidatorType.confirmEmail(mEmailEditText.getText().toString().validated(ValidatorType.email)))
                        }

                        // validate MAC address bytes 4 to 6
                        mMac4.getText().toString().validated(ValidatorType.mac, 2, 2)
                        // Only bytes 4 to 6 are checked here; bytes 1 to 3 are not read at all in
                        // this branch.
                        mMac5.getText().toString().validated(ValidatorType.mac, 2, 2)
                        mMac6.getText().toString().validated(ValidatorType.mac, 2, 2)
                    } catch (e: ValidationException.IsEmptyException) {
                        // A null message logs an empty string and shows no toast, but the submit
                        // still stops.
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

                    // Time zone and panel address are checked only in this branch. The other
                    // branch checks MAC/IMEI, full name and phone instead.
                    if (FlavorFactory.getFlavorInstance().isShowTimeZone() == true) {
                        // check Timezone
                        val isTimeZoneRequired = Helper.isRequiredChecking(mTimeZoneSpinner.id)
                        if (isTimeZoneRequired == true) {
                            // Position 0 is treated as "nothing selected".
                            if (mTimeZoneSpinner.selectedItemPosition == 0) {
                                val requiredTimeZoneText = getString(R.string.v2_mg_timezone_required)
                                UIHelper.showToast(requiredTimeZoneText)
                                return
                            }
                        }
                    }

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

                    // City, state and zip are checked whether or not panel location is shown. Only
                    // their required setting decides, and all three share the geo-location
                    // message.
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

                    // Here _GX wins over the both-app/device-selected case. The other branch tests
                    // them in reverse order, so a _GX build in device-selected mode takes a
                    // different register call in each branch.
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
                    // Same validation chain as above, but all six MAC bytes are checked.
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

                    // mMacSelectType 0 checks the MAC and 1 checks the IMEI. Any other value skips
                    // both checks.
                    if (FlavorFactory.getFlavorInstance().isSupportImeiRegistration() == true) {
                        // check MAC address or IMEI
                        if (mMacSelectType == 0) {
                            // check MAC address
                            checkMacAddress()
                        } else if (mMacSelectType == 1) {
                            // check IMEI
                            if (mIMEIEditText.getText().toString().length == 0 || mIMEIEditText.getText().length < 15 || mIMEIEditText.getText().length > 17) {
                                // Only the length is checked. For example, 14 characters are
                                // rejected, 15 to 17 are accepted and 18 are rejected. The empty
                                // case is already covered by the lower bound.
                                val imeiErrorMsg = getString(R.string.v2_mg_invalid_format_imei)
                                UIHelper.showToast(imeiErrorMsg)
                                return
                            }
                        }
                    } else {
                        // No return follows checkMacAddress() in either branch, so the handler
                        // goes on to the later checks after it.
                        checkMacAddress()
                    }

                    if (FlavorFactory.getFlavorInstance().isShowFullName() == true) {
                        // check FirstName
                        val isFirstNameRequired = Helper.isRequiredChecking(mFirstNameEditText.id)
                        // The first name is tested before the last name, and both use the same
                        // message. An empty name passes when its field is not required.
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

                    if (FlavorFactory.getFlavorInstance().isShowPhoneNumber_ntact() == true) {
                        // check Phone Number
                        val isPhoneNumberRequired = Helper.isRequiredChecking(mPhoneNumberEditText.id)
                        // An empty phone number passes unless the field is both shown and
                        // required.
                        if (isPhoneNumberRequired == true && mPhoneNumberEditText.getText().toString().length == 0) {
                            val requiredPhoneText = getString(R.string.v2_mg_required_mobile)
                            UIHelper.showToast(requiredPhoneText)
                            return
                        }
                    }

                    // Hide Keyboard
                    UIHelper.hideSoftKeyboard(requireActivity())

                    // When neither the app type nor the register type matches, no registration
                    // call is made and the tap does nothing further.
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

}
