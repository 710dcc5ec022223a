/*
 * Sets this flavor's feature answers over FlavorBase. R1 IP camera support and single-panel mode
 * are off. QR code setup, IP-to-domain replacement and installer login are on, and PANEL is the
 * registration type before login.
 */
package com.garlenex.fourSecure.flavor

import com.garlenex.fourSecure.register.RegisterUserActivity

class FlavorByDemesFlavor : FlavorBase() {
    override fun isSupportR1IPCam(): Boolean {
        return false
    }

    override fun isShowQRcodeSetup(): Boolean {
        return true
    }

    override fun isReplaceIPtoDomain(): Boolean {
        return true
    }

    override fun isShowInstallerLogin(): Boolean {
        return true
    }

    override fun registerTypeBeforeLogin(): RegisterUserActivity.RegisterType {
        return RegisterUserActivity.RegisterType.PANEL
    }

    override fun isEnableSinglePanel(): Boolean {
        return false
    }
}
