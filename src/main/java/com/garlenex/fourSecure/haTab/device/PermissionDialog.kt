/*
 * Builds a one-button dialog telling the user the device cannot be deleted.
 */
package com.garlenex.fourSecure.haTab.device

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

internal class PermissionDialog (private val manager: DeviceListAdapterDelegate.DialogManager) : () -> AlertDialog
{
    override fun invoke():AlertDialog
    {
        val builder = AlertDialog.Builder(manager.delegate.mCommandFragment.context)
        builder.setMessage(
            UIHelper.getResString(
                R.string.v2_mg_device_cannot_delete
            )
        )
        builder.setPositiveButton(R.string.v2_ok, DialogInterface.OnClickListener { dialog, _ ->
            if (dialog != null)
                dialog.dismiss()
        })
        val dialog = builder.create()
        // Back presses and outside touches are ignored, so only OK closes the dialog.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }
}
