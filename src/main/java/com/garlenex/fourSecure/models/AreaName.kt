/*
 * Serializable pair of an area identifier string and its display name.
 */
package com.garlenex.fourSecure.models

import java.io.Serializable

data class AreaName(
        var area : String,
        var areaName : String
): Serializable
