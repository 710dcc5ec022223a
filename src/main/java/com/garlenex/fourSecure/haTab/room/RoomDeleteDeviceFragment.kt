/*
 * Lists the devices of one room with multi-selection and, on Delete, sends a single command that
 * removes the chosen devices from that room. The room ID travels in the fragment arguments set by
 * newInstance and is read back in onCreateView, which also wires both buttons. The server reply
 * goes to ResponseListener, which reports any server error and then calls finishCurrentActivity.
 * ErrorListener adds nothing to its base class handling.
 */
package com.garlenex.fourSecure.haTab.room

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Room
import java.util.ArrayList
import org.json.JSONException
import org.json.JSONObject

class RoomDeleteDeviceFragment : PollingCommandFragment() {
    private lateinit var mRoom: Room
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: MultiDeviceListAdapter
    private lateinit var mCancelButton: Button
    private lateinit var mDeleteButton: Button

    companion object {
        /**
         * onCreateView reads the room ID from the arguments, so the fragment has to be created
         * through this method.
         */
        private const val ARG_ROOM_ID = "room_id"

        /**
         * The room ID goes into the arguments bundle, which the fragment framework keeps across
         * recreation, and onCreateView reads it from there.
         */
        fun newInstance(room: Room): RoomDeleteDeviceFragment {
            val fragment = RoomDeleteDeviceFragment()
            fragment.mRoom = room
            val args = Bundle()
            args.putString(ARG_ROOM_ID, room.mId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_room_delete_device, container, false)
        mRecyclerView = view.findViewById(R.id.recycler_view)

        val devicesCenter = DevicesCenter.getInstace()
        // Both !! operators throw if the fragment was built without newInstance or the ID is
        // missing from the arguments.
        val roomId: String = arguments!!.getString(ARG_ROOM_ID)!!
        // The device list is taken once, when the view is created, from whatever DevicesCenter
        // holds for this room at that moment.
        val devices = devicesCenter.getDevicesByRoomID(roomId)
        mAdapter = MultiDeviceListAdapter(devices, this)
        mRecyclerView.layoutManager = LinearLayoutManager(activity as Context?)
        mRecyclerView.adapter = mAdapter

        mCancelButton = view.findViewById(R.id.btn_cancel)
        mCancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Cancel closes the activity without sending anything.
                finishCurrentActivity()
            }
        })

        mDeleteButton = view.findViewById(R.id.btn_delete)
        mDeleteButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The adapter's selection is read at click time, so every toggle made before
                // pressing Delete counts.
                val deviceList = mAdapter.selectItems
                deleteDevice(deviceList, roomId)
            }
        })

        return view
    }

    /**
     * Builds one JSON body holding room_id plus one device_id[n] key per selected device, numbered
     * from 0. For two selected devices the keys are room_id, device_id[0] and device_id[1], and
     * the last two hold the devices' getSid values.
     */
    private fun deleteDevice(deviceList: ArrayList<Device>, roomId: String) {
        val param = JSONObject()
        try {
            param.put("room_id", roomId)

            // With an empty selection, size is -1, so 0..-1 is an empty range and only room_id is
            // sent.
            val size = deviceList.size - 1
            for (i in 0..size) {
                val device = deviceList[i]
                val key = String.format("device_id[%d]", i)
                param.put(key, device.getSid())
            }
        } catch (je: JSONException) {
            Helper.logExecptionStackTrace(je)
        }

        val cmd = HomePortalCommands.ROOM_ROOM_DEVICES_DELETE
        // The same cmd is passed to ErrorListener as its command name, and both listeners are
        // built with mShowProgressDialog set to true.
        sendRESTCommand(cmd, GlobalInfo.sToken, param, ResponseListener(this, true), ErrorListener(this, true, cmd), true, null)
    }

    private class ResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            //show a toast when the server responds with an error
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            // The activity is finished after any reply, whether or not the server reported an
            // error.
            referencedFragment.finishCurrentActivity()
        }
    }

    private class ErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        /**
         * Empty, so on a network error nothing runs beyond the base VolleyErrorListener handling.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }


}
