/*
 * Turns a dimmer or hue group on at its saved level when the bound view is clicked. onClick reads
 * the group's tag data from the fragment, builds a JSON body with the group id, switch "1" and the
 * level, and posts it to the type's endpoint with the session token. Hue groups also carry either
 * a colour temperature or a hue and saturation pair. The server response is checked and any server
 * error is shown as a toast.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.Group
import org.json.JSONException
import org.json.JSONObject

class GroupLevelOnClickListener(private val adapter: GroupListFragment.ListAdapter, private val group: Group) : View.OnClickListener
{
    override fun onClick(v: View?) {
        val groupId = group.mId
        val json = JSONObject()
        var url = ""

        // Fetched once before the branch; both types dereference it, so it must be non-null for a
        // dimmer or hue group.
        val tagGroup = adapter.fragment.getTagData(group)
        when (group.mType) {
            "dimmer" -> {
                url = HomePortalCommands.GROUP_GROUP_DIMMER_POST
                try {
                    json.put("tagGroup_id", groupId)
                    json.put("switch", "1")
                    // Stored level is in steps of ten
                    val level = Integer.parseInt(tagGroup!!.dimmer)
                    // For example, a stored dimmer of "7" is sent as level "70".
                    json.put("level", (10 * level).toString())
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

            }
            "hue" -> {
                url = HomePortalCommands.GROUP_GROUP_HUE_POST
                try {
                    json.put("tagGroup_id", groupId)
                    json.put("switch", "1")
                    val level = Integer.parseInt(tagGroup!!.hue_bright)
                    json.put("level", (10 * level).toString())
                    // When hue_hue is the marker "ctemp", hue_sat is sent under the "ctemp" key;
                    // otherwise hue_sat and hue_hue go out as saturation and hue.
                    if (tagGroup.hue_hue != "ctemp") {
                        json.put("saturation", tagGroup.hue_sat)
                        json.put("hue", tagGroup.hue_hue)
                    } else {
                        json.put("ctemp", tagGroup.hue_sat)
                    }
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

            }

        }

        adapter.fragment.sendRESTCommand(url,
            GlobalInfo.sToken,
            json,
            object : VolleyResponseListener(adapter.fragment, true)
            {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    CommandFragment.checkCommandResponseAndShowServerErrorToast(
                        responseJsonObject
                    )
                }
            },
            object : VolleyErrorListener(adapter.fragment, true, url)
            {
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                }
            },
            true,
            null)
    }

}
