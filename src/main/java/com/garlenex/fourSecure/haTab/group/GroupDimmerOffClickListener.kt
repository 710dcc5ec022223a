/*
 * Sends a group-wide off command for dimmer and hue groups when the bound view is clicked. onClick
 * picks the endpoint from the group's type, builds a JSON body with the group id and switch "0",
 * and posts it through the adapter's fragment with the session token. The response is checked for
 * a server error, which is shown as a toast. The error listener's override is empty, leaving
 * handling to its base class, which is given the url.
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

class GroupDimmerOffClickListener(private val adapter: GroupListFragment.ListAdapter, private val group: Group) : View.OnClickListener
{
    override fun onClick(v: View?) {
        val groupId = group.mId
        val json = JSONObject()
        var url = ""

        // Both branches build the same body and differ only in endpoint.
        when (group.mType) {
            "dimmer" -> {
                url = HomePortalCommands.GROUP_GROUP_DIMMER_POST
                // A JSONException is only logged, and the request is still sent with whatever
                // fields were added before it.
                try {
                    json.put("tagGroup_id", groupId)
                    json.put("switch", "0")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

            }
            "hue" -> {
                url = HomePortalCommands.GROUP_GROUP_HUE_POST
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
