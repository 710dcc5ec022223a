/*
 * Callable object that yields the verb GET and the path user/info, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object UserInfoEndpoint : () -> String {
    override fun invoke(): String = "GET:user/info"
}
