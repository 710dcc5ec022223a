/*
 * Lists the devices that DevicesCenter reports as belonging to no room, lets the user tick some,
 * and posts the choice to the server to add them to a room. onCreateView builds the adapter and
 * wires two buttons: cancel closes the hosting activity, and add joins the sid values of the
 * ticked devices with commas and sends them with the room ID through sendRESTCommand.
 * ResponseListener checks the reply, shows any server error toast and closes the activity.
 * ErrorListener turns a failed request into a toast.
 */
package com.garlenex.fourSecure.haTab.room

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
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Room
import org.json.JSONException
import org.json.JSONObject

/**
 * A simple fragment that extends PollingCommandFragment
 *
 * it shows a list of devices which are not part of any room and they can be added to
 * a room
 */

class RoomAddDeviceFragment : PollingCommandFragment() {

    private var mRecyclerView: RecyclerView? = null
    private var mCancelButton:Button?=null
    private var mAddButton:Button? = null
    private var mAdapter:MultiDeviceListAdapter? = null

    private lateinit var mRoom:Room

    companion object {

        private const val ARG_ROOM_ID = "room_id"

        fun newInstance(room: Room): RoomAddDeviceFragment {
            val fragment = RoomAddDeviceFragment()
            // The add button reads the room ID from the arguments, which survive recreation.
            fragment.mRoom = room
            val args = Bundle()
            args.putString(ARG_ROOM_ID, room.mId)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_room_add_device, container, false)

        mRecyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)

        // The list is read once, when the view is created. Changes to room membership made
        // afterwards appear only when the view is built again.
        val nonRoomDevices = DevicesCenter.getInstace().getNonRoomDevices()
        val adapter =  MultiDeviceListAdapter(
            nonRoomDevices,
            this)
        mAdapter = adapter

        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.adapter = adapter

        mCancelButton = view.findViewById(R.id.btn_cancel)
        mCancelButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view :View) {
                finishCurrentActivity()
            }
        })

        mAddButton = view.findViewById(R.id.btn_add)
        mAddButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view :View) {

                val devices = mAdapter!!.selectItems
                // Both !! throw if the fragment was not made through newInstance, because only
                // newInstance puts ARG_ROOM_ID into the arguments.
                val roomId: String = arguments!!.getString(ARG_ROOM_ID)!!

                val postBody = JSONObject()

                // Builds the list without a leading comma: the first sid starts the string and
                // each later one is appended after a comma, so sids a, b, c give "a,b,c". With
                // nothing ticked, count is -1, the loop does not run, and an empty string is sent.
                var idsString = ""
                val count = devices.size - 1
                var i = 0
                while (i <= count) {
                    val device = devices[i]
                    if(i == 0){
                        idsString = device.sid
                    }else{
                        idsString += "," + device.sid
                    }

                    i++
                }

                // If put throws, the exception is only logged and the request is still sent with
                // whichever fields were added.
                try {
                    postBody.put("room_id", roomId)
                    postBody.put("device_id", idsString)
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }


                // Both listeners receive true as the flag for a progress dialog shown when the
                // request started, as described on the ErrorListener constructor.
                sendRESTCommand(
                    HomePortalCommands.ROOM_ROOM_DEVICES_POST,
                    GlobalInfo.sToken,
                    postBody,
                    ResponseListener(
                        this@RoomAddDeviceFragment,
                        true
                    ),
                    ErrorListener(
                        this@RoomAddDeviceFragment,
                        true,
                        HomePortalCommands.ROOM_ROOM_DEVICES_POST
                    ),
                    true,
                    null
                )
            }
        })

        return view
    }

    /**
     * As a nested class and not an inner class, it holds no reference to the fragment instance and
     * reaches it only through the referencedFragment passed to onResponseExecute.
     */
    private class ResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) :
        VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(
                responseJsonObject
            )

            // The result of the check above is not used, so the activity closes after every
            // response that reaches this method, including one reported as a server error.
            referencedFragment.finishCurrentActivity()
        }
    }

    private class ErrorListener
    /**
     * constructor which sets the reference fragment and whether the progress dialog
     * was shown when the task was started
     *
     * @param outerclass         outer class which is reference fragment
     * @param mShowProgressDialog mShowProgressDialog
     * @param mCommandName       name of the command that failed
     */
        (
        outerclass: CommandFragment, mShowProgressDialog: Boolean, val mCommandName: String
    ) :
        VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(
            volleyError: VolleyError,
            referencedFragment: CommandFragment
        ) {
            // When getErrorResponse returns null, no toast is shown. Unlike ResponseListener, this
            // path does not close the activity.
            val error = ErrorHandler.getErrorResponse(volleyError, mCommandName)
            if (error != null) {
                val message = error.message
                UIHelper.showToast(message)
            }
        }
    }

}
