/*
 * Lists the three reporting modes, each with a lowercase string tag.
 */
package com.garlenex.fourSecure.drawerMenu.reporting

enum class ReportingType (val type:String) {
    Phone("phone"),VoIP("voip"),SCAIP("scaip")
}
