/*
 * Flavor settings that register through a panel before login and show QR-code setup and new-user
 * options. They turn off the default IP camera tab and the fingerprint option, and everything else
 * comes from FlavorBase.
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.register.RegisterUserActivity;

public class FlavorGenioFlavor extends FlavorBase {

    @Override
    public RegisterUserActivity.RegisterType registerTypeBeforeLogin() {
        return RegisterUserActivity.RegisterType.PANEL;
    }

    @Override
    public boolean isShowQRcodeSetup() {
        return true;
    }

    @Override
    public boolean isShowNewUser() {
        return  true;
    }

    @Override
    public boolean isDefaultIPCamTab() {
        return false;
    }

    @Override
    public boolean isShowFingerprint() {
        return false;
    }
}
