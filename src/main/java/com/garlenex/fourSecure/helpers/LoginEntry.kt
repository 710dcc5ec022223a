/*
 * Maps each login entry to the identifier string it stands for. A companion value picks one
 * identifier from AppType.current and from the flavor object that FlavorFactory returns, checking
 * the flavor by its type.
 */
package com.garlenex.fourSecure.helpers

import com.garlenex.fourSecure.flavor.Flavor4SecureSecomFlavor
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorOFFlavor
import com.garlenex.fourSecure.flavor.FlavorP1Flavor
import com.garlenex.fourSecure.flavor.FlavorSecomMergeFlavor
import com.garlenex.fourSecure.flavor.FlavorSecu24Flavor

enum class LoginEntry(val entry: String) {
    Standard("Homeportal-1"),
    Secom("Homeportal-4Secure"),
    Secu24("Homeportal-secu24"),
    Of_vco("of_vco"),
    P1("Homeportal-P1"),
    GX("Homeportal-gx8"),
    VdpStandAlone("VDP-1");

    companion object {
        // Resolved once from the current app type and flavor
        val getLoginEntryByAppType: String = when (AppType.current) {
            // _4Both switches to the Secom identifier only for the merge flavor; every other
            // flavor falls back to Standard.
            AppType._4Both ->
                if (FlavorFactory.getFlavorInstance() is FlavorSecomMergeFlavor)
                    Secom.entry
                else
                    Standard.entry
            // _4Secure chooses by flavor class, and any flavor not listed falls back to Standard.
            AppType._4Secure -> {
                when (FlavorFactory.getFlavorInstance()) {
                    is Flavor4SecureSecomFlavor -> Secom.entry
                    is FlavorSecu24Flavor -> Secu24.entry
                    is FlavorOFFlavor -> if ("sep" == "of_vco") Of_vco.entry else Standard.entry
                    is FlavorP1Flavor -> P1.entry
                    else -> Standard.entry
                }
            }
            AppType._4Control -> Secom.entry
            AppType._4Door -> VdpStandAlone.entry
            AppType._GX -> GX.entry
        }
    }
}
