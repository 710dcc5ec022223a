/*
 * Builds a panel's mac and its list of per-area modes from JSON once, at construction, keeping the
 * array order.
 */
package com.garlenex.fourSecure.models.widgets

import org.json.JSONObject

class PanelModeInfo(jsonObject: JSONObject) {
    var mac = ""
    val modeList:MutableList<Mode> = mutableListOf()

    init {
        mac = jsonObject.optString("mac")

        // optJSONArray gives null when mode is missing or not an array, which leaves modeList
        // empty.
        val modeArray = jsonObject.optJSONArray("mode")
        if (modeArray != null) {
            modeList.clear()
            for (i in 0 until modeArray.length()) {
                // Unlike the opt calls around it, getJSONObject throws a JSONException when an
                // element is not an object.
                val modeObject = modeArray.getJSONObject(i)
                val mode = modeObject.optString("mode")
                val area = modeObject.optString("area")
                val burglar = modeObject.optBoolean("burglar")

                val modeData = Mode(mode, area, burglar)
                modeList.add(modeData)
            }
        }
    }

    data class Mode(
            val mode:String,
            val area:String,
            val burglar:Boolean)
}
