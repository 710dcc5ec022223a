/*
 * Holds installer state shared across the process and turns dashboard status keys into localized
 * titles. The three constants are the keys both mapping functions switch on: a group's title is
 * itself a status type, while a child's title is read in the context of its parent's status type.
 */
package com.garlenex.fourSecure.installer

import androidx.lifecycle.MutableLiveData

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

import java.util.ArrayList

const val DASHBOARD_STATUS_TYPE_PANEL_FAULTS = "panel_faults"
const val DASHBOARD_STATUS_TYPE_PANEL_CONNECTIVITY = "panel_connectivity"
const val DASHBOARD_STATUS_TYPE_DEVICE_FAULTS = "device_faults"

var registerData: RegisterData? = null
var settingUrl: String = ""
/**
 * Observers of these LiveData holders see updated values; the panel holder reference is fixed, but
 * its list can be replaced.
 */
var userInfoLiveData = MutableLiveData<UserInfo>()
val panelsLiveData = MutableLiveData<ArrayList<Panel>>()

fun DashboardGroup.mapToTitle(): String {
    // A title matching none of the three status types yields an empty string.
    return when(title) {
        DASHBOARD_STATUS_TYPE_PANEL_FAULTS -> UIHelper.getResString(R.string.v2_fault_panel)
        DASHBOARD_STATUS_TYPE_PANEL_CONNECTIVITY -> UIHelper.getResString(R.string.v2_status_panel)
        DASHBOARD_STATUS_TYPE_DEVICE_FAULTS -> UIHelper.getResString(R.string.v2_fault_device)
        else -> ""
    }
}

// Throws NoSuchElementException when a fault key has no matching fault type
fun DashboardChild.mapToTitle(statusType: String): String {
    return when(statusType) {
        DASHBOARD_STATUS_TYPE_PANEL_FAULTS -> PanelFaultType.values().first { it.key == title }.toTitle()
        DASHBOARD_STATUS_TYPE_DEVICE_FAULTS -> DeviceFaultType.values().first { it.key == title }.toTitle()
        DASHBOARD_STATUS_TYPE_PANEL_CONNECTIVITY -> {
            // Any title other than "online", including unexpected ones, is shown as offline.
            when(title) {
                "online" -> UIHelper.getResString(R.string.v2_status_panel_online)
                else -> UIHelper.getResString(R.string.v2_status_panel_offline)
            }
        }
        else -> UIHelper.getResString(R.string.v2_unknown)
    }
}
