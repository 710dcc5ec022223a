/*
 * Callable object that yields the verb GET and the path voucher/level, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object VoucherLevelGetEndpoint : () -> String {
    override fun invoke(): String = "GET:voucher/level"
}
