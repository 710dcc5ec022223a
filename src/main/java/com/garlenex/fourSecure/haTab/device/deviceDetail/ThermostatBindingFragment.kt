/*
 * Shows one thermostat's detail screen: it embeds a TMST15DetailFragment as the control panel,
 * shows the device's name, area and room, and lets the user assign, reassign or remove the
 * device's room. The device is looked up by ID in DevicesCenter, and every refresh looks it up
 * again. A daemon Timer started in onResume re-reads the device on a fixed period and updates the
 * views on the UI thread; onPause cancels it. Removing a room sends a REST command, and on success
 * it requests fresh device data, which then redraws the views. Create instances with newInstance
 * so the ID is kept in the arguments.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.RoomManager
import com.garlenex.fourSecure.models.RoomsCenter
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import org.json.JSONException
import org.json.JSONObject

class ThermostatBindingFragment : PollingCommandFragment() {


    /**
     * Empty until onCreateView reads it from the arguments, which also covers a fragment the
     * system recreates without going through newInstance.
     */
    private var mDeviceID = ""
    /**
     * Stays null when no device matches mDeviceID; updateViews then leaves the views as they were.
     */
    private var mDevice: Device? = null

    private lateinit var mWrapperView: View

    private lateinit var mDeviceNameTV: TextView
    private lateinit var mAreaTypeTV: TextView

    private lateinit var mRoomingImageView: ImageView
    private lateinit var mRoomedView: View
    private lateinit var mRoomNameTV: TextView

    private var mChoice: Int = 0
    /**
     * Non-null only between onResume and onPause.
     */
    private var mTimer: Timer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mChoice = 0
        // With no arguments, the current field value is kept.
        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)


        mWrapperView = inflater.inflate(R.layout.fragment_device_detail, container, false)

        mDeviceNameTV = mWrapperView.findViewById(R.id.name_text_view)
        mAreaTypeTV = mWrapperView.findViewById(R.id.area_type_text_view)

        mRoomingImageView = mWrapperView.findViewById(R.id.rooming_image_view)
        mRoomedView = mWrapperView.findViewById(R.id.room_added_view)
        mRoomNameTV = mWrapperView.findViewById(R.id.room_name_text_view)

        setupRoomingButton()

        // The child is added only when control_view is empty; after recreation the child manager
        // has already restored the old one, so adding another would stack two panels. A new
        // instance is still built each time.
        createFragment()?.let {
            val fragManager = childFragmentManager
            var oldFrag: Fragment? = fragManager.findFragmentById(R.id.control_view)
            if (oldFrag == null) {
                oldFrag = it
                fragManager.beginTransaction().add(R.id.control_view, oldFrag).commit()
            }
        }

        // Refreshes the room list that the rooming click listener checks for emptiness; the
        // outcome is ignored here.
        RoomsCenter.getInstace().requestDataUpdate(null, this, object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {}

            override fun onDataUpdatedFailed() {}

            override fun onDataUpdatedSuccessfulForControl() {}
        }, false)

        return mWrapperView
    }

    override fun onResume() {
        super.onResume()

        doUpdateRoomingDataPeriodically()
    }

    override fun onPause() {
        super.onPause()

        // A cancelled Timer cannot schedule again, so clearing the field makes the next onResume
        // build a new one.
        if (null != mTimer) {
            mTimer?.cancel()
        }

        mTimer = null
    }


    /**
     * Timer(true) runs on a daemon thread. The delay of 0 refreshes at once, then every
     * PERIOD_IN_MILLISECS.
     */
    private fun doUpdateRoomingDataPeriodically() {
        if (mTimer == null) {
            mTimer = Timer(true)
        }

        if (mTimer != null) {
            mTimer?.schedule(ValidateTokenTimerTask(this), 0, PERIOD_IN_MILLISECS)
        }
    }

    /**
     * Holds the fragment weakly so that a pending task does not keep a closed screen in memory.
     */
    private class ValidateTokenTimerTask(fragment: ThermostatBindingFragment) : TimerTask() {

        private val mThisWeakRef: WeakReference<ThermostatBindingFragment> = WeakReference(fragment)

        /**
         * Runs on the timer thread, and views may only be touched on the UI thread, so the work is
         * posted there.
         */
        override fun run() {
            UIHelper.runOnUIThread(runnable)

        }

        val runnable: Runnable = Runnable {
            val fragment = mThisWeakRef.get()
            // The isAdded check skips the refresh when a tick arrives after the fragment has been
            // detached.
            if (fragment!!.isAdded) {
                fragment.updateViews()
            }
        }

    }

    /**
     * Device data is read again on every call, so changes made elsewhere in DevicesCenter appear
     * on the next tick.
     */
    fun updateViews() {

        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        mDevice?.let {
            updateRoomingButton()

            updateDeviceBasics()
        }
    }

    private fun updateRoomingButton() {
        if (mDevice != null) {
            LogUtils.d("climax.4secure", "check room name = " + mDevice!!.roomName)
            // A non-null roomName shows the room label and hides the add icon; a null roomName
            // does the reverse.
            if (mDevice!!.roomName != null) {
                mRoomingImageView.visibility = View.GONE
                mRoomedView.visibility = View.VISIBLE
                mRoomNameTV.text = mDevice!!.roomName

            } else {
                mRoomingImageView.visibility = View.VISIBLE
                mRoomedView.visibility = View.GONE
            }


        }
    }

    private fun updateDeviceBasics() {
        if (mDevice != null) {
            mDeviceNameTV.text = UIHelper.getDeviceNameOrZone(mDevice)
            mAreaTypeTV.text = UIHelper.getAreaName(mDevice!!)
        }
    }

    private fun setupRoomingButton() {
        val listener = View.OnClickListener {
            // With zero rooms, a click does nothing.
            if (RoomsCenter.getInstace().getRooms().size == 0) {
                return@OnClickListener
            }

            // A device with no roomID goes straight to picking a room; otherwise the
            // remove-or-change menu opens. A null mDevice also takes the else branch.
            if (mDevice != null && mDevice!!.roomID == null) {
                showChangeRoomDialog()
            } else {
                showRemoveOrChangeRoomDialog()
            }
        }
        mRoomingImageView.setOnClickListener(listener)
        mRoomedView.setOnClickListener(listener)

    }

    private fun showChangeRoomDialog() {
        if(mDevice == null){
            return
        }
        // RoomManager handles the room choice. On success, only the rooming button is redrawn,
        // from a freshly fetched device.
        val roomManager = RoomManager(this, mDevice!!)
        roomManager.showChangeRoomDialog(object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                updateRoomingButton()
            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {}
        })
    }

    private fun showRemoveOrChangeRoomDialog() {
        val builder = AlertDialog.Builder(context, R.style.AlertDialogStyle)
        // Item index 0 removes the device from its room; index 1 reassigns it.
        builder.setItems(arrayOf<CharSequence>(UIHelper.getResString(R.string.v2_ha_room_remove_device), UIHelper.getResString(R.string.v2_ha_room_de_reassign)), DialogInterface.OnClickListener { _, which ->
            if (which == 0) {
                //remove
                doDeleteFromRoom()
            } else {
                showChangeRoomDialog()
            }
        })
        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        // Kept in mDialogs alongside the fragment's other open dialogs.
        mDialogs.add(dialog)
        dialog.show()
    }

    private fun doDeleteFromRoom() {
        val message = getString(R.string.v2_mg_confirm_delete)
        // The delete runs only when the user confirms; cancel does nothing.
        DialogUtils.showCommonDialog(context, null, getString(R.string.v2_ok), getString(R.string.v2_cancel), message, {
            val params = JSONObject()

            if (mDevice != null) {
                try {
                    // The server identifies the link to delete by the room and device IDs.
                    params.put("room_id", mDevice!!.roomID)
                    params.put("device_id", mDevice!!.sid)
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

            }

            // Passing true to both listeners makes them handle the progress dialog shown for this
            // command.
            sendRESTCommand(HomePortalCommands.ROOM_ROOM_DEVICES_DELETE, GlobalInfo.sToken, params, ROOM_ROOM_DEVICES_DELETEResponseListener(this@ThermostatBindingFragment, true), ROOM_ROOM_DEVICES_DELETEErrorListener(this@ThermostatBindingFragment, true,
                    HomePortalCommands.ROOM_ROOM_DEVICES_DELETE), true, null)
        }, null, null)

    }

    /**
     * Always builds a new TMST15DetailFragment for the same device ID.
     */
    private fun createFragment(): Fragment? {
        //1. create fragment
        val deviceFragment = TMST15DetailFragment.newInstance(mDeviceID)
        return deviceFragment
    }

    //S O M E - L I S T E N E R
    private class ROOM_ROOM_DEVICES_DELETEResponseListener constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

            // Only a response that passes the shared check triggers a full device refresh; a
            // failed one shows the server error toast from that check.
            var isOK = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            if (isOK) {
                val fragment = referencedFragment as ThermostatBindingFragment
                DevicesCenter.getInstace().requestDataUpdate(null, fragment, UpdateListener(fragment), false)
            }
        }

        /**
         * Holds the fragment weakly and redraws only while it is still added, since the refresh
         * can finish after the user has left.
         */
        private class UpdateListener constructor(fragment: ThermostatBindingFragment) : DataCenter.OnDataCenterUpdatedListener {
            private val mWeakReference: WeakReference<ThermostatBindingFragment> = WeakReference(fragment)

            override fun onDataUpdatedSuccessful() {
                val fragment = mWeakReference.get()
                if (fragment != null && fragment.isAdded) {
                    fragment.updateViews()
                }
            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {}
        }
    }

    private class ROOM_ROOM_DEVICES_DELETEErrorListener constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

            // Only a timeout, recognised by comparing the error's string form, shows a dialog
            // here; other errors add nothing in this listener.
            if ("com.android.volley.TimeoutError" == volleyError.toString()) {
                DialogUtils.showCommonDialog(referencedFragment.context, referencedFragment.getString(R.string.v2_mg_action_timeout))
            }
        }
    }

    //S T A T I C
    companion object {

        private const val ARG_DEVICE_ID = "device_id"

        /**
         * Sets the field directly for immediate use and also stores it in the arguments, which
         * survive recreation.
         */
        fun newInstance(deviceID: String): ThermostatBindingFragment {
            val fragment = ThermostatBindingFragment()
            fragment.mDeviceID = deviceID
            val args = Bundle()
            args.putString(ARG_DEVICE_ID, deviceID)
            fragment.arguments = args
            return fragment
        }

    }
}
