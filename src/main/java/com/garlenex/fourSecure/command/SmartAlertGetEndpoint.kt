/*
 * Callable object that yields the verb GET and the path panel/smart_alert_setting, joined by a
 * colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object SmartAlertGetEndpoint : () -> String {
    override fun invoke(): String = "GET:panel/smart_alert_setting"
}
