package com.garlenex.fourSecure.mainfragment

import com.garlenex.fourSecure.command.CommandFragment

/**
 * title : tab title is the title of tab
 * index : tab index is the tab index order
 * icon_on : icon of tab when it is selected
 * icon : icon of tab when it is not selected
 */
data class TabIndex(var title: Int,
                    var index: Int,
                    var icon: Int,
                    var icon_on: Int,
                    var fragment: CommandFragment)
