/*
 * Hosts RoomAddDeviceFragment for a Room carried in the intent as a Serializable extra. newIntent
 * builds that intent. createFragment reads the same extra to hand the room to the fragment, and
 * onCreate reads it to show the room's name as the toolbar title.
 */
package com.garlenex.fourSecure.haTab.room

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.models.Room
import java.io.Serializable

class RoomAddDeviceActivity : SingleFragmentActivity(){

    private lateinit var mRoom: Room

    override fun createFragment(): Fragment {
        // The cast to Room throws if ROOM_EXTRA is missing, so this screen must be started with an
        // intent from newIntent.
        return RoomAddDeviceFragment.newInstance(intent.getSerializableExtra(ROOM_EXTRA) as Room)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before anything reads it, also when the system recreates this screen and
        // createFragment does not run.
        mRoom = intent.getSerializableExtra(ROOM_EXTRA) as Room
        super.onCreate(savedInstanceState)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = mRoom!!.mName
        setSupportActionBar(toolbar)
        hideToolbarLogo(true)
    }

    companion object{
        val ROOM_EXTRA = "roomExtra"

        fun newIntent(packageContext: Context, room: Room):Intent{
            val roomAddDeviceActivity = Intent(packageContext, RoomAddDeviceActivity::class.java)
            // The cast to Serializable selects the putExtra overload that stores the room as a
            // Serializable, which getSerializableExtra reads back.
            roomAddDeviceActivity.putExtra(ROOM_EXTRA, room as Serializable)

            return roomAddDeviceActivity
        }
    }
}
