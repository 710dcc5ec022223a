/*
 * Callable object that yields the verb POST and the path event/scaip, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object ScaipPostEndpoint : () -> String {
    override fun invoke(): String = "POST:event/scaip"
}
