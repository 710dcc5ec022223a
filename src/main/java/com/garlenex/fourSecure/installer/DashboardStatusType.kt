/*
 * Wraps either a DeviceFaultType or a PanelFaultType in one serializable sealed type.
 */
package com.garlenex.fourSecure.installer

import java.io.Serializable

sealed class DashboardStatusType: Serializable {
    data class DeviceFault(val faultType: DeviceFaultType) : DashboardStatusType()
    data class PanelFault(val faultType: PanelFaultType) : DashboardStatusType()
}
