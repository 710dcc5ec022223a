/*
 * Pairs a widget id with a panel MAC as one immutable value.
 */
package com.garlenex.fourSecure.widgets.scene.database

data class PanelEntity(val widgetId : Int, val panelMac: String)
