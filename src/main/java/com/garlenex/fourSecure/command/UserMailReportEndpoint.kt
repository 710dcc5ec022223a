/*
 * Callable object that yields the verb POST and the path user/mail_report, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object UserMailReportEndpoint : () -> String {
    override fun invoke(): String = "POST:user/mail_report"
}
