/*
 * Sends the group shutter command with switch set to "1" for the group at the fragment's current
 * position. The group is read when the click happens, and replies and failures go to the matching
 * SwitchOn listeners.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.helpers.Helper

import org.json.JSONException
import org.json.JSONObject

internal class ShutterSwitchOnClickListener(private val fragment: GroupListFragment) : View.OnClickListener {
    override fun onClick(v: View?) {

        // The group is read from mGroups at mPosition at click time, so it follows the fragment's
        // current selection.
        val currentGroup = fragment.mGroups[fragment.mPosition]
        val tagGroupId = currentGroup.mId
        val jsonValues = JSONObject()
        fragment.getTagData(currentGroup)
        try {
            jsonValues.put("tagGroup_id", tagGroupId)
            // A JSONException is only logged, and the request is still sent.
            jsonValues.put("switch", "1")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        fragment.sendRESTCommand(HomePortalCommands.GROUP_GROUP_SHUTTER_POST, GlobalInfo.sToken, jsonValues,
                ShutterSwitchOnResponseListener(this, fragment, true),
                ShutterSwitchOnErrorListener(this, fragment, true, HomePortalCommands.GROUP_GROUP_SHUTTER_POST),
                true, null)
    }
}
