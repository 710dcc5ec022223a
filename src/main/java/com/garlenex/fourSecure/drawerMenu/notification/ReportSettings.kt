package com.garlenex.fourSecure.drawerMenu.notification

import java.io.Serializable

/**
 * One row of the SMS or e-mail report list: the number or address (mValue) and the title of its
 * report level (mSetting).
 */
data class ReportSettings(var mValue: String, var mSetting: String) : Serializable
