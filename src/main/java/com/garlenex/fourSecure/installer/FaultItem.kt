/*
 * Value holder for one device and the list of fault statuses reported for it.
 */
package com.garlenex.fourSecure.installer

import java.util.ArrayList

data class FaultItem(
    val mac: String,
    val panelName: String,
    val area: String,
    val zone: String,
    val deviceName: String,
    val deviceType: String,
    val statusFaults: ArrayList<String>
)
