/*
 * Derives the allowed installation height band; for example, height 2.0 with offsets 0.3 and 0.5
 * gives 1.7 to 2.5.
 */
@file:JvmName("ARDeviceDataKt")

package com.garlenex.fourSecure.models.ar

val ARDeviceData.installationMinHeight: Float get() = installationHeight - installationHeightMinOffset
val ARDeviceData.installationMaxHeight: Float get() = installationHeight + installationHeightMaxOffset
