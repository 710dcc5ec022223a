/*
 * Opens the detail screen for one group when its row is clicked, passing the group into the intent
 * and starting it through the list fragment.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View
import com.garlenex.fourSecure.models.Group

class GroupItemClickListener(private val adapter: GroupListFragment.ListAdapter, private val group: Group) : View.OnClickListener
{
    override fun onClick(v: View?) {
        val intent = GroupDetailActivity.newIntent(adapter.fragment.context, group)
        adapter.fragment.startNewActivity(false, intent)
    }
}
