/*
 * Click listener that dismisses the dialog it was built with.
 */
package com.garlenex.fourSecure.login

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class DismissClickListener(private val dialog: AlertDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
