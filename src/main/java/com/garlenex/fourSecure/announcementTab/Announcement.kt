/*
 * One announcement record, Serializable so the detail screen can receive it as an intent extra;
 * only hasRead is mutable.
 */
package com.garlenex.fourSecure.announcementTab

import java.io.Serializable

data class Announcement(
    val id: String,
    val dataTime: String,
    val title: String,
    val content: String,
    val mediaUrls: List<String>,
    var hasRead: Boolean = false
): Serializable
