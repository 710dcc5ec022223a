/*
 * Serializable description of a camera device with its name, online state, channel count, ready
 * flag and channel entries.
 */
package com.garlenex.fourSecure.models

import java.io.Serializable
import java.util.ArrayList

data class DahuaCamInfo(
    var mDeviceID : String,
    var mDeviceName : String,
    var mDeviceOnline : String,
    var mChannelNum : String,
    var mIsReady : Boolean,
    var mChannels : ArrayList<ChannelsInfo>
) : Serializable
