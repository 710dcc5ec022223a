/*
 * Routes the choice made in a rename-or-delete dialog for one group to the matching follow-up
 * dialog.
 */
package com.garlenex.fourSecure.haTab.group

import android.content.DialogInterface

import com.garlenex.fourSecure.models.Group

internal class RenameOrDeleteClickListener(private val adapter: GroupListFragment.ListAdapter, private val group: Group) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Index 0 opens the rename dialog, and any other value, such as 1, opens the adapter's
        // delete dialog.
        if (which == 0) {
            adapter.fragment.showRenameGroupNameDialog(group)
        } else {
            adapter.showDeleteGroupDialog(group)
        }
    }
}
