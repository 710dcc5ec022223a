/*
 * Cancel listener that ticks the given checkbox and then dismisses the given dialog. It ignores
 * the dialog interface it is passed.
 */
package com.garlenex.fourSecure.login

import android.content.DialogInterface
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog

internal class WarningDialogOnCancelListener(private val checkBox: CheckBox, private val dialog: AlertDialog) : DialogInterface.OnCancelListener {
    override fun onCancel(dialogInterface: DialogInterface?) {
        checkBox.isChecked = true
        dialog.dismiss()
    }
}
