/*
 * Immutable pair of deviceID and scCode, Serializable so it fits in Intent extras.
 */
package com.garlenex.fourSecure.wifiSetup

import java.io.Serializable

data class QRCodeDahuaData(val deviceID:String, val scCode:String): Serializable{
}
