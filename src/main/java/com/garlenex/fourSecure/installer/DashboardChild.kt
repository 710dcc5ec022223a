/*
 * Holds one child row of a dashboard group: its JSON key and its amount.
 */
package com.garlenex.fourSecure.installer

data class DashboardChild(
    val title: String,
    val amount: Int
)
