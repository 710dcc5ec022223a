/*
 * Sends the group shutter command with switch set to "2" for the group at the fragment's current
 * position. The group is read when the click happens, and replies and failures go to the matching
 * SwitchStop listeners.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.Group

import org.json.JSONException
import org.json.JSONObject

internal class ShutterSwitchStopClickListener(private val fragment: GroupListFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The group id is read from mGroups at mPosition at click time, not when the listener is
        // created.
        val tagGroupId = (fragment.mGroups[fragment.mPosition] as Group).mId
        val jsonValues = JSONObject()
        try {
            jsonValues.put("tagGroup_id", tagGroupId)
            jsonValues.put("switch", "2")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        fragment.sendRESTCommand(HomePortalCommands.GROUP_GROUP_SHUTTER_POST, GlobalInfo.sToken, jsonValues,
                ShutterSwitchStopResponseListener(this, fragment, true),
                ShutterSwitchStopErrorListener(this, fragment, true, HomePortalCommands.GROUP_GROUP_SHUTTER_POST),
                true, null)
    }
}
