/*
 * Flavor settings for panel registration before login and IP-to-domain replacement. They also set
 * a PIN code screen that uses the fragment_pin_code_2 layout, 6 digits and check type 0.
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.register.RegisterUserActivity;

public class FlavorP1Flavor extends FlavorBase {

    @Override
    public RegisterUserActivity.RegisterType registerTypeBeforeLogin() {
        return RegisterUserActivity.RegisterType.PANEL;
    }

    @Override
    public boolean  isReplaceIPtoDomain() { return true; };

    @Override
    public int pinCodeCheckType() {return 0; }

    @Override
    public int pinCodeLayoutResourceID() {return R.layout.fragment_pin_code_2; }

    @Override
    public int pincodeDigits() {

        return 6;

    }
}
