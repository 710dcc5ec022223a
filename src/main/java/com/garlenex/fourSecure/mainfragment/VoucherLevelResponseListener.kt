/*
 * On a successful voucher level reply, saves the service plan level to
 * GlobalInfo.sServicePlanLevel, then builds the drawer and tab layout and starts polling through
 * MainFragment.
 */
package com.garlenex.fourSecure.mainfragment

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONObject

class VoucherLevelResponseListener(private val mainFragment : MainFragment, private val showProgressDialog : Boolean, commandFragment: CommandFragment, showErrorDialog : Boolean) : VolleyResponseListener(commandFragment, showErrorDialog) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment : CommandFragment) {

        if ( CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject) ) {
            // The has checks guard the getters, so a reply lacking data or level leaves the stored
            // level unchanged and skips the UI setup.
            if(responseJsonObject.has("data")){
                val dataJsonObject = responseJsonObject.getJSONObject("data")
                if(dataJsonObject.has("level")){
                    GlobalInfo.sServicePlanLevel = dataJsonObject.getString("level")

                    mainFragment.createDrawer()
                    mainFragment.createTabLayout()
                    mainFragment.startPolling()
                }

            }

        }
    }


}
