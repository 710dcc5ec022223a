/*
 * Prepares the rename dialog each time it is shown: it fills the name field with the panel's
 * current name, focuses the field and shows the soft keyboard, then wires the submit button. On
 * submit, a name that is too long shows a toast and keeps the dialog open; otherwise the dialog
 * closes and the new name is sent for the panel's MAC.
 */
package com.garlenex.fourSecure.login

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

internal class EditPanelNameShowListener(private val adapter: PanelSelectionFragment.PanelListAdapter,
                                         private val view: View, private val panelInfo: PanelSelectionFragment.PanelInfo,
                                         private val buttonSubmit: Button,
                                         private val dialog: AlertDialog) : DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface) {
        val panelNameEditText = view.findViewById<EditText>(R.id.panel_name_edit_text)
        panelNameEditText.setText(panelInfo.name)
        panelNameEditText.requestFocus()
        UIHelper.showSoftKeyboard((adapter.fragment.requireActivity()), panelNameEditText)
        buttonSubmit.setOnClickListener {
            // The limit is inclusive: a name exactly TEXT_MAXIMUM_LENGTH characters long is
            // accepted, and one more character is rejected.
            if (panelNameEditText.text.length > adapter.TEXT_MAXIMUM_LENGTH) {
                val hintText = adapter.fragment.getString(R.string.v2_mg_max_limit_length)
                UIHelper.showToast(hintText)
            } else {
                dialog.dismiss()
                adapter.doPutPanelsPanelNames(panelInfo.mac, panelNameEditText.text.toString())
            }
        }
    }
}
