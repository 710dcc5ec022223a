/*
 * Callable object that yields the verb POST and the path user/password, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object UserPasswordEndpoint : () -> String {
    override fun invoke(): String = "POST:user/password"
}
