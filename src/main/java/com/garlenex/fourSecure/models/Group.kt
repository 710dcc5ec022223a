package com.garlenex.fourSecure.models

import java.io.Serializable

/**
 * A tag group of HA devices (GROUP_GROUP_DATA). mType is one of "switch", "dimmer", "hue",
 * "shutter", "radiator", "thermostat".
 */
data class Group(var mId: String, var mName: String, var mType: String) : Serializable
