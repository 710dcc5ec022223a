package com.garlenex.fourSecure.haTab.group

import android.app.Dialog
import android.view.View

/** Cancel of the new-group dialog: closes it, nothing is sent. */
class EnterGroupNameCancelListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
