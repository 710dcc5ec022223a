/*
 * Lists the radiator control modes and commands as plain enum values.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail.radiator

enum class RadiatorControl {
    OFF,
    Heating,
    EcoHeating,
    Away,
    FullOpen,
    Boost,
    UnBoost,
    Schedule,
    Offset,
    Setpoint
}
