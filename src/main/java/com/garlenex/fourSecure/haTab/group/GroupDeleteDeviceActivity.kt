package com.garlenex.fourSecure.haTab.group

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.models.Group

class GroupDeleteDeviceActivity : SingleFragmentActivity() {

    companion object {

        /**
         * Key for the Group extra; newIntent writes it and createFragment reads it back with
         * getSerializableExtra.
         */
        val GROUP_EXTRA = "groupExtra"

        fun newIntent(packageContext: Context, group: Group): Intent{
            val intent = Intent(packageContext, GroupDeleteDeviceActivity::class.java)
            intent.putExtra(GROUP_EXTRA, group )
            return intent
        }
    }

    private lateinit var mGroup: Group

    override fun createFragment(): Fragment {
        return GroupDeleteDeviceFragment.newInstance(intent.getSerializableExtra(GROUP_EXTRA) as Group)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Throws if the extra is missing or not a Group. Set before anything reads it, also when
        // the system recreates this screen and createFragment does not run.
        mGroup = intent.getSerializableExtra(GROUP_EXTRA) as Group
        super.onCreate(savedInstanceState)

        val toolbar: Toolbar = findViewById(R.id.toolbar)

        toolbar.title = mGroup.mName

        setSupportActionBar(toolbar)
        hideToolbarLogo(true)
    }

}
