/*
 * Moves focus across the last MAC fields once two characters are entered. From mMac4 it goes to
 * mMac5, and from any other watched field it goes to mMac6.
 */
package com.garlenex.fourSecure.register

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

internal class MacTailAdvanceWatcher(private val edittext: EditText?, private val fragment: RegisterUserFragment2) : TextWatcher {
    override fun beforeTextChanged(seq: CharSequence, i: Int, i2: Int, i3: Int) {}
    override fun onTextChanged(seq: CharSequence?, i: Int, i2: Int, i3: Int) {}
    override fun afterTextChanged(editable: Editable?) {
        // Only a length of exactly two moves focus, so deleting a character leaves focus in place.
        if (editable == null || editable.length != 2) {
            return
        }
        if (edittext === fragment.mMac4) {
            fragment.mMac5.requestFocus()
        } else {
            fragment.mMac6.requestFocus()
        }
    }

}
