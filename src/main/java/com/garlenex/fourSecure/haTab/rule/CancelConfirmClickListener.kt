/*
 * On Yes, sets RESULT_CANCELED with an empty Intent before finishing, so the activity that started
 * the editor sees a cancellation rather than a result.
 */
package com.garlenex.fourSecure.haTab.rule

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent

internal class CancelConfirmClickListener(private val owner: CancelClickListener) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        owner.fragment.requireActivity().setResult(Activity.RESULT_CANCELED, Intent())
        owner.fragment.finishCurrentActivity()
    }
}
