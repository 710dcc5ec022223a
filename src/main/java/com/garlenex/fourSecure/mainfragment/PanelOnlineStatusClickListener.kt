/*
 * A dialog button listener whose onClick ignores both the dialog and the pressed button.
 */
package com.garlenex.fourSecure.mainfragment

import android.content.DialogInterface

/**
 * Click listener that does nothing
 */
internal object PanelOnlineStatusClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
