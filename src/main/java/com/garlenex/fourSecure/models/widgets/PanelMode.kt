/*
 * Three panel states, each carrying a lowercase string form in mode.
 */
package com.garlenex.fourSecure.models.widgets

enum class PanelMode(val mode:String) {
    Arm("arm"),
    Home("home"),
    Disarm("disarm")
}
