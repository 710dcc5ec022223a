package com.garlenex.fourSecure.models

import java.io.Serializable

/**
 * One HA scene as the server lists it (HA_SCENES: id, name, no, scene_type, action, cond).
 * Serializable because it travels in Intent extras.
 */
class Scene(
    var mId: String,
    var mName: String,
    var mNo: String,
    var mType: String,
    var mAction: String,
    var mCond: String
) : Serializable {
    override fun toString(): String {
        return "Scene(mId=$mId, mName=$mName, mNo=$mNo, mType=$mType, mAction=$mAction, mCond=$mCond)"
    }
}
