package com.garlenex.fourSecure.wifiSetup.hikvision

import com.garlenex.fourSecure.models.OnvifDeviceInfo

/**
 * The Hikvision / EZVIZ camera being set up (setup types 8 and 9), shared by the wizard steps:
 * the ONVIF auth step or the QR result step stores it, the naming step reads it.
 */
object HikWifiSetupViewModel {
    var onvifDeviceInfo: OnvifDeviceInfo? = null
}
