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
        // The flavor's dealer value is its group too: the login sends getId() as dealer_group.
        return getId()
    }

    class DealerIdNotFoundException(msg: String? = null) : Exception(msg)
}
