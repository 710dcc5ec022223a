/*
 * Moves focus to the next MAC address field once two characters are typed into the current one,
 * chaining mMac1 through mMac6.
 */
package com.garlenex.fourSecure.register

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

internal class MacAdvanceWatcher(private val edittext: EditText?, private val fragment: RegisterUserFragment2) : TextWatcher {
    override fun beforeTextChanged(seq: CharSequence, i: Int, i2: Int, i3: Int) {}
    override fun onTextChanged(seq: CharSequence?, i: Int, i2: Int, i3: Int) {}
    override fun afterTextChanged(editable: Editable?) {
        // Any length other than two, such as after deleting a character, leaves focus where it is.
        if (editable == null || editable.length != 2) {
            return
        }
        if (edittext === fragment.mMac1) {
            fragment.mMac2.requestFocus()
        } else if (edittext === fragment.mMac2) {
            fragment.mMac3.requestFocus()
        } else if (edittext === fragment.mMac3) {
            fragment.mMac4.requestFocus()
        } else if (edittext === fragment.mMac4) {
            fragment.mMac5.requestFocus()
        } else {
            fragment.mMac6.requestFocus()
        }
    }

}
