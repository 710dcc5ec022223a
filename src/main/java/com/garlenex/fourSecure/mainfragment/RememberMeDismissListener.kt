/*
 * Click listener that closes the platform AlertDialog it was built with.
 */
package com.garlenex.fourSecure.mainfragment

import android.app.AlertDialog
import android.view.View

class RememberMeDismissListener(private val dialog: AlertDialog) : View.OnClickListener {

    override fun onClick(v : View) {
        dialog.dismiss()
    }

}
