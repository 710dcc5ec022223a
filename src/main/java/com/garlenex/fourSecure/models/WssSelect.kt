package com.garlenex.fourSecure.models

import java.io.Serializable

/**
 * Scene selected for a device
 */
data class WssSelect(
        var mDeviceID: String = "",
        var mNo: Int = 0,
        var mScene: String? = "") : Serializable
