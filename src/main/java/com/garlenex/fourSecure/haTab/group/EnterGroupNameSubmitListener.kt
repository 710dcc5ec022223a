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
import com.garlenex.fourSecure.models.GroupsCenter
import org.json.JSONObject

/**
 * Submit of the new-group dialog: a valid, unique name is sent as GROUP_GROUP_DATA_POST {name,
 * type} with the type of the list shown; the answer's data.tagGroup_id is kept so that the next
 * group list update opens the add-devices screen of the new group.
 */
class EnterGroupNameSubmitListener(
    private val fragment: GroupListFragment,
    private val dialog: Dialog,
    private val editText: EditText
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // As in the room dialog, the dialog closes first; a rejected name is told by toast.
        dialog.dismiss()
        val name = editText.text.toString()
        try {
            name.validated(ValidatorType.normal)
        } catch (e: Exception) {
            e.message?.let { UIHelper.showToast(it) }
            return
        }
        if (!fragment.checkNameUnique(name, null)) {
            return
        }
        val json = JSONObject()
        json.put("name", name)
        json.put("type", groupTypeOf(fragment.mType))
        fragment.sendRESTCommand(HomePortalCommands.GROUP_GROUP_DATA_POST, GlobalInfo.sToken, json,
            object : VolleyResponseListener(fragment, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    if (!CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) return
                    val f = referencedFragment as GroupListFragment
                    f.addGroupID = responseJsonObject.optJSONObject("data")?.optString("tagGroup_id") ?: ""
                    f.bAddGroup = f.addGroupID.isNotEmpty()
                    f.mGroupsCenterListener?.let { GroupsCenter.getInstace().requestDataUpdate(null, f, it, false) }
                }
            },
            object : VolleyErrorListener(fragment, true, HomePortalCommands.GROUP_GROUP_DATA_POST) {
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
            }, true, null)
    }

    companion object {
        /** The inverse of String.toGroupIndex(): 0 switch ... 5 thermostat. */
        fun groupTypeOf(index: Int): String = when (index) {
            1 -> "dimmer"
            2 -> "hue"
            3 -> "shutter"
            4 -> "radiator"
            5 -> "thermostat"
            else -> "switch"
        }
    }
}
