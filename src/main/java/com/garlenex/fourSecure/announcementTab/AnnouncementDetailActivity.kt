/*
 * Shows one announcement: newIntent packs it under EXTRA_ANNOUNCEMENT, createFragment supplies the
 * detail fragment that reads that extra from this activity's intent, and onCreate installs the
 * layout's toolbar with a fixed title as the action bar.
 */
package com.garlenex.fourSecure.announcementTab

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class AnnouncementDetailActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment = AnnouncementDetailFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(resources.getString(R.string.v2_hd_accouncement))
        setSupportActionBar(toolbar)
    }

    companion object {
        const val EXTRA_ANNOUNCEMENT = "extra_announcement"

        /**
         * The fragment casts this extra back without a null check, so a launch lacking it crashes
         * when the fragment builds its view.
         */
        fun newIntent(packageContext: Context, announcement: Announcement): Intent {

            return Intent(packageContext, AnnouncementDetailActivity::class.java).apply {
                putExtra(EXTRA_ANNOUNCEMENT, announcement)
            }

        }

    }
}
