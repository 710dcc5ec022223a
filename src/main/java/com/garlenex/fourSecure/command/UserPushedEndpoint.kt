/*
 * Callable object that yields the verb POST and the path user/pushed, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object UserPushedEndpoint : () -> String {
    override fun invoke(): String = "POST:user/pushed"
}
