/*
 * Callable object that yields the verb POST and the path user/sip_call_list, joined by a colon.
 */
package com.garlenex.fourSecure.command

internal object SipCallListPostEndpoint : () -> String {
    override fun invoke(): String = "POST:user/sip_call_list"
}
