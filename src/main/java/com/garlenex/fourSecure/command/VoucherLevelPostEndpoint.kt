/*
 * Callable object that yields the verb POST and the path voucher/code, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object VoucherLevelPostEndpoint : () -> String {
    override fun invoke(): String = "POST:voucher/code"
}
