/*
 * Callable object that yields the verb GET and the path static/about, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object StaticAboutGetEndpoint : () -> String {
    override fun invoke(): String = "GET:static/about"
}
