package com.garlenex.fourSecure.wifiSetup.onvif

import com.garlenex.fourSecure.command.CommandFragment

/**
 * Base of the ONVIF camera screens of the Wi-Fi setup wizard. WifiSetupActivity calls onBack on
 * the visible camera list before it pops it, so the screen can stop what it runs on the panel
 * (learning mode).
 */
abstract class OnvifWifiSetupFragment : CommandFragment() {
    /** The user pressed Back while this screen shows. */
    open fun onBack() {}

    /** The wizard is being cancelled while this screen shows. */
    open fun onCancel() {}
}
