/*
 * Flavor settings that register through a panel before login and show new-user options. They hide
 * QR-code setup and fingerprint and disable SD recording for both R3 and Z-series devices. Other
 * behavior is inherited from FlavorBase.
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.register.RegisterUserActivity;

public class FlavorGspFlavor extends FlavorBase {

    @Override
    public RegisterUserActivity.RegisterType registerTypeBeforeLogin() {
        return RegisterUserActivity.RegisterType.PANEL;
    }

    @Override
    public boolean isShowQRcodeSetup() {
        return false;
    }

    @Override
    public boolean isShowNewUser() {
        return  true;
    }

    @Override
    public boolean isShowFingerprint() {
        return false;
    }

    @Override
    public boolean isEnableR3SDRecord() {
        return false;
    }

    @Override
    public boolean isEnableZSeriesSDRecord() {
        return  false;
    }
}
