/*
 * Click listener that dismisses the AppCompat AlertDialog given at construction.
 */
package com.garlenex.fourSecure.mainfragment

import android.view.View

class WarningDismissListener(private val dialog: androidx.appcompat.app.AlertDialog) : View.OnClickListener {

    override fun onClick(v : View) {
        dialog.dismiss()
    }

}
