/*
 * Maps a numeric subscription level to the feature switches for that tier. Levels 3, 2 and 1 are
 * passed to the current flavor's premium-plus, premium and basic services.
 */
package com.garlenex.fourSecure.billing

import com.garlenex.fourSecure.flavor.FlavorFactory

class ServiceManager {

    data class Service(
        val isHideRequestVideoButton: Boolean = false,
    )

    companion object {
        fun getService(level: Int): Service {
            return when (level) {
                3 /*premium plus*/ -> {
                    FlavorFactory.getFlavorInstance().getPremiumPlusService()
                }
                2 /*premium*/ -> {
                    FlavorFactory.getFlavorInstance().getPremiumService()
                }
                1 /*basic*/ -> {
                    FlavorFactory.getFlavorInstance().getBasicService()
                }
                else /*none*/ -> {
                    Service(
                        isHideRequestVideoButton = false,
                    )
                }
            }
        }
    }
}
