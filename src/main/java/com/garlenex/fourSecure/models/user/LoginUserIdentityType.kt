/*
 * Maps login identities to and from their string names and numeric codes; both lookups fall back
 * to User when nothing matches.
 */
package com.garlenex.fourSecure.models.user

import java.io.Serializable

enum class LoginUserIdentityType(val type: String) : Serializable {
    User("User"),
    Installer("Installer");

    /**
     * The code is not the ordinal: User is 1 and Installer is 0, so from(0) gives Installer and
     * from(5) gives User.
     */
    val typeNumber: Int
        get() =
            when (this) {
                User -> 1
                Installer -> 0
            }

    companion object {
        fun from(typeNumber: Int): LoginUserIdentityType {
            return LoginUserIdentityType.values()
                    .firstOrNull { it.typeNumber == typeNumber } ?: User
        }

        /**
         * The match is exact and case-sensitive, so from("user") returns User only through the
         * fallback.
         */
        fun from(type: String): LoginUserIdentityType {
            return LoginUserIdentityType.values()
                    .firstOrNull { it.type == type } ?: User
        }
    }
}
