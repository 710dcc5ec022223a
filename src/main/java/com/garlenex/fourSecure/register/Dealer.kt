package com.garlenex.fourSecure.register

import com.garlenex.fourSecure.BuildConfig

object Dealer {
    @Throws(DealerIdNotFoundException::class)
    fun getId(): String {
        // Only the "sep" flavor has a dealer id; every other flavor throws.
        when (BuildConfig.FLAVOR) {
            "sep" -> return "201"
        }
        throw DealerIdNotFoundException("FLAVOR: \"${BuildConfig.FLAVOR}\" dealer id is NOT found.")
    }

    @Throws(DealerIdNotFoundException::class)
    fun getGroupId(): String {
        // No flavor has a group id, so this always throws.
        throw DealerIdNotFoundException("FLAVOR: \"${BuildConfig.FLAVOR}\" dealer group id is NOT found.")
    }

    class DealerIdNotFoundException(msg: String? = null) : Exception(msg)
}
