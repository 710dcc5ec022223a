/*
 * Shows the devices of the room given to newInstance and keeps that list current. onCreateView
 * reads the Room, fills the adapter from DevicesCenter for the room's id and sets up the listener.
 * The listener calls updateList after each successful update, and onResume asks DevicesCenter for
 * one, so changes made on the add and delete screens show on return.
 */
package com.garlenex.fourSecure.haTab.room

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.device.DeviceListAdapter
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Room
import java.io.Serializable

/**
 * The devices of one room (device rows with their controls and details), with buttons that open
 * the add-devices and remove-devices screens of the room. The list is read again on every resume,
 * so it shows what those screens changed.
 */
class RoomDetailFragment : PollingCommandFragment() {

    /**
     * Read at the top of onCreateView; roomDevices and both button handlers use it, so none of
     * them may run before that.
     */
    private lateinit var mRoom: Room
    private lateinit var mAdapter: DeviceListAdapter
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mListEmptyView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws if the fragment has no arguments or the entry is not a Room, so instances must
        // come from newInstance.
        mRoom = requireArguments().getSerializable(ARG_ROOM) as Room
        val v = inflater.inflate(R.layout.fragment_room_detail, container, false)
        mListEmptyView = v.findViewById(R.id.list_empty)
        mRecyclerView = v.findViewById(R.id.recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mAdapter = DeviceListAdapter(roomDevices(), false, true, false, this)
        mRecyclerView.adapter = mAdapter

        v.findViewById<View>(R.id.add_image_view).setOnClickListener {
            startNewActivity(false, RoomAddDeviceActivity.newIntent(requireContext(), mRoom))
        }
        v.findViewById<View>(R.id.delete_image_view).setOnClickListener {
            startNewActivity(false, RoomDeleteDeviceActivity.newIntent(requireContext(), mRoom))
        }

        // Only a successful update refreshes the rows; failed and control updates leave them as
        // they are.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                updateList()
            }

            override fun onDataUpdatedSuccessfulForControl() {}
            override fun onDataUpdatedFailed() {}
        }
        updateList()
        return v
    }

    override fun onResume() {
        super.onResume()
        // The result arrives through the listener above, which calls updateList.
        mDevicesCenterListener?.let { DevicesCenter.getInstace().requestDataUpdate(null, this, it, false) }
    }

    /**
     * Looked up on every call, so each list reflects DevicesCenter's data at that moment.
     */
    private fun roomDevices() = DevicesCenter.getInstace().getDevicesByRoomID(mRoom.mId)

    private fun updateList() {
        val devices = roomDevices()
        mAdapter.setDevices(devices)
        mAdapter.notifyDataSetChanged()
        // Exactly one of the two views shows: with 0 devices the empty view shows, with 3 the list
        // does.
        mRecyclerView.visibility = if (devices.isEmpty()) View.GONE else View.VISIBLE
        mListEmptyView.visibility = if (devices.isEmpty()) View.VISIBLE else View.GONE
    }

    companion object {
        private const val ARG_ROOM = "room"

        fun newInstance(room: Room): RoomDetailFragment {
            val fragment = RoomDetailFragment()
            fragment.arguments = Bundle().apply { putSerializable(ARG_ROOM, room as Serializable) }
            return fragment
        }
    }
}
