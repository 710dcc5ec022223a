/*
 * One server country row: its name, the translation shown in lists, and its code.
 */
package com.garlenex.fourSecure.register

data class CountryInfo(val country: String, val translation: String, val code: String)
