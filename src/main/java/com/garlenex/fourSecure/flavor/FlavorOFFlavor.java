/*
 * Flavor settings that register through a panel before login and show QR-code setup and new-user
 * options. They also turn on IP-to-domain replacement and one-time bypass, and all else comes from
 * FlavorBase.
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.register.RegisterUserActivity;

public class FlavorOFFlavor extends FlavorBase {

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
        return true;
    }

    @Override
    public boolean  isReplaceIPtoDomain() { return true; };

    @Override
    public boolean isSupportOneTimeBypass() { return true; }
}
