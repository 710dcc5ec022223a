/*
 * Callable object that yields the verb DELETE and the path room/room_devices, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object RoomRoomDevicesDeleteEndpoint : () -> String {
    override fun invoke(): String = "DELETE:room/room_devices"
}
