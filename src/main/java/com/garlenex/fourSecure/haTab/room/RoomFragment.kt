/*
 * Lists the user's rooms in a RecyclerView and lets the user create, rename and delete them
 * through dialogs that send REST commands. Room data comes from the shared RoomsCenter singleton:
 * the fragment installs a listener whose success callback toggles the empty view, refreshes the
 * adapter and, after a create, opens the device-adding screen for the new room. Every create,
 * rename or delete response that passes the server check asks RoomsCenter for a fresh update, so
 * the list changes only once that update reports success. The create flow depends on bAddRoom and
 * addRoomID being set by the POST response and then consumed once by the next successful update.
 */
package com.garlenex.fourSecure.haTab.room

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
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
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Room
import com.garlenex.fourSecure.models.RoomsCenter
import com.squareup.picasso.Picasso

import org.json.JSONException
import org.json.JSONObject

/**
 * Room list screen. The adapter, listener and dialogs all reach the same RoomsCenter.instace, so
 * every view of room data here goes through that singleton.
 */
class RoomFragment : PollingCommandFragment() {

    /**
     * Shown in place of the RecyclerView when RoomsCenter holds no rooms; checkEmptyList switches
     * between the two.
     */
    private var mListEmptyView: View? = null
    private var mMenuItemAddButton: MenuItem? = null
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: ListAdapter? = null
    /**
     * Recreated for each new view and emptied in onPause; nothing in this class reads or writes
     * entries.
     */
    private var mIsFetchingImage: HashMap<String, Boolean>? = null
    /**
     * Set only by a successful create response and cleared by the next successful data update, so
     * the jump to RoomAddDeviceActivity happens at most once per created room.
     */
    var bAddRoom = false
    /**
     * Id of the room just created, read by the update listener while bAddRoom is true; it stays at
     * its last value after the flag is cleared.
     */
    var addRoomID = ""

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_room, container, false)
        setHasOptionsMenu(true)
        mListEmptyView = view.findViewById(R.id.list_empty)
        // The adapter keeps this list object itself, so notifyDataSetChanged shows new data only
        // if RoomsCenter changes that same list in place.
        mAdapter = ListAdapter(RoomsCenter.instace.rooms)
        mIsFetchingImage = HashMap()
        mRecyclerView = view.findViewById(R.id.recycler_view)
        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.adapter = mAdapter

        // The success callback runs after each completed RoomsCenter update, whether requested
        // from onResume or from a command response below.
        mRoomsCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessfulForControl() {}

            override fun onDataUpdatedSuccessful() {
                checkEmptyList()
                mAdapter!!.notifyDataSetChanged()
                // A room was just created: continue by adding devices to it
                if(bAddRoom){
                    // If the new room is not found, no screen opens, but the flag is still cleared
                    // below, so the pending navigation is dropped.
                    val room = RoomsCenter.instace.getRoomsByID(addRoomID)
                    if(room != null){
                        startNewActivity(false, RoomAddDeviceActivity.newIntent(context, room))
                    }
                    bAddRoom = false
                }

            }

            override fun onDataUpdatedFailed() {}
        }

        // Polling starts once per created view; the listener must be assigned first, since
        // callbacks from polling may need it.
        startPollingRoomsCenterPeriodically(null)

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // No menu is inflated in this class, so the item comes from the hosting menu; the safe
        // calls make a missing add_button a no-op.
        mMenuItemAddButton = menu.findItem(R.id.add_button)
        mMenuItemAddButton?.setIcon(R.drawable.icon_add_group)
        mMenuItemAddButton?.setVisible(true)


    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.add_button -> {
                showEnterRoomNameDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is set in onCreateView, so this guard only matters if onResume runs before
        // a view exists.
        if (mRoomsCenterListener != null) {
            RoomsCenter.instace.requestDataUpdate(null, this, mRoomsCenterListener!!, true)
        }
    }

    override fun onPause() {
        super.onPause()
        // Emptied on each pause, so a resumed screen starts with no entries.
        mIsFetchingImage!!.clear()
    }

    fun showEnterRoomNameDialog() {
        // Stops here when RoomsCenter reports the list full; checkMaxRoomNumber has already shown
        // the limit dialog.
        if (!checkMaxRoomNumber()) {
            return
        }
        val builder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.dialog_create_room, null)
        val roomNameEditText = dialogView.findViewById<EditText>(R.id.room_name_edit_text)
        val submitButton = dialogView.findViewById<Button>(R.id.submit_button)
        val cancelButton = dialogView.findViewById<Button>(R.id.cancel_button)

        builder.setView(dialogView)
        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        mDialogs.add(dialog)
        dialog.show()

        // The dialog is closed before the name is checked, so any validation or duplicate failure
        // leaves the user with only a toast or alert and the form must be reopened.
        submitButton.setOnClickListener {
            dialog.dismiss()

            // Each listed ValidationException type is handled the same way: log the message, toast
            // it when present, and abort without sending anything.
            try{
                roomNameEditText.text.toString().validated(ValidatorType.normal)
            }catch(e: ValidationException.IsEmptyException) {
                LogUtils.d(TAG, e.message ?: "")
                if(e.message!=null) UIHelper.showToast(e.message!!)
                return@setOnClickListener
            }catch(e: ValidationException.LengthLimitException) {
                LogUtils.d(TAG, e.message ?: "")
                if(e.message!=null) UIHelper.showToast(e.message!!)
                return@setOnClickListener
            }catch(e: ValidationException.InvalidFormatException) {
                LogUtils.d(TAG, e.message ?: "")
                if(e.message!=null) UIHelper.showToast(e.message!!)
                return@setOnClickListener
            }catch(e: ValidationException.ContainsSpecialCharException) {
                LogUtils.d(TAG, e.message ?: "")
                if(e.message!=null) UIHelper.showToast(e.message!!)
                return@setOnClickListener
            }catch(e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
                LogUtils.d(TAG, e.message ?: "")
                if(e.message!=null) UIHelper.showToast(e.message!!)
                return@setOnClickListener
            }

            // Any existing room with this name blocks the create, unlike the rename flow, which
            // lets a room keep its own name.
            if (RoomsCenter.instace.getRoomsByName(roomNameEditText.text.toString()) != null) {
                val newBuilder = AlertDialog.Builder(context, R.style.AlertDialogStyle)
                newBuilder.setTitle("")
                newBuilder.setMessage(R.string.v2_mg_name_exists_try_another)
                val newDialog = newBuilder.create()
                mDialogs.add(newDialog)
                newDialog.show()
                newDialog.setCancelable(true)
                newDialog.setCanceledOnTouchOutside(true)
                return@setOnClickListener
            }

            // A failed put is only logged, and the request is still sent with whatever fields were
            // added.
            val requestJsonObject = JSONObject()
            try {
                requestJsonObject.put("room_name", roomNameEditText.text.toString())
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            // On a response that passes the server check, a data update is requested and the new
            // room id is stored so the listener can open the add-device screen once the update
            // succeeds.
            sendRESTCommand(HomePortalCommands.ROOM_ROOM_DATA_POST, GlobalInfo.sToken, requestJsonObject, object : VolleyResponseListener(this, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        val roomsFragment = referencedFragment as RoomFragment
                        if (roomsFragment.mRoomsCenterListener != null) {
                            RoomsCenter.instace.requestDataUpdate(null, roomsFragment, roomsFragment.mRoomsCenterListener!!, false)

                            //add new device part
                            val data = responseJsonObject.getJSONObject("data")
                            // getJSONObject and getString throw JSONException when data or room_id
                            // is absent, which skips setting the flags below.
                            val newRoomID = data.getString("room_id")
                            addRoomID  = newRoomID
                            // This is set after requestDataUpdate is called, so the add-device
                            // jump depends on the update completing after this line runs.
                            bAddRoom = true

                        }
                    }
                }
            }, object : VolleyErrorListener(this@RoomFragment, true, HomePortalCommands.ROOM_ROOM_DATA_POST) {
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
            }, true, null)
        }

        cancelButton.setOnClickListener { dialog.dismiss() }
    }

    /**
     * Returns false, after showing the max-limit alert, when RoomsCenter says the list is full;
     * true lets the create dialog open.
     */
    private fun checkMaxRoomNumber(): Boolean {
        val roomCenter = RoomsCenter.instace
        if (roomCenter.isListFull()) {
            val builder = AlertDialog.Builder(context, R.style.AlertDialogStyle)
            builder.setTitle("")
            builder.setMessage(R.string.v2_mg_max_limit_reached)
            val dialog = builder.create()
            mDialogs.add(dialog)
            dialog.show()
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            return false
        }
        return true
    }

    /**
     * Reuses the create layout, prefilled with the current name and retitled; the submit path
     * mirrors creation but sends a PUT with room_id.
     */
    fun showRenameRoomNameDialog(room: Room) {
        val builder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.dialog_create_room, null)
        builder.setView(dialogView)


        val submitButton = dialogView.findViewById<Button>(R.id.submit_button)
        val cancelButton = dialogView.findViewById<Button>(R.id.cancel_button)


        val roomNameEditText = dialogView.findViewById<EditText>(R.id.room_name_edit_text)
        // Prefilled so the user edits the existing name instead of typing it again.
        roomNameEditText.setText(room.mName)
        val title = dialogView.findViewById<TextView>(R.id.title)
        title.setText(R.string.v2_ha_room_rename)
        builder.setView(dialogView)

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        mDialogs.add(dialog)
        dialog.show()

        submitButton.setOnClickListener {
            dialog.dismiss()

            try{
                roomNameEditText.text.toString().validated(ValidatorType.normal)
            }catch(e: ValidationException.IsEmptyException) {
                LogUtils.d(TAG, e.message ?: "")
                if(e.message!=null) UIHelper.showToast(e.message!!)
                return@setOnClickListener
            }catch(e: ValidationException.LengthLimitException) {
                LogUtils.d(TAG, e.message ?: "")
                if(e.message!=null) UIHelper.showToast(e.message!!)
                return@setOnClickListener
            }catch(e: ValidationException.InvalidFormatException) {
                LogUtils.d(TAG, e.message ?: "")
                if(e.message!=null) UIHelper.showToast(e.message!!)
                return@setOnClickListener
            }catch(e: ValidationException.ContainsSpecialCharException) {
                LogUtils.d(TAG, e.message ?: "")
                if(e.message!=null) UIHelper.showToast(e.message!!)
                return@setOnClickListener
            }catch(e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
                LogUtils.d(TAG, e.message ?: "")
                if(e.message!=null) UIHelper.showToast(e.message!!)
                return@setOnClickListener
            }

            val findRoom = RoomsCenter.instace.getRoomsByName(roomNameEditText.text.toString())
            // A match with the same mId is the room itself, so saving an unchanged name passes;
            // for example, renaming Kitchen to Kitchen finds Kitchen with an equal id and the PUT
            // is sent.
            if (findRoom != null && findRoom.mId != room.mId) {
                val newBuilder = AlertDialog.Builder(context, R.style.AlertDialogStyle)
                newBuilder.setTitle("")
                newBuilder.setMessage(R.string.v2_mg_name_exists_try_another)
                val newDialog = newBuilder.create()
                mDialogs.add(newDialog)
                newDialog.show()
                newDialog.setCancelable(true)
                newDialog.setCanceledOnTouchOutside(true)
                return@setOnClickListener
            }

            val requestJsonObject = JSONObject()
            try {
                requestJsonObject.put("room_id", room.mId)
                requestJsonObject.put("room_name", roomNameEditText.text.toString())

            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            // A response that passes the server check only triggers a data update; the list shows
            // the new name once that update succeeds.
            sendRESTCommand(HomePortalCommands.ROOM_ROOM_DATA_PUT, GlobalInfo.sToken, requestJsonObject, object : VolleyResponseListener(this, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        val roomsFragment = referencedFragment as RoomFragment
                        if (roomsFragment.mRoomsCenterListener != null) {
                            RoomsCenter.instace.requestDataUpdate(null, roomsFragment, roomsFragment.mRoomsCenterListener!!, false)
                        }
                    }
                }
            }, object : VolleyErrorListener(this@RoomFragment, true, HomePortalCommands.ROOM_ROOM_DATA_PUT) {
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
            }, true, null)
        }

        cancelButton.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Called from the update listener, so before the first successful update the visibility set in
     * the layout stays in effect.
     */
    private fun checkEmptyList() {
        // Check if rooms list is empty
        val rooms = RoomsCenter.instace.rooms
        // Any positive count shows the list and hides the empty view; zero does the reverse.
        if (rooms.size > 0) {
            mRecyclerView!!.visibility = View.VISIBLE
            mListEmptyView!!.visibility = View.GONE
        } else {
            mRecyclerView!!.visibility = View.GONE
            mListEmptyView!!.visibility = View.VISIBLE
        }
    }

    /**********
     * Helper Classes
     */

    inner class ListAdapter(private val mRooms: ArrayList<Room>) :
            RecyclerView.Adapter<ListRowViewHolder>() {
        /**
         * Each row inflates room_list_row, and ListRowViewHolder looks up its name and icon views
         * once.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListRowViewHolder {
            val view = LayoutInflater.from(activity).inflate(R.layout.room_list_row, parent, false)

            return ListRowViewHolder(view)
        }

        /**
         * Binding sets the name, a tap handler that opens room details, the icon load, and a
         * long-press handler for rename or delete, all capturing this position's Room.
         */
        override fun onBindViewHolder(holder: ListRowViewHolder, position: Int) {
            val room = mRooms[position]

            holder.mNameTextView.text = room.mName
            holder.mRoot.setOnClickListener {
                startNewActivity(false, RoomDetailActivity.newIntent(context, room))
            }

            // The same drawable serves as placeholder and error image, so a room whose image fails
            // to load still shows the default icon; the image is resized to 70 by 70 and cropped
            // to a circle.
            Picasso.with(context).load(room.mImg_url)
                    .placeholder(R.drawable.icon_room_no_pic).error(R.drawable.icon_room_no_pic)
                    .transform(CircleTransform()).resize(70, 70)
                    .into(holder.mImageView)

            holder.mRoot.setOnLongClickListener {
                showRenameOrDeleteDialog(room)
                true
            }
        }

        /**
         * Counts the list passed in at construction, which is RoomsCenter's rooms list.
         */
        override fun getItemCount(): Int {
            return mRooms.size
        }

        /**
         * Offers two items; index 0 opens the rename dialog and any other index, here only 1,
         * opens delete confirmation.
         */
        private fun showRenameOrDeleteDialog(room: Room) {
            val builder = AlertDialog.Builder(context, R.style.AlertDialogStyle)
            builder.setItems(
                arrayOf(
                    UIHelper.getResString(R.string.v2_ha_room_rename),
                    UIHelper.getResString(R.string.v2_delete)
                )
            ) {
                    _, which ->
                if (which == 0) {
                    showRenameRoomNameDialog(room)
                } else {
                    showDeleteRoomDialog(room)
                }
            }
            val dialog = builder.create()
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            mDialogs.add(dialog)
            dialog.show()
        }

        private fun showDeleteRoomDialog(room: Room) {
            // The block passed here builds a request holding only room_id and sends the DELETE;
            // the response handling matches the rename flow.
            DialogUtils.showCommonDialog(context, null, getString(R.string.v2_ok), getString(R.string.v2_cancel), getString(R.string.v2_mg_confirm_delete), {
                val requestJsonObject = JSONObject()
                try {
                    requestJsonObject.put("room_id", room.mId)
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                // this@RoomFragment is needed because plain this inside the adapter refers to
                // ListAdapter, not the fragment the listener expects.
                sendRESTCommand(HomePortalCommands.ROOM_ROOM_DATA_DELETE, GlobalInfo.sToken, requestJsonObject, object : VolleyResponseListener(this@RoomFragment, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            val roomsFragment = referencedFragment as RoomFragment
                            if (roomsFragment.mRoomsCenterListener != null) {
                                RoomsCenter.instace.requestDataUpdate(null, roomsFragment, roomsFragment.mRoomsCenterListener!!, false)
                            }
                        }
                    }
                }, object : VolleyErrorListener(this@RoomFragment, true, HomePortalCommands.ROOM_ROOM_DATA_DELETE) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
                }, true, null)
            })
        }

    }

    /**
     * Holds the row root, which gets the click handlers, plus the name and icon views found once
     * when the row is created.
     */
    inner class ListRowViewHolder(var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
        var mNameTextView: TextView = mRoot.findViewById(R.id.room_name_text_view)
        var mImageView: ImageView = mRoot.findViewById(R.id.room_icon_image_view)
    }

    /**
     * Log tag used by the validation handlers; it is the class's simple name.
     */
    val TAG = RoomFragment::class.java.simpleName

    /**
     * newInstance takes no arguments and returns a plain RoomFragment, since all state is loaded
     * from RoomsCenter after the view is created.
     */
    companion object {
        fun newInstance(): RoomFragment {
            return RoomFragment()
        }
    }
}
