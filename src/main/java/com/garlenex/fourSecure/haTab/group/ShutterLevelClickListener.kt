/*
 * Sends the group shutter command with a level taken from the group's tag data. The group is
 * looked up in mGroups at mPosition when the click happens, so the command follows whatever
 * position the fragment holds at that moment. The reply goes to ShutterLevelResponseListener and
 * failures go to ShutterLevelErrorListener.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.helpers.Helper

import org.json.JSONException
import org.json.JSONObject

internal class ShutterLevelClickListener(private val fragment: GroupListFragment) : View.OnClickListener {
    override fun onClick(v: View?) {

        val currentGroup = fragment.mGroups[fragment.mPosition]
        val tagGroupId = currentGroup.mId
        val jsonValues = JSONObject()
        val tagData = fragment.getTagData(currentGroup)
        try {
            jsonValues.put("tagGroup_id", tagGroupId)
            jsonValues.put("switch", 1.toString())
            // The stored shutter value is parsed as an integer, multiplied by ten and sent as a
            // string, so "7" is sent as "70". The switch field is sent as "1".
            jsonValues.put("level", (Integer.parseInt(tagData!!.shutter) * 10).toString())
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        fragment.sendRESTCommand(
            HomePortalCommands.GROUP_GROUP_SHUTTER_POST,
            GlobalInfo.sToken,
            jsonValues,
            ShutterLevelResponseListener(this, fragment, true),
            ShutterLevelErrorListener(this, fragment, true, HomePortalCommands.GROUP_GROUP_SHUTTER_POST),
            true,
            null
        )
    }
}
