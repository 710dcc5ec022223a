/*
 * Mutable, Serializable access point record whose text fields are nullable and default to empty
 * strings, with isSelected starting as false.
 */
package com.garlenex.fourSecure.wifiSetup

import java.io.Serializable

data class WifiAP (
        var ssid: String?="",
        var authMode: String?="",
        var encryptType: String?="",
        var signalLevel: String?="",
        var wifipassword: String?="",
        var isSelected:Boolean = false) : Serializable{}
