/*
 * Callable object that yields the verb PUT and the path room/room_data, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object RoomRoomDataPutEndpoint : () -> String {
    override fun invoke(): String = "PUT:room/room_data"
}
