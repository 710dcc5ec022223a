/*
 * Holds a report setting's id, name, value and setting; Serializable for Bundle or Intent extras.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import java.io.Serializable

data class NewReportSettings (var id: String,
                              var mName: String,
                              var mValue: String,
                              var mSetting: String) : Serializable
