package com.garlenex.fourSecure

/**
 * A fragment that handles the Back key itself; its activity passes the key on.
 */
interface BackPressedFragment {
    fun onBackKeyPressed()
}
