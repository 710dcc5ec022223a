/*
 * Describes one alarm area as parsed by Gson from JSON: its number, its arming mode as a raw
 * string and a burglar flag, with a typed view of the mode through SecurityMode.
 */
package com.garlenex.fourSecure.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class AreaData : Serializable {
    @SerializedName("area")
    var area: Int = 0

    @SerializedName("mode")
    var mode: String? = null

    @SerializedName("burglar")
    var burglar: Boolean = false

    /**
     * Setting Home stores "home" in mode, and a null or unrecognised mode reads back as Disarm.
     */
    var securityMode : SecurityMode
        get() = SecurityMode.from(mode ?: "")
        set(value) {
            mode = value.mode
        }

    override fun toString(): String {
        var string = super.toString() + "\n"
        string += "area: $area" + "\n"
        string += "mode: $mode"+ "\n"
        string += "burglar: $burglar" + "\n"

        return string
    }
}
