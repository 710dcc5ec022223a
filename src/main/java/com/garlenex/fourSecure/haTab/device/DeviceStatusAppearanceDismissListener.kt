/*
 * Closes the given dialog whenever the view it is attached to is clicked.
 */
package com.garlenex.fourSecure.haTab.device

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class DeviceStatusAppearanceDismissListener(private val dialog: AlertDialog) : View.OnClickListener
{
    override fun onClick(view: View)
    {
        dialog.dismiss()
    }
}
