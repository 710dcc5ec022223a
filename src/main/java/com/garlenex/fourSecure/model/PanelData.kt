/*
 * Describes one alarm panel as parsed by Gson, with each field kept as the nullable string the
 * JSON holds; GlobalVars keeps lists of these and the chosen one.
 */
package com.garlenex.fourSecure.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class PanelData : Serializable {
    @SerializedName("mac")
    var mac: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("xml_version")
    var xmlVersion: String? = null

    @SerializedName("master")
    var master: String? = null

    @SerializedName("favorite")
    var favorite: String? = null

    @SerializedName("type")
    var type: String? = null

    @SerializedName("is_subscribed")
    var isSubscribed: String? = null

    /**
     * Only the exact string "1" counts as favorite, and null or any other value reads as false.
     */
    val isFavorite get() = favorite == "1"

    override fun toString(): String {
        var string = super.toString() + "\n"
        string += "mac: $mac" + "\n"
        string += "name: $name" + "\n"
        string += "xmlVersion: $xmlVersion" + "\n"
        string += "master: $master" + "\n"
        string += "favorite: $favorite" + "\n"
        string += "type: $type" + "\n"
        string += "isSubscribed: $isSubscribed" + "\n"

        return string
    }
}
