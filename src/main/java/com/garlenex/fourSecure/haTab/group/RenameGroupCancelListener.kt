package com.garlenex.fourSecure.haTab.group

import android.app.Dialog
import android.view.View

/** Cancel of the rename dialog: closes it, the name stays. */
class RenameGroupCancelListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
