/*
 * Closes the AlertDialog passed in at construction whenever the attached view is clicked.
 */
package com.garlenex.fourSecure.mainfragment

import android.view.View

import androidx.appcompat.app.AlertDialog

internal class WarningDialogDismissListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
