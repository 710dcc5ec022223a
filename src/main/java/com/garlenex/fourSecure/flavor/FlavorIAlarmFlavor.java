/*
 * Flavor settings that register through a panel before login and show QR-code setup and new-user
 * options. They hide the R3 QR code, and the rest is inherited from FlavorBase.
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.register.RegisterUserActivity;

public class FlavorIAlarmFlavor extends FlavorBase {

    @Override
    public RegisterUserActivity.RegisterType registerTypeBeforeLogin() {
        return RegisterUserActivity.RegisterType.PANEL;
    }

    @Override
    public boolean isShowQRcodeSetup() {
        return true;
    }

    @Override
    public boolean isHideR3QRcode() {
        return true;
    }

    @Override
    public boolean isShowNewUser() {
        return true;
    }
}
