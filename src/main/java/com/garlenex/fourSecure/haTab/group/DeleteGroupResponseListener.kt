/*
 * Applies a server-accepted group delete locally and then asks GroupsCenter to refresh the
 * fragment's group data. It reads the group id through the DeleteGroupAction it was created with.
 */
package com.garlenex.fourSecure.haTab.group

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.models.GroupsCenter
import org.json.JSONObject

class DeleteGroupResponseListener internal constructor(
    private val outer: DeleteGroupAction,
    private val showProgressDialog: Boolean,
    fragment: CommandFragment,
    reportErrors: Boolean
) : VolleyResponseListener(fragment, reportErrors) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        // Local state changes only when the response passes this check, so the stored tag is
        // removed only after the server accepts the delete.
        if (!CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
            return
        }

        // Assumes the request came from a GroupListFragment, as DeleteGroupAction sends it through
        // its adapter's fragment.
        val f: GroupListFragment = referencedFragment as GroupListFragment

        f.mTagDB.deleteTag(GlobalInfo.sMacID, GlobalInfo.sUserID, outer.group.mId)

        // The refresh runs only when the fragment has a listener set; otherwise no update is
        // requested.
        if (f.mGroupsCenterListener != null)
            GroupsCenter.instace.requestDataUpdate(null, f, f.mGroupsCenterListener!!, false)
    }
}
