/*
 * Contract for validators: return the input unchanged if valid, otherwise throw a
 * ValidationException.
 */
package com.garlenex.fourSecure.helpers.validation

interface ValidatorConvertible {
    fun validated(value: String): String
}
