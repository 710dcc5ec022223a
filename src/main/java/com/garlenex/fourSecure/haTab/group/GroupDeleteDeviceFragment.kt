/*
 * Shows the devices of one group as a selectable list and, on delete, sends a single REST command
 * that removes the selected devices from that group. The group arrives through the fragment
 * arguments, and its devices are looked up in DevicesCenter by the group id. The delete click
 * reads the adapter's current selection, builds a JSON body from the group id and a comma-joined
 * sid string, and passes it to sendRESTCommand along with the nested listeners. After a response,
 * the listener checks for a server error and finishes the activity, while cancel finishes it
 * straight away.
 */
package com.garlenex.fourSecure.haTab.group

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
import com.garlenex.fourSecure.haTab.room.MultiDeviceListAdapter
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group

import org.json.JSONException
import org.json.JSONObject

class GroupDeleteDeviceFragment : PollingCommandFragment() {

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: MultiDeviceListAdapter
    private lateinit var mCancelButton: Button
    private lateinit var mDeleteButton: Button
    /**
     * Read from the arguments that newInstance sets, so a fragment the system recreates has it too.
     */
    private lateinit var mGroup: Group

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The group is read again on every view creation, and requireArguments throws if the
        // fragment was created without the bundle that newInstance adds.
        mGroup = requireArguments().getSerializable(ARG_GROUP) as Group
        val view = inflater.inflate(R.layout.fragment_room_delete_device, container, false)

        mRecyclerView = view.findViewById(R.id.recycler_view)

        // The adapter gets its own ArrayList copy of this list, so its list is separate from the
        // one DevicesCenter returned.
        var devices: MutableList<Device> = DevicesCenter.getInstace().getDevicesByGroupID(mGroup.mId)
        mAdapter = MultiDeviceListAdapter(ArrayList(devices), this)
        mRecyclerView.apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = mAdapter
        }

        mCancelButton = view.findViewById(R.id.btn_cancel)
        mCancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finishCurrentActivity()
            }
        })

        mDeleteButton = view.findViewById(R.id.btn_delete)
        mDeleteButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The selection is read when the button is clicked, so it reflects whatever rows
                // are checked at that moment.
                var devices: MutableList<Device> = mAdapter.selectItems
                var groupID = mGroup.mId
                var sids = ""
                var data = JSONObject()

                // Join the selected device sids into a comma-separated list
                if (devices != null && devices.size > 0) {
                    // For example, selected sids a1, b2 and c3 give "a1,b2,c3". With no selection,
                    // sids stays empty and the command is still sent with an empty device_id.
                    var lastIndex = devices.size - 1
                    for (i in 0..lastIndex) {
                        var device = devices.get(i)
                        if (i == 0) {
                            sids += device.sid
                        } else {
                            sids += "," + device.sid
                        }
                        if (i == lastIndex) {
                            break
                        }
                    }
                }

                // If put throws, the error is only logged, and the command still goes out with
                // whatever fields were already added.
                try {
                    data.put("tagGroup_id", groupID)
                    data.put("device_id", sids)
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }
                // Both listeners hold this fragment and show the progress dialog, and the error
                // listener also receives the command name.
                sendRESTCommand(HomePortalCommands.GROUP_GROUP_DEVICES_DELETE, GlobalInfo.sToken, data, ResponseListener(this@GroupDeleteDeviceFragment, true), ErrorListener(this@GroupDeleteDeviceFragment, true, HomePortalCommands.GROUP_GROUP_DEVICES_DELETE), true, null);
            }
        })
        return view
    }

    companion object {
        private const val ARG_GROUP = "group"

        fun newInstance(group: Group): GroupDeleteDeviceFragment {
            var fragment: GroupDeleteDeviceFragment = GroupDeleteDeviceFragment()
            fragment.mGroup = group
            // onCreateView reads the group from this bundle, not from the field set above.
            fragment.arguments = Bundle().apply { putSerializable(ARG_GROUP, group) }
            return fragment
        }
    }

    /**
     * As a nested class it has no reference to the outer fragment and receives the fragment as
     * referencedFragment.
     */
    private class ResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            // The activity is finished after the check whether or not the server reported an
            // error.
            referencedFragment.finishCurrentActivity()
        }
    }

    private class ErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, commandName: String) : VolleyErrorListener(outerclass, showProgressDialog, commandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }
}
