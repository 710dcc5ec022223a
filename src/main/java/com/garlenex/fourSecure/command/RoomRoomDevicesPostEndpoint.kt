/*
 * Callable object that yields the verb POST and the path room/room_devices, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object RoomRoomDevicesPostEndpoint : () -> String {
    override fun invoke(): String = "POST:room/room_devices"
}
