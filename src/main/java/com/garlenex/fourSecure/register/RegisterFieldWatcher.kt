/*
 * Copies each edit in the registration form's text fields into the matching property of the
 * fragment's mRegisterUser, so the model holds the latest typed value. The watcher finds its field
 * by comparing references with the fragment's views. A field not listed in the chain is ignored.
 */
package com.garlenex.fourSecure.register

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

internal class RegisterFieldWatcher(private val edittext: EditText?, private val fragment: RegisterUserFragment2) : TextWatcher {
    override fun beforeTextChanged(seq: CharSequence, i: Int, i2: Int, i3: Int) {}
    override fun onTextChanged(seq: CharSequence?, i: Int, i2: Int, i3: Int) {}
    override fun afterTextChanged(editable: Editable?) {
        // The value is read from the fragment's view, not from editable. mRegisterUser must be
        // non-null, or the !! throws.
        if (edittext === fragment.mPasswordEditText) {
            fragment.mRegisterUser!!.mUserPW = fragment.mPasswordEditText.text.toString()
        } else if (edittext === fragment.mConfirmPasswordEditText) {
            fragment.mRegisterUser!!.mUserConfirmPW = fragment.mConfirmPasswordEditText.text.toString()
        } else if (edittext === fragment.mEmailEditText) {
            fragment.mRegisterUser!!.mEmail = fragment.mEmailEditText.text.toString()
        } else if (edittext === fragment.mCountryCodeEditText) {
            fragment.mRegisterUser!!.mCountryCode = fragment.mCountryCodeEditText.text.toString()
        } else if (edittext === fragment.mMobilePhoneEditText) {
            fragment.mRegisterUser!!.mMobile = fragment.mMobilePhoneEditText.text.toString()
        } else if (edittext === fragment.mLandlineEditText) {
            fragment.mRegisterUser!!.mLandline = fragment.mLandlineEditText.text.toString()
        }
    }

}
