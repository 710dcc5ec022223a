/*
 * Holds the details of an ONVIF camera being learned, serializable as one object.
 */
package com.garlenex.fourSecure.models

import java.io.Serializable

data class OnvifCamLearningInfo(
    var id: String,
    var deviceName: String,
    var type: String,
    var ip: String,
    var panelMac: String,
    var user: User?
) : Serializable
