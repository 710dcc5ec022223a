package com.garlenex.fourSecure.helpers

/**
 * Which app this build is. `current` is fixed per build: this build is the combined app (_4Both),
 * where the panel's XML version chooses between the security screens and the VDP (4Door) screens,
 * as MainActivity and the default flavor's two main fragments expect.
 */
enum class AppType {
    _4Both, _4Secure, _4Control, _4Door, _GX;

    companion object {
        val current: AppType = _4Both
    }
}
