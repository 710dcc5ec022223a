/*
 * Callable object that yields the verb POST and the path user/timezone, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object UserTimeZonePostEndpoint : () -> String {
    override fun invoke(): String = "POST:user/timezone"
}
