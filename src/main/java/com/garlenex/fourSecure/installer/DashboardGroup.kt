/*
 * Holds a group's JSON key and how many keys its object contains.
 */
package com.garlenex.fourSecure.installer

data class DashboardGroup(
    val title: String,
    val childCount: Int
)
