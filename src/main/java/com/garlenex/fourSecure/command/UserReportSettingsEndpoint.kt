/*
 * Callable object that yields the verb GET and the path user/report_settings, joined by a colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object UserReportSettingsEndpoint : () -> String {
    override fun invoke(): String = "GET:user/report_settings"
}
