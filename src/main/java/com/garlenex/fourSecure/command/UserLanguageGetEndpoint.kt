/*
 * Callable object that yields the verb GET and the path user/language, joined by a colon.
 */
package com.garlenex.fourSecure.command

internal object UserLanguageGetEndpoint : () -> String {
    override fun invoke(): String = "GET:user/language"
}
