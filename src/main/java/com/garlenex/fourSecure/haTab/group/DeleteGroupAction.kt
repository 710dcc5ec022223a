/*
 * Deletes one group, first on the server and then, through DeleteGroupResponseListener, from the
 * local tag store. The class is a () -> Unit, so it can be passed around as a plain callback.
 * Calling it sends the delete request at once for the group fixed at construction.
 */
package com.garlenex.fourSecure.haTab.group

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.Group
import org.json.JSONException
import org.json.JSONObject

internal class DeleteGroupAction(private val adapter: GroupListFragment.ListAdapter, val group: Group) : () -> Unit {

    /**
     * Lets the action run wherever a no-argument function is expected, with the same effect as
     * calling deleteGroup directly.
     */
    override fun invoke() {
        deleteGroup()
    }

    fun deleteGroup() {

        val jsonValues = JSONObject()
        // A failed put is only logged, and the request is still sent with whatever the object
        // holds.
        try {
            jsonValues.put("tagGroup_id", group.mId)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        // The listeners receive this action so that the success path can read group.mId after the
        // server replies.
        adapter.fragment.sendRESTCommand(HomePortalCommands.GROUP_GROUP_DATA_DELETE,
                GlobalInfo.sToken,
                jsonValues,
                DeleteGroupResponseListener(this, true, adapter.fragment, true),
                DeleteGroupErrorListener(this, true, adapter.fragment, true, HomePortalCommands.GROUP_GROUP_DATA_DELETE),
                true, null)
    }
}
