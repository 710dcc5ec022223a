/*
 * Mutable data class holding one bind record: panel and device MACs, user and device IDs, name and
 * lowB.
 */
package com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB

/**
 * Model, manufacturer and firmwareVersion default to "-" when callers leave them out.
 */
data class BRPDBindData (
    var panelMac : String,
    var user_id : String,
    var mac : String,
    var name : String,
    var device_id : String,
    var lowB  : Int,
    var model : String  = "-",
    var manufacturer : String = "-",
    var firmwareVersion : String = "-",
)
