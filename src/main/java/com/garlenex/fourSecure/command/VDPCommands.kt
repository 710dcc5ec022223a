/*
 * Holds fixed command strings for the device: one base prefix and several action strings, each
 * pairing an HTTP method name with an action path, joined by a colon.
 */
package com.garlenex.fourSecure.command

object VDPCommands {
    /**
     * Each value is built once, on first access, through lazy.
     */
    val VDP_COMMAND_PREFIX: String by lazy {
        "http://192.168.88.1/"
    }

    val ACTION_WLSITESURVEYLIST: String by lazy {
        "GET:action/wlSiteSurveyList"
    }

    val ACTION_RESET: String by lazy {
        "GET:action/reset"
    }

    val ACTION_WIRELESS_CONNECT: String by lazy {
        "POST:action/wirelessConnect"
    }

    val ACTION_WIRELESS_POST: String by lazy {
        "POST:action/wirelessPost"
    }

    val ACTION_DO_LEARN: String by lazy {
        "POST:action/doLearn"
    }

    val ACTION_WIRELESS_TEST_CONNECT: String by lazy {
        "POST:action/wirelessTestConnect"
    }

}
