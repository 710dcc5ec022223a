/*
 * When a geofencing settings reply passes the shared server check, parses its data object through
 * MainFragment.getGeoSetting and hands the result to MainActivity.addGeofencesHandler; JSON errors
 * are logged.
 */
package com.garlenex.fourSecure.mainfragment

import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.smartalert.GeofenceSettingData
import com.garlenex.fourSecure.helpers.Helper
import org.json.JSONException
import org.json.JSONObject

class GeofencingSettingResponseListener (private val mainFragment : MainFragment, private val showProgressDialog : Boolean, commandFragment: CommandFragment, showErrorDialog : Boolean) : VolleyResponseListener(commandFragment, showErrorDialog) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment : CommandFragment) {

        if ( CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject) ) {

            try {
                val dataJsonObject = responseJsonObject.getJSONObject("data")
                var geoFencingSettingData = mainFragment.getGeoSetting(dataJsonObject)
                if (geoFencingSettingData == null) {
                    // If nothing could be parsed, falls back to "0" strings and empty lists so
                    // that the handler still runs.
                    geoFencingSettingData = GeofenceSettingData("0", arrayListOf(), "0", arrayListOf(), "0")
                }

                MainActivity.addGeofencesHandler(geoFencingSettingData)


            } catch (e: JSONException) {
                // A missing or non-object data key makes getJSONObject throw, and the handler is
                // not called.
                Helper.logExecptionStackTrace(e)
            }

        }
    }


}
