/*
 * Callable object that yields the verb GET and the path static/wifi_setup_list, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object WifisetupListGetEndpoint : () -> String {
    override fun invoke(): String = "GET:static/wifi_setup_list"
}
