/*
 * Callable object that yields the verb POST and the path panel/smart_alert_setting, joined by a
 * colon.
 */
package com.garlenex.fourSecure.command

@Suppress("ClassName")
internal object SmartAlertPostEndpoint : () -> String {
    override fun invoke(): String = "POST:panel/smart_alert_setting"
}
