/*
 * Adds per-variant settings to CustomType as extension properties worked out on each read rather
 * than stored in the enum; JvmName keeps the generated Java class named CustomTypeKt.
 */
@file:JvmName("CustomTypeKt")

package com.garlenex.fourSecure.model

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.utils.Util

/**
 * Default has no server of its own: it takes the address set in string wear_base_url.
 */
val CustomType.serverUrl: String
    get() = when(this) {
        CustomType.ClimaxUS -> "https://us.alarm-portal.example/"
        CustomType.ClimaxTW -> "https://tw.alarm-portal.example/"
        CustomType.Bydemes -> "https://portal-b.example/"
        CustomType.BydemesTest -> "https://portal-b.staging.example/"
        CustomType.Hesa -> "https://portal-h.example/"
        CustomType.HesaTest -> "https://portal-h.staging.example/"
        CustomType.ISmart -> "https://portal-i.example/"
        CustomType.SSA -> "https://www.portal-s.example/"
        else -> Util.getString(R.string.wear_base_url)
    }

/**
 * Each test variant shares its production twin's group, ClimaxUS and ClimaxTW share 30, and
 * Default, reached through else, gets 0.
 */
val CustomType.dealerGroup: Int
    get() = when(this) {
        CustomType.ClimaxUS,
        CustomType.ClimaxTW,
        -> 30
        CustomType.Bydemes,
        CustomType.BydemesTest,
        -> 2000
        CustomType.Hesa,
        CustomType.HesaTest,
        -> 2200
        CustomType.ISmart -> 2400
        CustomType.SSA -> 2500
        else -> 0
    }

/**
 * Reads the same string resource for every variant, so the name follows the resources built into
 * the app, not the enum value.
 */
val CustomType.appName: String
    get() = Util.getString(R.string.app_name)
