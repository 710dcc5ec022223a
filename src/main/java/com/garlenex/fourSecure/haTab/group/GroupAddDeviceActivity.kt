package com.garlenex.fourSecure.haTab.group

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.models.Group

class GroupAddDeviceActivity : SingleFragmentActivity() {

    companion object {

        /**
         * Key for the Group extra; newIntent writes it and createFragment reads it back with
         * getSerializableExtra.
         */
        val GROUP_EXTRA = "groupExtra"

        fun newIntent(packageContext: Context, group: Group): Intent{
            val intent = Intent(packageContext, GroupAddDeviceActivity::class.java)
            intent.putExtra(GROUP_EXTRA, group )
            return intent
        }
    }

    private lateinit var mGroup: Group

    override fun createFragment(): Fragment {
        // Throws if the extra is missing or not a Group. mGroup must be set here before onCreate
        // reads it, or the lateinit access throws.
        mGroup = intent.getSerializableExtra(GROUP_EXTRA) as Group
        return GroupAddDeviceFragment.newInstance(intent.getSerializableExtra(GROUP_EXTRA) as Group)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val toolbar: Toolbar = findViewById(R.id.toolbar)

        // Needs mGroup already set by createFragment.
        toolbar.title = mGroup.mName

        setSupportActionBar(toolbar)
        hideToolbarLogo(true)
    }
}
