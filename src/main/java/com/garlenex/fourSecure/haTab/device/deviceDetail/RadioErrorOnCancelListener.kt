/*
 * Singleton cancel listener; a cancelled dialog using it triggers no further work.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.DialogInterface

internal object RadioErrorOnCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {}
}
