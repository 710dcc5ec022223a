/*
 * Callable object that yields the verb POST and the path panel/device_set, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object SetDevicesPostEndpoint : () -> String {
    override fun invoke(): String = "POST:panel/device_set"
}
