/*
 * Groups the area number, mode and pincode sent together as one request.
 */
package com.garlenex.fourSecure.model.api

class SetSecurityModeRequest(
    var area: Int,
    var mode: String,
    var pincode: String
)
