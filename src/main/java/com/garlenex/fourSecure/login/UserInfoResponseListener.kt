package com.garlenex.fourSecure.login

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo

import org.json.JSONObject

/**
 * Response listener for getting the user info
 */
class UserInfoResponseListener
/**
 * Constructor
 *
 * @param panelSelectionFragment [PanelSelectionFragment]
 * @param commandFragment        [CommandFragment]
 */
(private val panelSelectionFragment: PanelSelectionFragment,
        private val showProgressDialog: Boolean,
        commandFragment: CommandFragment?,
        showProgressDialog1: Boolean) : VolleyResponseListener(commandFragment, showProgressDialog1) {

    /**
     * onSuccess callback for getting the user info
     *
     * @param jo               JSONObject
     * @param referencedFragment [CommandFragment]
     */
    override fun onResponseExecute(jo: JSONObject, referencedFragment: CommandFragment) {

        // check response success
        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(jo)) {
            // getJSONObject and each getString throw JSONException on a missing key, so id,
            // dealer_id, mail_address, mobile_phone, first_name, last_name and avatar are all
            // required.
            val jobj = jo.getJSONObject("data")


            // save User info
            val dateFormat = jobj.optInt("date_format", 0)
            // The name is first and last joined by one space, e.g. "Ann" and "Lee" give "Ann Lee";
            // date_format defaults to 0.
            GlobalInfo.sUserInfo = UserInfo(
                    jobj.getString("id"),
                    jobj.getString("dealer_id"),
                    jobj.getString("mail_address"),
                    jobj.getString("mobile_phone"),
                    jobj.getString("first_name") + " " + jobj.getString("last_name"),
                    dateFormat)

            // Stored on the fragment first, then passed to the view update.
            panelSelectionFragment.mAvatarURL = jobj.getString("avatar")

            // update UserInfo views
            (referencedFragment as PanelSelectionFragment).updateUserInfoViews(panelSelectionFragment.mAvatarURL)

        }
    }
}
