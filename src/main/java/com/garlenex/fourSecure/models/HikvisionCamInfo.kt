package com.garlenex.fourSecure.models

import java.io.Serializable

/**
 * A Hikvision or EZVIZ camera as the server describes it (the "hikvision" object of a device, or
 * one entry of the EZVIZ device list). isEZVIZCam tells the two sources apart.
 */
data class HikvisionCamInfo(
    var deviceSerial: String,
    var deviceName: String,
    var model: String,
    var deviceType: String,
    var status: String,
    var isEncrypt: String,
    var deviceVersion: String,
    var validateCode: String,
    var isEZVIZCam: Boolean
) : Serializable
