/*
 * Serializable channel record of name, online state and id, all empty strings by default.
 */
package com.garlenex.fourSecure.models

import java.io.Serializable

data class ChannelsInfo(
        var mName : String = "",
        var mOnline : String = "",
        var mId : String = ""
) : Serializable
