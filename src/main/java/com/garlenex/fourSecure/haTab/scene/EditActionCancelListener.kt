package com.garlenex.fourSecure.haTab.scene

import android.app.AlertDialog
import android.view.View
import com.garlenex.fourSecure.R

/**
 * Shows a yes-only dialog asking whether to cancel the action edit, with
 * EditActionCancelConfirmListener handling yes; the dialog is added to the fragment's mDialogs and
 * can be dismissed by back or an outside touch.
 */
internal class EditActionCancelListener(val fragment: EditActionFragment, anchorView: View) : View.OnClickListener {

    override fun onClick(v: View?) {
        val builder = AlertDialog.Builder(fragment.context)
        builder.setTitle("")
        builder.setMessage(R.string.v2_mg_confirm_cancel)
        builder.setPositiveButton(R.string.v2_yes, EditActionCancelConfirmListener(this))
        val dialog  = builder.create()
        fragment.mDialogs.add(dialog)
        dialog.show()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
    }
}
