package com.garlenex.fourSecure.wifiSetup

/**
 * The password step of the 4Door-style flow (app types other than 4Secure and GX, and 4Both on
 * SXML version 6). The 4Secure screen already picks its step dots for these app types and XML
 * versions, so it is the same screen.
 */
typealias WifiSetupFragment5_0_EnterWifiPassword_4Door = WifiSetupFragment5_0_EnterWifiPassword_4Secure
