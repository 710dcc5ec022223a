/*
 * Holds five Wi-Fi setup strings, with hidden and mac also stored as text, and is Serializable.
 */
package com.garlenex.fourSecure.wifiSetup

import java.io.Serializable

data class QRCodeGenerateData(val ssid:String, val auth:String, val password:String, val hidden:String, val mac:String): Serializable{
}
