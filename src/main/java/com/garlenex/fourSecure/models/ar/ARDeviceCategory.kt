/*
 * Turns category strings into enum values and names the Sceneform model asset for each category,
 * with no model for Unknown.
 */
package com.garlenex.fourSecure.models.ar

import java.io.Serializable

enum class ARDeviceCategory(val category: String) : Serializable {
	IR("IR"),
	IRCam("IRCam"),
	Unknown("")
	;
	val sfb3DModelName: String?
		get() {
			return when (this) {
				IR -> "ir16.sfb"
				IRCam -> "vst862.sfb"
				Unknown -> null
			}
		}

	companion object {
		/**
		 * Matching is exact and case-sensitive; any string that matches no category yields Unknown
		 * instead of throwing.
		 */
		fun from(category: String): ARDeviceCategory {
			for (arDeviceCategory in values()) {
				if (arDeviceCategory.category == category) {
					return arDeviceCategory
				}
			}
			return Unknown
		}
	}
}
