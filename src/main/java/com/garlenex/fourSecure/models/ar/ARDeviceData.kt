/*
 * Serializable description of a placeable device: display data, a nominal installation height with
 * allowed offsets below and above it, and its category.
 */
package com.garlenex.fourSecure.models.ar

import java.io.Serializable

interface ARDeviceData : Serializable {
	val name: String
	val imageUrl: String
	val installationHeight: Float
	val installationHeightMinOffset: Float
	val installationHeightMaxOffset: Float
	val category: ARDeviceCategory
}
