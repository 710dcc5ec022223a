package com.garlenex.fourSecure.models.ar

/**
 * The camera's viewing geometry, read like ARIRViewingAngle: height offset, vertical angles from
 * straight down, horizontal opening angle in degrees and the farthest distance it sees.
 */
interface ARCamViewingAngle {
    val camInstallationHeightOffset: Float
    val camMinVerticalAngle: Double
    val camMaxVerticalAngle: Double
    val camHorizontalAngle: Double
    val camMaxVisualRange: Float
}
