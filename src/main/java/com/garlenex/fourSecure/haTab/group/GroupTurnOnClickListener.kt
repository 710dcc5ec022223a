/*
 * Turns on a switch, radiator or thermostat group when the bound view is clicked, restoring its
 * saved settings. onClick loads the group's tag data from the list fragment, then builds a JSON
 * body per type. Switches get only the id and switch "1", radiators add a heat target, and
 * thermostats add a mode code with the cool and/or heat targets that mode uses. Temperatures are
 * converted through ThermostatController when the fragment's mIsTemperatureF is set. The body is
 * posted with the session token, and the response is checked for a server error toast.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.Group
import org.json.JSONException
import org.json.JSONObject

class GroupTurnOnClickListener(private val adapter: GroupListFragment.ListAdapter, private val group: Group) : View.OnClickListener
{
    override fun onClick(v: View?) {
        val groupId = group.mId
        val json = JSONObject()
        var url = ""

        // Read before the branch because the radiator and thermostat bodies take their values from
        // it; the switch branch does not use it.
        val tagGroup = adapter.fragment.getTagData(group)
        when (group.mType) {
            "switch" -> {
                url = HomePortalCommands.GROUP_GROUP_SWITCH_POST
                try {
                    json.put("tagGroup_id", groupId)
                    json.put("switch", "1")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

            }
            "radiator" -> {
                url = HomePortalCommands.GROUP_GROUP_RADIATOR_POST
                try {
                    json.put("tagGroup_id", groupId)
                    json.put("switch", "1")
                    // Stored values are in Fahrenheit when the user prefers it; the server takes Celsius
                    val temp = if (adapter.fragment.mIsTemperatureF) ThermostatController.mapRadiatorValuetoCelsius(
                        Integer.parseInt(tagGroup.radiator)
                    ).toString() else tagGroup.radiator
                    // When Fahrenheit is off, the stored radiator string is sent unchanged,
                    // without parsing.
                    json.put("heat", temp)
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

            }
            "thermostat" -> {
                url = HomePortalCommands.GROUP_GROUP_THERMOSTAT_POST
                try {
                    json.put("tagGroup_id", groupId)
                    json.put("switch", "1")
                    // The stored mode is matched against the GroupDetailFragment constants and
                    // sent as "1", "3", "4" or "240" for auto, cool, heat and away. Any other
                    // value adds no mode or temperatures, so only the id and switch are sent.
                    val mode = Integer.parseInt(tagGroup.thermostat_mode)
                    // Auto sends both setpoints, so cool and heat are each converted when
                    // Fahrenheit is on.
                    if (mode == GroupDetailFragment.THERMOSTAT_MODE_AUTO) {
                        var cool = Integer.parseInt(tagGroup.thermostat_cool)
                        var heat = Integer.parseInt(tagGroup.thermostat_heat)
                        if (adapter.fragment.mIsTemperatureF) {
                            cool = ThermostatController.mapRadiatorValuetoCelsius(cool)
                            heat = ThermostatController.mapRadiatorValuetoCelsius(heat)
                        }
                        json.put("mode", "1")
                        json.put("cool", cool.toString())
                        json.put("heat", heat.toString())
                    } else if (mode == GroupDetailFragment.THERMOSTAT_MODE_COOL) {
                        var cool = Integer.parseInt(tagGroup.thermostat_cool)
                        if (adapter.fragment.mIsTemperatureF) {
                            cool = ThermostatController.mapRadiatorValuetoCelsius(cool)
                        }
                        json.put("mode", "3")
                        json.put("cool", cool.toString())
                    } else if (mode == GroupDetailFragment.THERMOSTAT_MODE_HEAT) {
                        var heat = Integer.parseInt(tagGroup.thermostat_heat)
                        if (adapter.fragment.mIsTemperatureF) {
                            heat = ThermostatController.mapRadiatorValuetoCelsius(heat)
                        }
                        json.put("mode", "4")
                        json.put("heat", heat.toString())
                    } else if (mode == GroupDetailFragment.THERMOSTAT_MODE_AWAY) {
                        var cool = Integer.parseInt(tagGroup.thermostat_cool_away)
                        var heat = Integer.parseInt(tagGroup.thermostat_heat_away)
                        if (adapter.fragment.mIsTemperatureF) {
                            cool = ThermostatController.mapRadiatorValuetoCelsius(cool)
                            heat = ThermostatController.mapRadiatorValuetoCelsius(heat)
                        }
                        json.put("mode", "240")
                        json.put("cool", cool.toString())
                        json.put("heat", heat.toString())
                    }
                } catch (e: JSONException) {
                    // A JSONException is logged, and whatever fields were added are still sent.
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
