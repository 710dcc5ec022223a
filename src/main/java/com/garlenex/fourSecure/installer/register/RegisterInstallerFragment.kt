/*
 * Runs the installer sign-up screen: it wires the form fields, a terms checkbox, an optional
 * country-code spinner and a submit button, then posts the form as JSON. The submit button is
 * enabled only while the terms box is checked, and a click runs the validators in a fixed order.
 * The first failure shows a toast and stops; if all pass, doPostRegisterInstaller sends
 * REGISTER_INSTALLER_POST through sendRESTCommand. A successful reply stores RegisterData and puts
 * RegisterInstallerVerifyFragment on top of this hidden fragment. mCountryCode is set by the
 * spinner and read when the request body is built, and the keyboard mode follows whether this
 * fragment is visible.
 */
package com.garlenex.fourSecure.installer.register

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import com.garlenex.fourSecure.installer.RegisterData
import com.garlenex.fourSecure.installer.registerData
import com.garlenex.fourSecure.register.CountryCodeAdapter
import com.garlenex.fourSecure.register.CountryInfo
import com.garlenex.fourSecure.register.OnGetStaticCountryCodeListener
import com.garlenex.fourSecure.register.getCountriesByDealerId

import org.json.JSONException
import org.json.JSONObject

class RegisterInstallerFragment : CommandFragment() {

    companion object {
        private val TAG = RegisterInstallerFragment::class.java.simpleName
    }

    private lateinit var mUserIdEditText: EditText
    private lateinit var mPasswordEditText: EditText
    private lateinit var mConfirmPasswordEditText: EditText
    private lateinit var mUsernameEditText: EditText
    private lateinit var mEmailEditText: EditText
    private lateinit var mPhoneEditText: EditText

    private lateinit var mToS: TextView
    private lateinit var mAgreesTerms: CheckBox

    private lateinit var mCountryCodeSpinner: Spinner

    private lateinit var mSubmitButton: Button

    /**
     * Stays an empty string until the spinner reports a selection, and is sent exactly as it is,
     * so a form sent with no country chosen carries "" as country_code.
     */
    private var mCountryCode = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.fragment_new_installer, container, false).apply {

                // Without this flag onCreateOptionsMenu is never called, and the cancel button
                // would not appear.
                setHasOptionsMenu(true)

                // initButtons runs before initOthers so mSubmitButton is already assigned by the
                // time the terms checkbox listener can use it.
                initButtons(this)
                initEditTextFields(this)
                initOthers(this)

                // ADJUST_PAN pans the window so the focused field stays above the soft keyboard,
                // but only while this form is the visible fragment.
                if (!isHidden) {
                    activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                }
            }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Once hidden, for example after the verify screen is added on top, the mode goes back to
        // unspecified so the next screen is not forced to pan; showing the form again restores the
        // pan mode.
        val softInputType = if (!hidden) WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN else WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED
        activity?.window?.setSoftInputMode(softInputType)
    }

    private fun initButtons(v: View) {
        mSubmitButton = v.findViewById(R.id.confirm_button) as Button
        // The button starts disabled, so the dim filter is applied at once;
        // checkInfoForEnablingSubmitButton later switches between this same filter and white.
        mSubmitButton.isEnabled = false
        if (!mSubmitButton.isEnabled) {
            mSubmitButton.background.setColorFilter(Color.parseColor("#99ffffff"), PorterDuff.Mode.MULTIPLY)
        }
        mSubmitButton.setOnClickListener {
            //validation check
            try {
                // The fields are checked in this order: user id, password, confirmation, name,
                // email; the phone number is not checked.
                val userId = mUserIdEditText.text.toString()
                userId.validated(ValidatorType.username)
                // The password rule takes its digit setting from the current flavor, and the
                // string returned here is what the confirmation is compared against.
                val regPassword: String = mPasswordEditText.text.toString()
                        .validated(ValidatorType.password, FlavorFactory.getFlavorInstance().newUserDigits())
                //confirm password
                val confirmPassword: String = mConfirmPasswordEditText.text.toString()
                confirmPassword.validated(ValidatorType.confirmPassword(regPassword))
                val username = mUsernameEditText.text.toString()
                username.validated(ValidatorType.normal)
                //Phone Number is optional
                val email = mEmailEditText.text.toString()
                email.validated(ValidatorType.email)

            } catch (e: ValidationException.IsEmptyException) {
                // Each of the five handlers logs the message, shows it as a toast and returns from
                // the click lambda, so no request goes out.
                LogUtils.d(TAG, e.message ?: "")
                e.message?.let { UIHelper.showToast(it) }
                return@setOnClickListener
            } catch (e: ValidationException.LengthLimitException) {
                LogUtils.d(TAG, e.message ?: "")
                e.message?.let { UIHelper.showToast(it) }
                return@setOnClickListener
            } catch (e: ValidationException.InvalidFormatException) {
                LogUtils.d(TAG, e.message ?: "")
                e.message?.let { UIHelper.showToast(it) }
                return@setOnClickListener
            } catch (e: ValidationException.ContainsSpecialCharException) {
                LogUtils.d(TAG, e.message ?: "")
                e.message?.let { UIHelper.showToast(it) }
                return@setOnClickListener
            } catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
                LogUtils.d(TAG, e.message ?: "")
                e.message?.let { UIHelper.showToast(it) }
                return@setOnClickListener
            }
            // Reached only when every validator above returned without throwing.
            doPostRegisterInstaller()
        }
    }

    private fun initEditTextFields(v: View) {
        mUserIdEditText = v.findViewById(R.id.user_id_text_field) as EditText
        mPasswordEditText = v.findViewById(R.id.password_text_field) as EditText
        mConfirmPasswordEditText = v.findViewById(R.id.confirm_password_text_field) as EditText
        mUsernameEditText = v.findViewById(R.id.username_text_field) as EditText
        mEmailEditText = v.findViewById(R.id.email_text_field) as EditText
        mPhoneEditText = v.findViewById(R.id.phone_text_field) as EditText
    }

    private fun checkInfoForEnablingSubmitButton() {
        // Only the checkbox decides this; an empty form can still be submitted, and validation
        // then rejects it on click.
        mSubmitButton.isEnabled = mAgreesTerms.isChecked
        when (mSubmitButton.isEnabled) {
            // Multiplying by white leaves the background colors as they are, which clears the dim
            // filter.
            true -> mSubmitButton.background.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)
            false -> mSubmitButton.background.setColorFilter(Color.parseColor("#99ffffff"), PorterDuff.Mode.MULTIPLY)
        }
    }

    private fun initOthers(v: View) {
        mAgreesTerms = v.findViewById(R.id.agree_terms_checkBox) as CheckBox
        mAgreesTerms.setOnCheckedChangeListener { buttonView, isChecked -> checkInfoForEnablingSubmitButton() }
        // The anchor tag becomes a clickable span through fromHtml, and LinkMovementMethod makes
        // that span react to taps.
        val url = "<a href=" + getString(R.string.tos_link) + ">" + getString(R.string.v2_terms_and_conditions) + "</a>"
        mToS = v.findViewById(R.id.tos_label) as TextView
        mToS.movementMethod = LinkMovementMethod.getInstance()
        // API 24 and later need the flags overload; older releases only have the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mToS.text = Html.fromHtml(url, Html.FROM_HTML_MODE_LEGACY)
        } else {
            mToS.text = Html.fromHtml(url)
        }

        // When the flavor does not load countries by API, the spinner field is never assigned and
        // mCountryCode stays empty; only initCountryCodeSpinner touches that field.
        if (FlavorFactory.getFlavorInstance().isGotCountriesByApi) {
            initCountryCodeSpinner(v)
        }
    }

    private fun initCountryCodeSpinner(v: View) {
        mCountryCodeSpinner = v.findViewById(R.id.countrycode_spinner) as Spinner
        // The adapter starts empty and is filled only when the country request below answers.
        val countryCodeAdapter = CountryCodeAdapter(context, R.layout.spinner_register_phone, android.R.id.text1)
        mCountryCodeSpinner.adapter = countryCodeAdapter
        mCountryCodeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Keeps the code of the picked CountryInfo; onNothingSelected leaves the last
                // value in place.
                mCountryCode = (parent.getItemAtPosition(position) as CountryInfo).code
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        // The request is asynchronous, so the spinner may show no entries until onResponse hands
        // the list to the adapter.
        getCountriesByDealerId(this, object : OnGetStaticCountryCodeListener {
            override fun onResponse(countryInfoList: ArrayList<CountryInfo>) {
                countryCodeAdapter.setData(countryInfoList)
            }

            // A failed request leaves the list empty and mCountryCode at "".
            override fun onErrorResponse(volleyError: VolleyError, command: String) {

            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_cancel_button, menu)
        val menuItem = menu.findItem(R.id.cancel_button)
        // The item is forced visible after the menu resource is inflated.
        menuItem?.isVisible = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.cancel_button) {
            // After the exit dialog is shown, the call still falls through to super, and super's
            // result is returned.
            UIHelper.showExitWizzardDialog(this)
        }
        return super.onOptionsItemSelected(item)
    }

    private fun doPostRegisterInstaller() {
        val command = HomePortalCommands.REGISTER_INSTALLER_POST

        val json = JSONObject()
        // If a put throws, the trace is logged and the request is still sent with the keys added
        // up to that point.
        try {
            json.put("user_id", mUserIdEditText.text.toString())
            val password = mPasswordEditText.text.toString()
            val confirmPassword = mConfirmPasswordEditText.text.toString()
            json.put("password", password)
            json.put("confirm_password", confirmPassword)
            json.put("name", mUsernameEditText.text.toString())
            json.put("email", mEmailEditText.text.toString())
            json.put("country_code", mCountryCode)
            json.put("phone_number", mPhoneEditText.text.toString())
            // The same default language is sent for both language and ui_language.
            json.put("language", Helper.getDefaultLanguage())
            json.put("ui_language", Helper.getDefaultLanguage())
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        val response = object : VolleyResponseListener(this, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject,
                                           referencedFragment: CommandFragment) {
                // The verify screen opens only when this check on the response body returns true.
                if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    val jsonData = responseJsonObject.getJSONObject("data")
                    // A missing key gives "" instead of throwing, so RegisterData can hold empty
                    // values.
                    val userId = jsonData.optString("user_id", "")
                    val email = jsonData.optString("email", "")

                    // Kept in the shared top-level registerData.
                    registerData = RegisterData(userId, email)

                    // Using add plus hide, not replace, keeps this fragment and its typed text
                    // alive. Popping the back stack shows it again and onHiddenChanged restores
                    // the pan mode.
                    with(requireActivity().supportFragmentManager) {
                        beginTransaction()
                                .setCustomAnimations(
                                        R.anim.enter_from_right,  // enter
                                        R.anim.exit_to_left,  // exit
                                        R.anim.enter_from_left,   // popEnter
                                        R.anim.exit_to_right)  // popExit
                                .add(R.id.fragment_container, RegisterInstallerVerifyFragment(), RegisterInstallerVerifyFragment::class.java.name)
                                .addToBackStack(RegisterInstallerVerifyFragment::class.java.name)
                                .hide(this@RegisterInstallerFragment)
                                .commit()
                    }
                }
            }
        }
        // A toast appears only when ErrorHandler maps the Volley error for this command to a
        // non-null message; otherwise the failure passes silently here.
        val error = object : VolleyErrorListener(this@RegisterInstallerFragment, true, command) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                val errorMsg = ErrorHandler.getErrorResponse(volleyError, command)
                if (errorMsg != null)
                    UIHelper.showToast(errorMsg.message)
            }
        }

        // Both listeners are bound to this fragment, and the body is the JSON built above.
        sendRESTCommand(command, null, json, response, error, true, null)
    }
}
