/*
 * Asks the user to confirm leaving the trigger editor. On yes, it returns RESULT_CANCELED with an
 * empty Intent to the calling activity and finishes the current one.
 */
package com.garlenex.fourSecure.haTab.rule

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

internal class EditCancelClickListener(private val fragment: EditTriggerFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        val activity = fragment.requireActivity()
        // The soft keyboard is hidden before the dialog opens so it does not cover it.
        UIHelper.hideSoftKeyboard(activity)

        val dialog: AlertDialog
        val builder = AlertDialog.Builder(fragment.context)
        builder.setTitle("")
        builder.setMessage(R.string.v2_mg_confirm_cancel)
        builder.setPositiveButton(R.string.v2_yes) { _, _ ->
            fragment.requireActivity().setResult(Activity.RESULT_CANCELED, Intent())
            fragment.finishCurrentActivity()
        }
        dialog = builder.create()
        // The dialog is tracked in the fragment's mDialogs.
        fragment.mDialogs.add(dialog)
        dialog.show()
        // These flags are applied after show(), so back-press or tapping outside simply closes the
        // dialog.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
    }
}
