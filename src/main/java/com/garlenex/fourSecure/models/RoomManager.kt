/*
 * Lets the user move a device to another room through a dialog that lists every room held by
 * RoomsCenter. showChangeRoomDialog builds a RoomListAdapter over those rooms and marks the
 * device's current room. Its submit button calls doChangeRoom, which reads the room the user
 * tapped from the adapter and sends a POST when the device has no room, or a PUT when it moves
 * between rooms. A successful response asks DevicesCenter to refresh for the caller's listener,
 * which is held weakly, while failures only show a toast. The adapter is the shared state, so
 * showChangeRoomDialog must run before doChangeRoom.
 */
package com.garlenex.fourSecure.models

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.squareup.picasso.Picasso

import java.lang.ref.WeakReference

import org.json.JSONException
import org.json.JSONObject

/**
 * Since both Gateway / Controllable device can be managed to a room
 * This managert class is used to manage device's room ops
 */
class RoomManager(private val mFragment: PollingCommandFragment, private val mDevice: Device) {

    /**
     * Assigned in showChangeRoomDialog and read by doChangeRoom, so a lateinit access error
     * follows if doChangeRoom ever runs before the dialog is built.
     */
    private lateinit var mAdapter: RoomListAdapter

    /**
     * shows dialog(recycler view) for user to change room
     */
    fun showChangeRoomDialog(listener: DataCenter.OnDataCenterUpdatedListener) {
        val builder = AlertDialog.Builder(mFragment.context)
        val inflater = LayoutInflater.from(mFragment.context)

        val view = inflater.inflate(R.layout.dialog_change_room, null)
        val submitButton = view.findViewById<Button>(R.id.submit_button)
        val cancelButton = view.findViewById<Button>(R.id.cancel_button)

        builder.setView(view)

        // The loop finds the position of the device's current room so its radio starts checked.
        // For example, with rooms A, B and C and the device in B, mClickedIndex becomes 1. With no
        // match, or with a null roomID, it stays -1 and no row is checked. This preselection does
        // not set mNewRoomID.
        mAdapter = RoomListAdapter(RoomsCenter.getInstace().rooms)
        val thisRoomID = mDevice.roomID
        var index = 0
        for (room in RoomsCenter.getInstace().rooms) {
            if (room.mId == thisRoomID) {
                mAdapter.mClickedIndex = index
                break
            }
            index++
        }
        val recyclerView = view.findViewById<RecyclerView>(com.sicureasypoint.homeportal.sep.R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(mFragment.activity)
        recyclerView.adapter = mAdapter

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        // The dialog is added to the fragment's mDialogs list before it is shown.
        mFragment.mDialogs.add(dialog)
        dialog.show()

        // Submit dismisses the dialog first and then sends the request, so the dialog is closed
        // while the request runs.
        submitButton.setOnClickListener {
            dialog.dismiss()
            doChangeRoom(listener)
        }
        cancelButton.setOnClickListener {
            dialog.dismiss()
        }
    }


    private fun doChangeRoom(listener: DataCenter.OnDataCenterUpdatedListener) {
        val oldRoomID = mDevice.roomID
        // mNewRoomID is only set when the user taps a row. If the user submits without tapping, it
        // stays null and nothing is sent, even though the current room appeared checked.
        val newRoomID = mAdapter.mNewRoomID

        // user does not change room, no op
        if (newRoomID != null) {

            // A pending request holds only this weak reference, so it does not keep the listener
            // reachable. If the listener has been collected before the response arrives, the
            // refresh is skipped.
            val listenerWeakReference = WeakReference(listener)

            // device does not belongs to any room, POST to add device to a room
            if (oldRoomID == null) {
                val params = JSONObject()
                // If a put throws, the exception is only logged, and the request is still sent
                // with whatever fields were added.
                try {
                    params.put("room_id", newRoomID)
                    params.put("device_id", mDevice.sid)
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                mFragment.sendRESTCommand(
                    HomePortalCommands.ROOM_ROOM_DEVICES_POST,
                    GlobalInfo.sToken,
                    params,
                    RoomDevicesResponseListener(mFragment, true, listenerWeakReference),
                    RoomDevicesPostErrorListener(
                        mFragment,
                        true,
                        HomePortalCommands.ROOM_ROOM_DEVICES_POST
                    ),
                    true,
                    null
                )
            }
            // device does belongs to one room, PUT to edit room ID of this device
            else if (oldRoomID != newRoomID) {
                // Reached only when the old and new IDs differ. For example, if the device is in B
                // and the user taps B again, no request is sent.
                val params = JSONObject()
                try {
                    params.put("old_room_id", oldRoomID)
                    params.put("target_room_id", newRoomID)
                    params.put("device_id", mDevice.sid)
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                mFragment.sendRESTCommand(
                    HomePortalCommands.ROOM_ROOM_DEVICES_PUT,
                    GlobalInfo.sToken,
                    params,
                    RoomDevicesResponseListener(mFragment, true, listenerWeakReference),
                    RoomDevicesPutErrorListener(
                        mFragment,
                        true,
                        HomePortalCommands.ROOM_ROOM_DEVICES_PUT
                    ),
                    true,
                    null
                )
            }
        }
    }

    /**
     * Takes the error response for this command from ErrorHandler and toasts its message. A null
     * response shows nothing. RoomDevicesPutErrorListener below has the same body.
     */
    private class RoomDevicesPostErrorListener constructor(
        outerclass: CommandFragment,
        mShowProgressDialog: Boolean, val mCommandName: String
    ) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(
            volleyError: VolleyError, referencedFragment: CommandFragment
        ) {
            val errorResponse = ErrorHandler.getErrorResponse(volleyError, mCommandName)

            // nothing is done, just show to user
            if (errorResponse != null) {
                UIHelper.showToast(errorResponse.message)
            }
        }
    }

    private class RoomDevicesPutErrorListener(
        outerclass: CommandFragment,
        mShowProgressDialog: Boolean,
        val mCommandName: String
    ) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(
            volleyError: VolleyError, referencedFragment: CommandFragment
        ) {
            val errorResponse = ErrorHandler.getErrorResponse(volleyError, mCommandName)

            // nothing is done, just show to user
            if (errorResponse != null) {
                UIHelper.showToast(errorResponse.message)
            }
        }
    }

    /**
     * Handles a successful POST or PUT by asking DevicesCenter to update its data for the caller's
     * listener.
     */
    private class RoomDevicesResponseListener(
        outerclass: CommandFragment,
        mShowProgressDialog: Boolean,
        private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>
    ) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(
            responseJsonObject: JSONObject, referencedFragment: CommandFragment
        ) {
            val listener = mListenerWeakReference.get()
            // Evaluated before the listener is checked, so this server-response check runs even
            // when the listener is already gone.
            val hasNoError =
                CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            // The update request needs both a live listener and a response that passed the check.
            // Otherwise this method does nothing further.
            if (listener != null && hasNoError) {
                DevicesCenter.getInstace().requestDataUpdate(
                    null, referencedFragment, listener, false
                )
            }
        }
    }

    /**
     * Looks up the row's name, icon and radio views once, when the row is inflated, so binding
     * does not search the view tree again.
     */
    inner class ListRowViewHolder constructor(var mRoot: View) :
            RecyclerView.ViewHolder(mRoot) {

        var mNameTextView: TextView
        var mImageView: ImageView
        var mRadioButton: AppCompatRadioButton

        init {
            mNameTextView = mRoot.findViewById(R.id.room_name_text_view)
            mImageView = mRoot.findViewById(R.id.room_icon_image_view)
            mRadioButton = mRoot.findViewById(R.id.radio)
            UIHelper.tintAppcomapRadioButtonForAPILess21(mRadioButton)
        }
    }

    /**
     * Single-choice list. mClickedIndex is the checked position, with -1 meaning none, and
     * mNewRoomID is the room ID the user last tapped.
     */
    inner class RoomListAdapter(private val mRooms: ArrayList<Room>) : RecyclerView.Adapter<ListRowViewHolder>() {

        var mClickedIndex = -1
        var mNewRoomID: String? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListRowViewHolder {
            val inflater = LayoutInflater.from(mFragment.context)
            val root = inflater.inflate(
                R.layout.room_list_row_change_room_dialog, parent, false
            )
            return ListRowViewHolder(root)
        }

        override fun onBindViewHolder(holder: ListRowViewHolder, position: Int) {
            val room = mRooms[position]
            holder.mNameTextView.text = room.mName
            // Only the row at mClickedIndex is checked, because rebinding clears the radio on
            // every other row.
            holder.mRadioButton.isChecked = position == mClickedIndex
            // Tapping the radio and tapping anywhere on the row both go through newRoomSelected.
            holder.mRadioButton.setOnClickListener { newRoomSelected(room, position) }
            holder.mRoot.setOnClickListener { newRoomSelected(room, position) }
            // Loads the room image cropped to a circle at 70 by 70. The no-picture icon is shown
            // while it loads and if loading fails.
            Picasso
                    .with(MyApplication.instance)
                    .load(room.mImg_url)
                    .placeholder(R.drawable.icon_room_no_pic)
                    .error(R.drawable.icon_room_no_pic)
                    .transform(CircleTransform())
                    .resize(70, 70)
                    .into(holder.mImageView)
        }

        override fun getItemCount(): Int {
            return mRooms.size
        }

        /**
         * notifyDataSetChanged rebinds every row so that the old radio is cleared. For example,
         * after tapping C while B is checked, mClickedIndex moves from 1 to 2 and only C is
         * checked.
         */
        fun newRoomSelected(room: Room, clickedIndex: Int) {
            mClickedIndex = clickedIndex
            mNewRoomID = room.mId
            notifyDataSetChanged()
        }
    }
}
