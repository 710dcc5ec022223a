/*
 * Callable object that yields the verb POST and the path room/room_data, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object RoomRoomDataPostEndpoint : () -> String {
    override fun invoke(): String = "POST:room/room_data"
}
