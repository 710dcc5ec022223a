/*
 * Describes one scene as parsed by Gson, with every field a nullable string, and picks a drawable
 * for it from its scene type.
 */
package com.garlenex.fourSecure.model

import com.garlenex.fourSecure.R
import com.google.gson.annotations.SerializedName

class SceneData {
    /**
     * Known values of the JSON scene_type field that iconResId matches against.
     */
    companion object {
        const val SCENE_TYPE_DISARM = "disarm"
        const val SCENE_TYPE_ARM = "arm"
        const val SCENE_TYPE_HOME = "home"
        const val SCENE_TYPE_SLEEP = "sleep"
        const val SCENE_TYPE_HEAT = "heat"
        const val SCENE_TYPE_COLD = "cold"
        const val SCENE_TYPE_PARTY = "party"
        const val SCENE_TYPE_WAKEUP = "wakeup"
    }

    @SerializedName("id")
    var id: String? = null

    @SerializedName("mac")
    var mac: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("no")
    var no: String? = null

    @SerializedName("scene_type")
    var type: String? = null

    @SerializedName("action")
    var action: String? = null

    @SerializedName("cond")
    var cond: String? = null

    @SerializedName("scene_owner_no")
    var ownerNo: String? = null

    /**
     * Exact match on type: "party" gives scene_party, while null or any other string, such as
     * "Party", falls to scene_default.
     */
    val iconResId : Int
        get() = when (type) {
            SCENE_TYPE_DISARM -> R.drawable.scene_disarm
            SCENE_TYPE_ARM -> R.drawable.scene_arm
            SCENE_TYPE_HOME -> R.drawable.scene_home
            SCENE_TYPE_SLEEP -> R.drawable.scene_sleep
            SCENE_TYPE_HEAT -> R.drawable.scene_heat
            SCENE_TYPE_COLD -> R.drawable.scene_cold
            SCENE_TYPE_PARTY -> R.drawable.scene_party
            SCENE_TYPE_WAKEUP -> R.drawable.scene_wakeup
            else -> R.drawable.scene_default
        }

    /**
     * Starts from Any.toString, the class name and hash code, then appends one line per field,
     * printing null for unset ones.
     */
    override fun toString(): String {
        var string = super.toString() + "\n"
        string += "id: $id" + "\n"
        string += "mac: $mac" + "\n"
        string += "name: $name" + "\n"
        string += "no: $no" + "\n"
        string += "type: $type" + "\n"
        string += "action: $action" + "\n"
        string += "cond: $cond" + "\n"
        string += "ownerNo: $ownerNo" + "\n"

        return string
    }
}
