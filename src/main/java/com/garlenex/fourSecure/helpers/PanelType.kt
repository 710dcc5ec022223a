/*
 * Pairs each panel type with an integer XML_Version value.
 */
package com.garlenex.fourSecure.helpers

enum class PanelType(val XML_Version: Int) {
    M_Panel(2),
    HPGW_Z1_VL(3),
    VDP_STANDALONE(6),
    GX8(9),
    BRPD(10)
}
