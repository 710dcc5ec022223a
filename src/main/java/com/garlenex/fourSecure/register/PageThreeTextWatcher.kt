package com.garlenex.fourSecure.register

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * The device name is stored at any length. A MAC field acts only when it holds exactly two
 * characters, so other lengths leave mRegisterUser unchanged. Reaching two in mMac4 or mMac5 moves
 * focus onward, and mMac6 ends the chain.
 */
class PageThreeTextWatcher(
    private val edittext: EditText,
    private val fragment: RegisterUserFragment2
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        if (s == null || (s.length != 2 && edittext != fragment.mDeviceNameEditText))
            return
        if (edittext == fragment.mDeviceNameEditText)
            fragment.mRegisterUser!!.mPanelName = fragment.mDeviceNameEditText.text.toString()
        else if (edittext == fragment.mMac4) {
            fragment.mRegisterUser!!.mMac4 = fragment.mMac4.text.toString()
            fragment.mMac5.requestFocus()
        } else if (edittext == fragment.mMac5) {
            fragment.mRegisterUser!!.mMac5 = fragment.mMac5.text.toString()
            fragment.mMac6.requestFocus()
        } else if (edittext == fragment.mMac6) {
            fragment.mRegisterUser!!.mMac6 = fragment.mMac6.text.toString()
        }
    }
}
