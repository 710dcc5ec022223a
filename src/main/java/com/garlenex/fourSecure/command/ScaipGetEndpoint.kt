/*
 * Callable object that yields the verb GET and the path register/scaip_account, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object ScaipGetEndpoint : () -> String {
    override fun invoke(): String = "GET:register/scaip_account"
}
