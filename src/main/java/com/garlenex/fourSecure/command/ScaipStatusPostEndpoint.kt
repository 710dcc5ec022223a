/*
 * Callable object that yields the verb POST and the path register/scaip_status, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object ScaipStatusPostEndpoint : () -> String {
    override fun invoke(): String = "POST:register/scaip_status"
}
