/*
 * Callable object that yields the verb GET and the path static/country_code, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object StaticCountryCodeGetEndpoint : () -> String {
    override fun invoke(): String = "GET:static/country_code"
}
