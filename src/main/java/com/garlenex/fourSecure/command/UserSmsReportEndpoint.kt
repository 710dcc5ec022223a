/*
 * Callable object that yields the verb POST and the path user/sms_report, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object UserSmsReportEndpoint : () -> String {
    override fun invoke(): String = "POST:user/sms_report"
}
