/*
 * Callable object that yields the verb POST and the path register/scaip, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object ScaipRegisterEndpoint : () -> String {
    override fun invoke(): String = "POST:register/scaip"
}
