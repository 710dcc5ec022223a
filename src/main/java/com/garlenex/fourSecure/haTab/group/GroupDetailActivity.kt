/*
 * Opens a GroupDetailFragment for one group and shows that group's name as the toolbar title.
 * newIntent stores the group as a serializable extra under GROUP_EXTRA. createFragment and
 * onCreate each cast that extra back to Group on their own, so an intent built without newIntent
 * makes the cast fail.
 */
package com.garlenex.fourSecure.haTab.group

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.models.Group

class GroupDetailActivity : SingleFragmentActivity() {

    private lateinit var mGroup: Group

    companion object {
        val GROUP_EXTRA = "groupExtra"
        fun newIntent(packageContext: Context, group: Group): Intent {
            val intent = Intent(packageContext, GroupDetailActivity::class.java)
            intent.putExtra(GROUP_EXTRA, group);
            return intent
        }
    }

    override fun createFragment(): Fragment {
        // The group is taken from the intent rather than from mGroup, so the fragment does not
        // depend on that field already being set.
        return GroupDetailFragment.newInstance(intent.getSerializableExtra(GROUP_EXTRA) as Group);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before the toolbar title needs it, also when the system recreates this screen and
        // createFragment does not run.
        mGroup = intent.getSerializableExtra(GROUP_EXTRA) as Group
        super.onCreate(savedInstanceState)
        val toolbar =  findViewById<Toolbar>(R.id.toolbar)
        // The title is set on the toolbar before it is installed as the support action bar.
        toolbar.title = mGroup.mName;
        setSupportActionBar(toolbar);
        hideToolbarLogo(true)
    }
}
