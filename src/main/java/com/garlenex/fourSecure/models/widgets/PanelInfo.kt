/*
 * Immutable description of one panel: identity, xml version, and master, favorite and subscription
 * flags.
 */
package com.garlenex.fourSecure.models.widgets

data class PanelInfo(
        val mac:String,
        val name:String,
        val xmlVersion:String,
        val isMaster:Boolean,
        val isFavorite:Boolean,
        val type: String,
        val isSubscribed:Boolean)
