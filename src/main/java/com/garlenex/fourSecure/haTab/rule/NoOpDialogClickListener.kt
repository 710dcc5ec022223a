/*
 * Shared instance for dialog buttons that should do nothing when clicked.
 */
package com.garlenex.fourSecure.haTab.rule

import android.content.DialogInterface

internal object NoOpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {}
}
