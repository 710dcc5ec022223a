/*
 * Callable object that yields the verb DELETE and the path room/room_data, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object RoomRoomDataDeleteEndpoint : () -> String {
    override fun invoke(): String = "DELETE:room/room_data"
}
