/*
 * Callable object that yields the verb POST and the path auth/change_role, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object UserChangeRoleEndpoint : () -> String {
    override fun invoke(): String = "POST:auth/change_role"
}
