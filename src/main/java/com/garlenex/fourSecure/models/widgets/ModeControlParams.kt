/*
 * Carries the inputs for switching a panel to a PanelMode; every field except panelMode has a
 * default, and language is fetched from Helper when the object is built.
 */
package com.garlenex.fourSecure.models.widgets

import com.garlenex.fourSecure.helpers.Helper

data class ModeControlParams(
    val account:String = "",
    val password:String = "",
    val panelMac:String = "",
    val area:String = "",
    val panelMode:PanelMode,
    val language:String = Helper.getDefaultLanguage(),
    val pinCode:String = "",
    val byPass:String = "0",
    val format:String = "1"
)
