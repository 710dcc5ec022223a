/*
 * Opens the rename-or-delete dialog for a group on long press and returns true, so the long click
 * is consumed.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View
import com.garlenex.fourSecure.models.Group

class GroupItemLongClickListener(private val adapter: GroupListFragment.ListAdapter, private val group: Group) : View.OnLongClickListener
{
    override fun onLongClick(v: View?): Boolean {
        adapter.showRenameOrDeleteDialog(group)
        return true
    }
}
