/*
 * Callable object that yields the verb GET and the path room/devices, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object RoomUnusedDevicesEndpoint : () -> String {
    override fun invoke(): String = "GET:room/devices"
}
