/*
 * Asks the user to confirm leaving the condition editor. Only Yes has a handler, and it goes to
 * CancelConfirmClickListener.
 */
package com.garlenex.fourSecure.haTab.rule

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.garlenex.fourSecure.R

internal class CancelClickListener(val fragment: EditConditionFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        val builder = AlertDialog.Builder(fragment.context)
        builder.setTitle("")
        builder.setMessage(R.string.v2_mg_confirm_cancel)
        builder.setPositiveButton(R.string.v2_yes, CancelConfirmClickListener(this))
        val d = builder.create()
        // The dialog is kept in the fragment's mDialogs list alongside its other dialogs.
        fragment.mDialogs.add(d)
        d.show()
        // No negative button is set, so the dialog is dismissed by a back press or a touch outside
        // it.
        d.setCancelable(true)
        d.setCanceledOnTouchOutside(true)
    }
}
