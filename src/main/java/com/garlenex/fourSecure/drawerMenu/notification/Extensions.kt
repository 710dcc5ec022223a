/*
 * Converts report-level codes ("0", "1", "3", "4") to localized filter titles and back, and maps
 * codes to indexes for single-choice dialogs. Codes it does not know fall back to the "All" title
 * or to level "3".
 */
package com.garlenex.fourSecure.drawerMenu.notification

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorGXFlavor

/**
 * Level "1" shows Alarm on the GX flavor and Burglar on any other; a code not listed, such as "2",
 * shows All.
 */
fun String.toReportSettingTitle(): String {
    return when(this) {
        "0" -> MyApplication.instance.getString(R.string.v2_none)
        "1" -> {
            if (FlavorFactory.getFlavorInstance() is FlavorGXFlavor) {
                MyApplication.instance.getString(R.string.v2_alarm)
            } else {
                MyApplication.instance.getString(R.string.v2_burglar)
            }
        }
        "3" -> MyApplication.instance.getString(R.string.v2_all)
        "4" -> MyApplication.instance.getString(R.string.v2_notification_filter_alarms_fails)
        else -> MyApplication.instance.getString(R.string.v2_all)
    }
}

/**
 * Matches against the same localized strings, so both Burglar and Alarm give "1", and a "2" makes
 * the round trip as All and comes back as "3".
 */
fun String.toReportSettingLevel(): String {
    return when(this) {
        MyApplication.instance.getString(R.string.v2_none) -> "0"
        MyApplication.instance.getString(R.string.v2_notification_filter_alarms_fails) -> "4"
        MyApplication.instance.getString(R.string.v2_burglar), MyApplication.instance.getString(R.string.v2_alarm) -> "1"
        MyApplication.instance.getString(R.string.v2_all) -> "3"
        else -> "3"
    }
}

/**
 * Codes "0" and "4" both land on index 2.
 */
fun String.toPushNotificationSingleChoiceIndex() = when(this) {
    "3" -> 0
    "1" -> 1
    else -> 2
}

fun String.toVDPNotificationSingleChoiceIndex() = when(this) {
    "0" -> 1
    else -> 0
}
