/*
 * Dialog click listener whose onClick ignores both the dialog and the button.
 */
package com.garlenex.fourSecure.healthcareTab

import android.content.DialogInterface

object NoOpOnClickListener4 : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {}
}
