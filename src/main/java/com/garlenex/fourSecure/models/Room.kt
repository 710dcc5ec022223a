package com.garlenex.fourSecure.models

import java.io.Serializable

/**
 * Serializable room whose fields all default to empty strings, so Room() builds a blank one.
 */
data class Room(var mId: String = "", var mName: String = "", var mImg_url: String = "") : Serializable
