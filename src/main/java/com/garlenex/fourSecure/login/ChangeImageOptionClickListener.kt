/*
 * Reacts to a choice in an image-source list by comparing the chosen string with localized
 * resource strings. The photo option passes a camera permission check and then a camera feature
 * check; the gallery option sends the gallery intent; any other string does nothing.
 */
package com.garlenex.fourSecure.login

import android.content.DialogInterface
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

internal class ChangeImageOptionClickListener(private val builder: AlertDialog.Builder, private val options: ArrayList<*>,
                                              private val adapter: PanelSelectionFragment.PanelListAdapter) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, index: Int) {
        dialog.dismiss()
        val option = options[index] as String
        if (option == UIHelper.getResString(R.string.v2_ha_room_take_a_photo)) {
            // Without camera permission, this only requests it and returns, so no photo is taken
            // from this tap.
            if (!adapter.hadCameraPermission()) {
                adapter.requestCameraPermission()
                return
            } else {
                if (builder.context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    adapter.dispatchTakePictureIntent()
                }
            }
        } else if (option == UIHelper.getResString(R.string.v2_ha_room_choose_from_gallery)) {
            adapter.sendGalleryIntent()
        }
    }
}
