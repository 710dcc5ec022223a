/*
 * Callable object that yields the verb GET and the path static/brpd_bin, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object StaticBrpdBinGetEndpoint : () -> String {
    override fun invoke(): String = "GET:static/brpd_bin"
}
