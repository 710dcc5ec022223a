/*
 * Shows one device's detail screen: its name, its area, its room assignment, and a control
 * fragment chosen by device type and nested in control_view. onCreateView reads the device ID from
 * the arguments and looks the device up in DevicesCenter. It then wires the views, adds the
 * control fragment and asks RoomsCenter to refresh. While the fragment is resumed, a daemon Timer
 * posts a task at a fixed period that re-reads the device and refreshes the views on the UI
 * thread; onPause stops it. The room button opens either an assign dialog through RoomManager or a
 * remove-or-reassign menu; removal sends ROOM_ROOM_DEVICES_DELETE, and on success it reloads
 * DevicesCenter and redraws the views.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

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
import com.garlenex.fourSecure.flavor.FlavorFactory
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

/**
 * Polling detail screen for one device, keyed by its SID string; every view refresh re-reads the
 * device from DevicesCenter instead of holding a long-lived copy.
 */
class DeviceDetailFragment : PollingCommandFragment() {
    private lateinit var mDeviceNameTV: TextView
    private lateinit var mAreaTypeTV: TextView
    private lateinit var mRoomingImageView: ImageView
    private lateinit var mRoomedView: View
    private lateinit var mRoomNameTV: TextView
    /**
     * Empty until newInstance sets it or onCreateView reads it back from the arguments Bundle.
     */
    private var mDeviceID: String = ""

    /**
     * Null whenever DevicesCenter has no device for mDeviceID, so each method that reads it checks
     * for null first.
     */
    private var mDevice: Device? = null
    private lateinit var mWrapperView: View

    /**
     * Created in onResume and cancelled and cleared in onPause, so each resume starts with a fresh
     * Timer.
     */
    private var mTimer: Timer? = null

    private var mChoice: Int = 0

    companion object {
        fun newInstance(deviceID: String): DeviceDetailFragment {
            val fragment = DeviceDetailFragment()
            // The ID is also kept in the arguments Bundle, so a fragment the system recreates
            // through the no-argument constructor gets it back in onCreateView().
            fragment.mDeviceID = deviceID
            val args = Bundle()
            args.putString(ARG_DEVICE_ID, deviceID)
            fragment.arguments = args
            return fragment
        }

        private const val ARG_DEVICE_ID = "device_id"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mChoice = 0
        // The argument wins when present; the field value is only the fallback for an instance
        // without arguments.
        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID
        // If this lookup returns null, createFragment returns null and no control fragment is
        // added.
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        mWrapperView = inflater.inflate(R.layout.fragment_device_detail, container, false)
        mDeviceNameTV = mWrapperView.findViewById(R.id.name_text_view)
        mAreaTypeTV = mWrapperView.findViewById(R.id.area_type_text_view)

        mRoomingImageView = mWrapperView.findViewById(R.id.rooming_image_view)
        mRoomedView = mWrapperView.findViewById(R.id.room_added_view)
        mRoomNameTV = mWrapperView.findViewById(R.id.room_name_text_view)
        // The click listener reads mDevice when clicked, not now, so it follows later refreshes of
        // the field.
        setupRoomingButton()

        // Load control fragment
        val controlFragment = createFragment()
        if (controlFragment != null) {
            val fragmentManager = childFragmentManager
            // After recreation the child FragmentManager may already hold a restored control
            // fragment, and adding another would stack two in control_view.
            if (fragmentManager.findFragmentById(R.id.control_view) == null) {
                fragmentManager
                    .beginTransaction()
                    .add(R.id.control_view, controlFragment)
                    .commit()
            }
        }
        // All three callbacks are empty: this only starts a room refresh, and the periodic
        // updateViews shows whatever the refresh produces.
        RoomsCenter.getInstace().requestDataUpdate(
            null, this,
            object : DataCenter.OnDataCenterUpdatedListener {
                override fun onDataUpdatedSuccessful() {
                }

                override fun onDataUpdatedFailed() {
                }

                override fun onDataUpdatedSuccessfulForControl() {
                }
            }, false
        )

        return mWrapperView
    }

    override fun onResume() {
        super.onResume()
        // Zero delay makes the first refresh run right away, then once per period while resumed.
        doUpdateRoomingDataPeriodically()
    }

    override fun onPause() {
        super.onPause()
        // A cancelled java.util.Timer cannot schedule again, so the reference is cleared and
        // doUpdateRoomingDataPeriodically builds a new one on the next resume.
        mTimer?.cancel()
        mTimer = null
    }

    /*
     * Periodically refreshes the device views on the UI thread
     */
    private class ValidateTokenTimerTask(fragment: DeviceDetailFragment) : TimerTask() {
        /**
         * Weak so that a pending task on the timer thread does not keep a removed fragment in
         * memory.
         */
        private val mThisWeakRef: WeakReference<DeviceDetailFragment>

        init {
            mThisWeakRef = WeakReference(fragment)
        }

        override fun run() {
            // run executes on the Timer's background thread, while the views may only be changed
            // on the UI thread, hence the hand-off.
            UIHelper.runOnUIThread(runnable)
        }

        val runnable = Runnable {

            val fragment = mThisWeakRef.get()
            // The fragment may be collected or detached between scheduling and running; in either
            // case the tick does nothing.
            if (fragment != null && fragment.isAdded) {
                fragment.updateViews()
            }
        }
    }

    private fun doUpdateRoomingDataPeriodically() {
        if (mTimer == null) {
            // A daemon timer thread does not keep the process alive on its own.
            mTimer = Timer(true)
        }
        // Schedules a new task instance each call, using the same timer.
        mTimer?.schedule(
            ValidateTokenTimerTask(this), 0,
            PERIOD_IN_MILLISECS
        )
    }

    fun updateViews() {
        // Re-read on every tick so changes held in DevicesCenter show up; if the device is gone,
        // the views keep their last values.
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
        if (mDevice == null) {
            return
        }
        // Sync Room Name
        updateRoomingButton()
        updateDeviceBasics()
    }

    private fun updateRoomingButton() {
        if (mDevice == null) {
            return
        }
        LogUtils.d("climax.4secure", "check room name = " + mDevice!!.roomName)
        // A non-null roomName shows the room label and hides the add icon; a null roomName does
        // the reverse.
        if (mDevice!!.roomName != null) {
            mRoomingImageView.visibility = View.GONE
            mRoomedView.visibility = View.VISIBLE
            mRoomNameTV.text = mDevice!!.roomName
        } else {
            mRoomingImageView.visibility = View.VISIBLE
            mRoomedView.visibility = View.GONE
        }
    }

    private fun updateDeviceBasics() {
        if (mDevice == null) {
            return
        }
        mDeviceNameTV.text = UIHelper.getDeviceNameOrZone(mDevice!!)
        mAreaTypeTV.text = UIHelper.getAreaName(mDevice!!)
    }

    private fun setupRoomingButton() {
        val listener = View.OnClickListener {
            // With no rooms defined, neither view reacts to clicks.
            if (RoomsCenter.getInstace().getRooms().isEmpty()) {
                return@OnClickListener
            }
            // A device with no roomID goes straight to the assign dialog; any other case shows the
            // remove-or-reassign menu.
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
        if (mDevice == null) return
        RoomManager(this, mDevice!!).showChangeRoomDialog(object :
            DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                // Re-fetched after a successful room change so the button shows the new room
                // without waiting for the next timer tick.
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                updateRoomingButton()
            }

            override fun onDataUpdatedFailed() {
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }

        })
    }

    private fun showRemoveOrChangeRoomDialog() {
        val builder = AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle)
        // The order matters: the click handler treats index 0 as remove and any other index as
        // reassign.
        val items = arrayOf(
            UIHelper.getResString(R.string.v2_ha_room_remove_device),
            UIHelper.getResString(R.string.v2_ha_room_de_reassign)
        )
        builder.setItems(
            items
        ) { di, i ->
            if (i == 0) {
                doDeleteFromRoom()
            } else {
                showChangeRoomDialog()
            }
        }
        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        // Kept in mDialogs, which is held by the base class, along with the fragment's other open
        // dialogs.
        mDialogs.add(dialog)
        dialog.show()
    }

    private fun doDeleteFromRoom() {
        val message = getString(R.string.v2_mg_confirm_delete)
        DialogUtils.showCommonDialog(
            context,
            null,
            getString(R.string.v2_ok),
            getString(R.string.v2_cancel),
            message,
            {
                // Body shape, for example {"room_id": <roomID>, "device_id": <sid>}; if mDevice is
                // null, an empty object is sent.
                val parameters = JSONObject()
                if (mDevice != null) {
                    try {
                        parameters.put("room_id", mDevice!!.roomID)
                        parameters.put("device_id", mDevice!!.sid)
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }
                }
                sendRESTCommand(
                    HomePortalCommands.ROOM_ROOM_DEVICES_DELETE, GlobalInfo.sToken,
                    parameters,
                    ROOM_ROOM_DEVICES_DELETEResponseListener(this, true),
                    ROOM_ROOM_DEVICES_DELETEErrorListener(
                        this, true,
                        HomePortalCommands.ROOM_ROOM_DEVICES_DELETE
                    ), true, null
                )
            },
            null, null
        )
    }

    private class ROOM_ROOM_DEVICES_DELETEResponseListener internal constructor(
        fragment: CommandFragment, progressDialog: Boolean
    ) : VolleyResponseListener(fragment, progressDialog) {

        override fun onResponseExecute(
            responseJsonObj: JSONObject,
            reference: CommandFragment
        ) {
            // ===========================================
            // refresh device list
            // ===========================================
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObj)) {
                // The reference is the fragment given to this listener's constructor, which in
                // this class is always a DeviceDetailFragment.
                val fragment = reference as DeviceDetailFragment
                // Runs only when the response check passes; a server-reported error stops here
                // after that check has run.
                DevicesCenter.getInstace().requestDataUpdate(
                    null,
                    fragment,
                    UpdateListener(fragment),
                    false
                )
            }
        }

        private class UpdateListener(fragment: DeviceDetailFragment) :
            DataCenter.OnDataCenterUpdatedListener {
            /**
             * Weak so that a slow device reload does not keep a closed fragment alive; the
             * callback skips fragments that are no longer added.
             */
            private val mWeakReference: WeakReference<DeviceDetailFragment>

            init {
                mWeakReference = WeakReference(fragment)
            }

            override fun onDataUpdatedSuccessful() {
                val fragment = mWeakReference.get()
                if (fragment != null && fragment.isAdded) {
                    fragment.updateViews()
                }
            }

            override fun onDataUpdatedFailed() {
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }
        } //end of UpdateListener

    }//end of class ROOM_ROOM_DEVICES_DELETEResponseListener

    /*
     * Error Listener
     */
    private class ROOM_ROOM_DEVICES_DELETEErrorListener internal constructor(
        fragment: CommandFragment,
        progressDialog: Boolean,
        commandName: String
    ) :
        VolleyErrorListener(fragment, progressDialog, commandName) {
        override fun onErrorExecute(
            error: VolleyError,
            reference: CommandFragment
        ) {
            // Matches on the error's string form, so only a Volley TimeoutError gets the timeout
            // dialog; other errors do nothing in this override.
            if (error.toString() == "com.android.volley.TimeoutError") {
                DialogUtils.showCommonDialog(
                    reference.context,
                    reference.getString(R.string.v2_mg_action_timeout)
                )
            }
        }
    } //end of Error Listener

    private fun createFragment(): Fragment? {
        // A missing device or type leaves control_view empty.
        if (mDevice == null || mDevice!!.type == null) return null
        var fragment: Fragment? = null
        // Maps the type string to a control fragment, and several types share one: for example,
        // "device_type.dimmer" and "device_type.power_meter" both get
        // PowerSwitchMeterDetailFragment. Any unlisted type returns null.
        when (mDevice!!.type) {
            "device_type.taiseia_hvac" -> {
                fragment = TaiseiaDetailFragment.newInstance(mDeviceID)
            }
            "device_type.thermostat" -> {
                fragment = TMSTDetailFragment.newInstance(mDeviceID)
            }
            "device_type.radiator" -> {
                // Radiators also pass the radiator type, which is null when mDevice is null.
                fragment = TRVDetailFragment2.newInstance(
                    mDeviceID,
                    mDevice?.getRadiatorType()
                )
            }
            "device_type.aqs",
            "device_type.occupancy_sensor",
            "device_type.lmht",
            "device_type.room_sensor",
            "device_type.temperature_sensor",
            "device_type.co2_detector",
            "device_type.light_meter" -> {
                fragment = AQSDetailFragment.newInstance(mDeviceID)
            }
            "device_type.switch" -> {
                fragment = SCSDetailFragment.newInstance(mDeviceID)
            }
            "device_type.shutter" -> {
                fragment = ShutterDetailFragment.newInstance(mDeviceID)
            }
            "device_type.power_switch_meter" -> {
                fragment = PowerSwitchMeterDetailFragment.newInstance(mDeviceID)
            }
            "device_type.dimmer_meter" -> {
                fragment = PowerSwitchMeterDetailFragment.newInstance(mDeviceID)
            }
            "device_type.dimmer" -> {
                fragment = PowerSwitchMeterDetailFragment.newInstance(mDeviceID)
            }
            "device_type.power_meter" -> {
                fragment = PowerSwitchMeterDetailFragment.newInstance(mDeviceID)
            }
            "device_type.wss" -> {
                // The WSS screen comes from the flavor instance, so which fragment is used depends
                // on the build flavor.
                fragment = FlavorFactory.getFlavorInstance().getWSSDetailFragment(mDeviceID)
            }
            "device_type.upic" -> {
                fragment = UPICDetailFragment.newInstance(mDeviceID)
            }
            "device_type.hue" -> {
                fragment = HueDetailFragment.newInstance(mDeviceID)
            }
            "device_type.scs" -> {
                fragment = SCSDetailFragment.newInstance(mDeviceID)
            }
        }
        return fragment
    }

}
