/*
 * Turns off a switch, radiator or thermostat group when the bound view is clicked. onClick selects
 * the endpoint for the group's type, builds a JSON body holding the group id and switch "0", and
 * posts it through the list fragment with the session token. Unlike the on command, no tag data is
 * read, so the body never includes levels or temperatures. The response is checked and a server
 * error is shown as a toast. The error listener's override is empty, leaving handling to its base
 * class, which is given the url.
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

class GroupTurnOffClickListener(private val adapter: GroupListFragment.ListAdapter, private val group: Group) : View.OnClickListener
{
    override fun onClick(v: View?) {
        val groupId = group.mId
        val json = JSONObject()
        var url = ""

        // All three branches build identical bodies and only the endpoint differs, so a new group
        // type needs its own branch and endpoint.
        when (group.mType) {
            "switch" -> {
                url = HomePortalCommands.GROUP_GROUP_SWITCH_POST
                try {
                    json.put("tagGroup_id", groupId)
                    json.put("switch", "0")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

            }
            "radiator" -> {
                url = HomePortalCommands.GROUP_GROUP_RADIATOR_POST
                try {
                    json.put("tagGroup_id", groupId)
                    json.put("switch", "0")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

            }
            "thermostat" -> {
                url = HomePortalCommands.GROUP_GROUP_THERMOSTAT_POST
                try {
                    json.put("tagGroup_id", groupId)
                    json.put("switch", "0")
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
