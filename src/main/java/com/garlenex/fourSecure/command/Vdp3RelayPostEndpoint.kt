/*
 * Callable object that yields the verb POST and the path ipcam/relay, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object Vdp3RelayPostEndpoint : () -> String {
    override fun invoke(): String = "POST:ipcam/relay"
}
