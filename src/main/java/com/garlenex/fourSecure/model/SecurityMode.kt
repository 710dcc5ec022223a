/*
 * Names the three arming modes with their wire strings and fixed English titles; from turns a
 * string back into a mode.
 */
package com.garlenex.fourSecure.model

import java.io.Serializable

enum class SecurityMode(val mode: String) : Serializable {
    Disarm("disarm"),
    Arm("arm"),
    Home("home"),
    ;

    val title get() = when (this) {
        Disarm -> "Disarm"
        Arm -> "Arm"
        Home -> "Home"
    }

    companion object {
        /**
         * Linear search by exact mode string, where no match falls back to Disarm instead of
         * failing.
         */
        fun from(mode: String) = values().firstOrNull { it.mode == mode } ?: Disarm
    }
}
