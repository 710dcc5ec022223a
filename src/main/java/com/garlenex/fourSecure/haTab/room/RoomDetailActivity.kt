/*
 * Hosts RoomDetailFragment for one Room passed as a Serializable intent extra, and titles the
 * toolbar with the room name.
 */
package com.garlenex.fourSecure.haTab.room

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Room
import java.io.Serializable

class RoomDetailActivity : SingleFragmentActivity() {
    companion object {
        fun newIntent(packageContext: Context, room: Room) : Intent {
            val intent = Intent(packageContext, RoomDetailActivity::class.java)
            // The Room is put as a Serializable so createFragment can read it back with
            // getSerializableExtra under the same ROOM_EXTRA key.
            intent.putExtra(ROOM_EXTRA, room as Serializable)

            return intent
        }

        val ROOM_EXTRA = "roomExtra"
    }

    private lateinit var mRoom: Room

    override fun createFragment(): Fragment {
        // Stores the room so onCreate can set the title; the cast throws if the extra is absent.
        // The extra is then read a second time for the fragment.
        mRoom = intent.getSerializableExtra(ROOM_EXTRA) as Room
        return RoomDetailFragment.newInstance(intent.getSerializableExtra(ROOM_EXTRA) as Room)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        // If createFragment has not assigned mRoom by this point, there is no room to show, so the
        // user is logged out with the idle warning instead of getting a toolbar.
        if (this::mRoom.isInitialized) {
            toolbar.title = mRoom.mName
            setSupportActionBar(toolbar)
            hideToolbarLogo(true)
        } else {
            UIHelper.logout(this, UIHelper.getResString(R.string.v2_mg_idle_warning))
        }
    }
}
