/*
 * Builds on FlavorGXFlavor and changes only two answers: PANEL registration before login, and
 * single-panel mode turned off.
 */
package com.garlenex.fourSecure.flavor

import com.garlenex.fourSecure.register.RegisterUserActivity

class FlavorByDemesGXFlavor : FlavorGXFlavor() {
    override fun registerTypeBeforeLogin(): RegisterUserActivity.RegisterType {
        return RegisterUserActivity.RegisterType.PANEL
    }

    override fun isEnableSinglePanel(): Boolean {
        return false
    }
}
