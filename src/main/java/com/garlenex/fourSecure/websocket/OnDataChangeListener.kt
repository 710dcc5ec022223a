package com.garlenex.fourSecure.websocket

/**
 * Told when the server announces a change for the key it was registered under.
 */
interface OnDataChangeListener {
    fun onDataChanged()
}
