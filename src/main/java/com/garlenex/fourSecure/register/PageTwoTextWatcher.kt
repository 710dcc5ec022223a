/*
 * Copies each page-two text field into the fragment's shared mRegisterUser after every edit, at
 * any length, so the record always follows what the fields show. One watcher is built per EditText
 * and picks the property to write by comparing its own field with the fragment's fields.
 */
package com.garlenex.fourSecure.register

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class PageTwoTextWatcher(
    private val edittext: EditText,
    private val fragment: RegisterUserFragment2
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        if (s == null)
            return
        // A field that matches no branch changes nothing, and mRegisterUser must be set before the
        // first edit or the !! throws.
        if (edittext == fragment.mFirstNameEditText)
            fragment.mRegisterUser!!.mFirstName = fragment.mFirstNameEditText.text.toString()
        else if (edittext == fragment.mLastNameEditText)
            fragment.mRegisterUser!!.mLastName = fragment.mLastNameEditText.text.toString()
        else if (edittext == fragment.mStreetAddressEditText)
            fragment.mRegisterUser!!.mStreetAddress = fragment.mStreetAddressEditText.text.toString()
        else if (edittext == fragment.mStateEditText)
            fragment.mRegisterUser!!.mState = fragment.mStateEditText.text.toString()
        else if (edittext == fragment.mZIPcodeEditText)
            fragment.mRegisterUser!!.mZipCode = fragment.mZIPcodeEditText.text.toString()

    }
}
