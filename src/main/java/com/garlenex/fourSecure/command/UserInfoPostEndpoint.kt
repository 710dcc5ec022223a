/*
 * Callable object that yields the verb POST and the path user/info, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object UserInfoPostEndpoint : () -> String {
    override fun invoke(): String = "POST:user/info"
}
