package com.garlenex.fourSecure.models.ar

/**
 * The IR sensor's detection geometry: its height above the installation height, the vertical
 * angles measured from straight down (0 = the floor below, 90 = horizontal), the horizontal
 * opening angle in degrees and the farthest distance it sees.
 */
interface ARIRViewingAngle {
    val irInstallationHeightOffset: Float
    val irMinVerticalAngle: Double
    val irMaxVerticalAngle: Double
    val irHorizontalAngle: Double
    val irMaxVisualRange: Float
}
