package com.garlenex.fourSecure.haTab.scene

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent

/**
 * Positive-button handler of the cancel confirmation dialog: it sets RESULT_CANCELED with an empty
 * intent on the fragment's activity, then asks the fragment to finish that activity.
 */
internal class EditActionCancelConfirmListener(private val listener: EditActionCancelListener) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val intent = Intent()
        listener.fragment.requireActivity().setResult(Activity.RESULT_CANCELED, intent)
        listener.fragment.finishCurrentActivity()
    }
}
