/*
 * Immutable record of one panel's identity, installer, location and contact fields, made
 * Serializable so it can travel in a Bundle or Intent.
 */
package com.garlenex.fourSecure.installer

import java.io.Serializable

data class Panel(
    val id: String,
    val installerId: String,
    val mac: String,
    val name: String,
    val address: String,
    val zipCode: String,
    val city: String,
    val state: String,
    val countryCode: String,
    val mobilePhone: String,
    val dealerId: String
): Serializable
