package com.garlenex.fourSecure.register

import android.os.Build
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.RegisterUser

class RegisterUserFragment2 : CommandFragment() {

    lateinit var mUsernameEditText: EditText

    lateinit var mPasswordEditText: EditText

    lateinit var mConfirmPasswordEditText: EditText

    lateinit var mEmailEditText: EditText

    lateinit var mMobilePhoneEditText: EditText

    lateinit var mMac4: EditText

    lateinit var mMac5: EditText

    lateinit var mMac6: EditText

    lateinit var mWrongUserIDTextView: TextView

    private lateinit var mWrongPasswordTextView: TextView

    private lateinit var mWrongConfirmPWTextView: TextView

    private lateinit var mWrongEmailTextView: TextView

    private lateinit var mWrongMobileTextView: TextView

    private lateinit var mLanguageSpinner: Spinner

    private lateinit var mWrongPanelNameTextView: TextView

    private lateinit var mWrongMacTextView: TextView

    private lateinit var mAgreesTerms: CheckBox

    private lateinit var mToS: TextView

    private lateinit var mPrivacyLink: TextView

    var mRegisterUser: RegisterUser? = null

    lateinit var mDeviceNameEditText: EditText

    private lateinit var mAllowNotice: CheckBox

    /**
     * Requires mRegisterUser to be non-null before this runs, since the language and notice flag
     * are written into it here.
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
        // Each of the four fields gets its own watcher, so any edit re-runs the whole page-three
        // check, not just the one for that field.
        listOfPageThreeEditText.forEach { et ->
            et.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // The check also shows or hides the error labels, so errors appear as soon as
                    // the user types in any page-three field, not only on submit.
                    if (doCheckPageThreeEditText() == true) {
                        mBtnNext!!.isEnabled = true
                        mBtnNext!!.alpha = 1.0f
                    } else {
                        mBtnNext!!.isEnabled = false
                        // A failing page leaves the Next button disabled and dimmed to 0.1 alpha
                        // rather than hidden.
                        mBtnNext!!.alpha = 0.1f
                    }
                }

                override fun afterTextChanged(s: Editable?) {
                    when (et) {
                        mDeviceNameEditText -> s?.let {
                            // Truncation edits the Editable inside afterTextChanged, which fires
                            // the watchers again; on that second pass the length equals the limit,
                            // so nothing more is deleted.
                            if (it.length > mDeviceNameLengthLimit) {
                                it.delete(mDeviceNameLengthLimit, it.length)
                            }
                        }
                        mMac4 -> s?.let {
                            // Focus moves only when the length is exactly 4, so pasting a longer
                            // value does not advance. mMac6 has no branch because it is the last
                            // field.
                            if (it.length == 4) {
                                mMac5.requestFocus()
                            }
                        }
                        mMac5 -> s?.let {
                            if (it.length == 4) {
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
        // The language must be set before the links below are built, because both link URLs are
        // derived from it.
        mRegisterUser!!.mLanguage = getDefaultLanguage()
        //------------------ToS/Privovy Text Start-------------------------------
        val mFirstTailoredToS = ("<a href=" +
            getBasicTosLink(mRegisterUser!!.mLanguage) + ">" +
            getString(R.string.v2_terms_and_conditions) +
            "</a>")

        val mFirstTailoredPrivacy = ("<a href=" +
            getPrivacyLink(mRegisterUser!!.mLanguage) + ">" +
            getString(R.string.v2_privacy_notice) +
            "</a>")

        // Without LinkMovementMethod the anchor would render but taps would not open the link.
        mToS!!.movementMethod = LinkMovementMethod.getInstance()
        // FROM_HTML_MODE_LEGACY requires API 24; older devices fall back to the single-argument
        // overload.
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
        // mNotice is written only when the box changes. If it is never toggled, it keeps whatever
        // value RegisterUser already held.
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
        // These are live Editables, not copies, so the nested checks read the current text when
        // they run.
        val userNameText = mUsernameEditText.text
        val pwdText = mPasswordEditText.text
        var isUserNameCorrect = true
        var isPasswordCorrect = true
        var isEmailCorrect = true
        var isPasswordMatch = true
        var isMobilePhoneCorrect = true
        // Every check runs unconditionally, with no short-circuit, so all error labels are
        // refreshed in one pass. Empty input gets the "required" message, and 1 to 7 characters
        // get "too short".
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

        fun comparePassword() {
            val mPasswordText = pwdText.toString()
            val mConfirmPasswordText = mConfirmPasswordEditText.text.toString()
            // Two empty fields count as a match. An empty password is still rejected by
            // PasswordSetting.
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

        fun mobileEditTextSetting() {
            // The only mobile rule is non-empty; no format is checked here.
            if (mMobilePhoneEditText.text.isEmpty()) {
                isMobilePhoneCorrect = false
                mWrongMobileTextView.visibility = View.VISIBLE
            } else {
                isMobilePhoneCorrect = true
                mWrongMobileTextView.visibility = View.GONE
            }
        }

        comparePassword()
        emailEdittextSetting()
        mobileEditTextSetting()
        // The result is combined only after all checks have updated their labels.
        return isUserNameCorrect && isPasswordCorrect && isEmailCorrect && isMobilePhoneCorrect && isPasswordMatch
    }

    private fun doCheckPageThreeEditText(): Boolean {
        val macAdress4 = mMac4.text
        val macAdress5 = mMac5.text
        val macAdress6 = mMac6.text
        val deviveNameText = mDeviceNameEditText.text
        var isMacCorrect = true
        var isPanelNameCorrect = true
        fun MacSetting() {
            // Each MAC part only needs to be non-empty. A part shorter than 4 characters still
            // passes.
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

        // Both checks run before the result is combined, so both error labels stay current.
        MacSetting()
        DeviceNameSetting()
        return isPanelNameCorrect && isMacCorrect
    }
}
