/*
 * Handles the rename dialog's confirm button in a fixed order: close the dialog, validate the
 * name, check uniqueness through the fragment, then send the PUT. Each rejection returns before
 * any request is sent. The request goes through the fragment's `sendRESTCommand` with the global
 * token. The success handler gets the fragment back as `referencedFragment` and, on a good answer,
 * asks `GroupsCenter` to reload the groups with the fragment's listener.
 */
package com.garlenex.fourSecure.haTab.group

import android.app.Dialog
import android.view.View
import android.widget.EditText
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.GroupsCenter
import org.json.JSONObject

/**
 * Submit of the rename dialog: a valid name, unique among the other groups of the list, is sent as
 * GROUP_GROUP_DATA_PUT {tagGroup_id, name}; on success the group list is read again.
 */
class RenameGroupSubmitListener(
    private val fragment: GroupListFragment,
    private val dialog: Dialog,
    private val editText: EditText,
    private val group: Group
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The dialog is already closed when validation runs, so a rejected name means opening the
        // dialog again; the reason is shown as a toast.
        dialog.dismiss()
        val name = editText.text.toString()
        try {
            name.validated(ValidatorType.normal)
        } catch (e: Exception) {
            // An exception without a message ends the submit with no toast.
            e.message?.let { UIHelper.showToast(it) }
            return
        }
        // The renamed group is passed along with the name, and a false result ends the submit
        // without a request.
        if (!fragment.checkNameUnique(name, group)) {
            return
        }
        val json = JSONObject()
        // The group is identified only by its `mId`; the name is the only value changed.
        json.put("tagGroup_id", group.mId)
        json.put("name", name)
        fragment.sendRESTCommand(HomePortalCommands.GROUP_GROUP_DATA_PUT, GlobalInfo.sToken, json,
            object : VolleyResponseListener(fragment, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    // An answer the check rejects stops here, and the list is not reloaded.
                    if (!CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) return
                    val f = referencedFragment as GroupListFragment
                    // If the fragment has no groups listener set, no reload is requested.
                    f.mGroupsCenterListener?.let { GroupsCenter.getInstace().requestDataUpdate(null, f, it, false) }
                }
            },
            object : VolleyErrorListener(fragment, true, HomePortalCommands.GROUP_GROUP_DATA_PUT) {
                // Network errors get no handling here beyond what the base listener does.
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
            }, true, null)
    }
}
