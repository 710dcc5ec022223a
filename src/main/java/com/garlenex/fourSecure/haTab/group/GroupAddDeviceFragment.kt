/*
 * Lets the user pick devices for a group and sends the picked devices to the server as one
 * group-devices request. onCreateView reads the Group from the arguments, picks a device list from
 * DevicesCenter by the group's type and binds it to the recycler view. Add joins the sids of the
 * selected items and posts them with the group id. A reply closes the screen, and an error shows a
 * toast while the screen stays open.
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
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.haTab.room.MultiDeviceListAdapter
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group

import org.json.JSONException
import org.json.JSONObject

class GroupAddDeviceFragment : PollingCommandFragment() {

    /**
     * Read from the arguments that newInstance sets, so a fragment the system recreates has it too.
     */
    private lateinit var mGroup: Group
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: MultiDeviceListAdapter? = null

    private var mCancelButton: Button? = null
    private var mAddButton: Button? = null

    companion object {
        private const val ARG_GROUP = "group"

        fun newInstance(group: Group): GroupAddDeviceFragment {
            val fragment = GroupAddDeviceFragment()
            fragment.mGroup = group
            fragment.arguments = Bundle().apply { putSerializable(ARG_GROUP, group) }

            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mGroup = requireArguments().getSerializable(ARG_GROUP) as Group
        val view = inflater.inflate(R.layout.fragment_room_add_device, container, false)
        mRecyclerView = view.findViewById(R.id.recycler_view)

        // The type string picks which DevicesCenter list backs the adapter. A type other than
        // these six leaves mAdapter null, so the recycler view gets no adapter and shows nothing.
        when (mGroup.mType) {
            "dimmer" -> {
                mAdapter = MultiDeviceListAdapter(DevicesCenter.getInstace().getGroup_Dimmers(mGroup.mId), this)
            }
            "switch" -> {
                mAdapter = MultiDeviceListAdapter(DevicesCenter.getInstace().getGroup_Switches(mGroup.mId), this)
            }
            "radiator" -> {
                mAdapter = MultiDeviceListAdapter(DevicesCenter.getInstace().getGroup_Radiators(mGroup.mId), this)
            }
            "hue" -> {
                mAdapter = MultiDeviceListAdapter(DevicesCenter.getInstace().getGroup_Hues(mGroup.mId), this)
            }
            "thermostat" -> {
                mAdapter = MultiDeviceListAdapter(DevicesCenter.getInstace().getGroup_Thermostats(mGroup.mId), this)
            }
            "shutter" -> {
                mAdapter = MultiDeviceListAdapter(DevicesCenter.getInstace().getGroup_Shutters(mGroup.mId), this)
            }
        }

        // RecyclerView lays out no items until it has a layout manager, so this is set before the
        // adapter.
        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.adapter = mAdapter

        mCancelButton = view.findViewById(R.id.btn_cancel)

        mCancelButton!!.setOnClickListener{
            finishCurrentActivity()
        }

        mAddButton = view.findViewById(R.id.btn_add)

        mAddButton!!.setOnClickListener{
            // The selection comes from the adapter, so it reflects whatever the user ticked in the
            // list at the moment of the click.
            val devices = mAdapter!!.selectItems
            val groupId = mGroup.mId
            var deviceIds = ""

            // Comma-separated sids of the selected devices
            for(i in devices.indices) {
                // The first sid starts the string and each later one is appended after a comma.
                // For example, sids a, b and c give "a,b,c". With nothing selected the loop does
                // not run, and deviceIds keeps its initial value.
                if(i == 0) {
                    deviceIds = devices[i].sid
                }
                else {
                    deviceIds = deviceIds.plus("," + devices[i].sid)
                }
            }

            val jsonObject = JSONObject()

            // If a put fails, the exception is only logged. The request below is still sent with
            // whichever fields were added.
            try {
                jsonObject.put("tagGroup_id", groupId)
                jsonObject.put("device_id", deviceIds)
            }
            catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            // Both listeners hold this fragment, so they can act on it when the request completes.
            sendRESTCommand(
                HomePortalCommands.GROUP_GROUP_DEVICES_POST,
                GlobalInfo.sToken,
                jsonObject,
                ResponseListener(this, true),
                ErrorListener(this, true, HomePortalCommands.GROUP_GROUP_DEVICES_POST),
                true,
                null
            )
        }

        return view
    }

    /**
     * Runs on a successful network reply. The helper below inspects the reply body for a
     * server-side error and shows a toast for it.
     */
    private class ResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean):
        VolleyResponseListener(outerclass, mShowProgressDialog){

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            // The result of the check is ignored, so the screen closes even when the server
            // reported an error.
            referencedFragment.finishCurrentActivity()
        }
    }

    private class ErrorListener(
        outerclass: CommandFragment,
        mShowProgressDialog: Boolean,
        val mCommandName: String
    ): VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName){
        /**
         * A toast appears only when ErrorHandler can build an error response for this command.
         * Either way the screen stays open, so the user can try again.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val errorResponse = ErrorHandler.getErrorResponse(volleyError, mCommandName)

            if (errorResponse != null) {
                UIHelper.showToast(errorResponse.message)
            }
        }
    }
}
