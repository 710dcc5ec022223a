/*
 * Click listener that cancels the given dialog, which also runs any cancel listener attached to
 * it.
 */
package com.garlenex.fourSecure.login

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class WarningDialogCancelListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.cancel()
    }
}
