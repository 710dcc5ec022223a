/*
 * Shows the nearby ONVIF cameras that the panel finds during a learning session and lets the user
 * pick one to carry into the authentication step. Creating the view asks the panel to start
 * learning. Once the panel accepts, a Timer fires every five seconds, and each tick posts a fetch
 * of the learned list to the main thread one second later. Each reply is parsed into
 * OnvifCamLearningInfo entries, filtered by the setup type's id prefix and handed to the adapter,
 * which tracks a single radio selection. Back and cancel stop the timer and tell the panel to stop
 * learning; tearing down the view only cancels the timer.
 */
package com.garlenex.fourSecure.wifiSetup.onvif

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.LearningUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.OnvifCamLearningInfo
import com.garlenex.fourSecure.wifiSetup.WifiSetupActivity
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject

class WifiSetupFragment0_1_OnvifCamList : OnvifWifiSetupFragment() {
    private lateinit var mCamRecyclerView: RecyclerView
    internal lateinit var mCamAdapter: CamListAdapter
    private lateinit var mNextButton: Button

    /**
     * Stays null until the panel accepts the start request, so the safe-call cancels before that
     * point do nothing.
     */
    internal var pollingCamListTimer: Timer? = null
    internal val POLLING_PERIOD_MILLISECONDS: Long = 5000

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_wifi_setup0_1_onvif_cam_list, container, false)

        mCamRecyclerView = view.findViewById(R.id.cam_list_recycler_view)
        mCamRecyclerView.layoutManager = LinearLayoutManager(context)
        // context!! throws if the fragment is detached; onCreateView runs while it is attached.
        mCamAdapter = CamListAdapter(context!!)
        mCamRecyclerView.adapter = mCamAdapter

        mNextButton = view.findViewById(R.id.next_button)
        mNextButton.setOnClickListener {
            // getSelection returns null when the list is empty or the stored index is past its
            // end, and then the tap is ignored.
            val selectedCamLearningInfo = mCamAdapter.getSelection() ?: return@setOnClickListener

            // Inside this with block, this is the new auth fragment, so arguments is set on it,
            // and the list fragment's activity is reached through the qualified this.
            with(WifiSetupFragment0_2_OnvifAuth.newInstance()) {
                val bundle = Bundle()
                bundle.putSerializable(EXTRA_KEY_ONVIF_CAM_LEARNING_INFO, selectedCamLearningInfo)

                arguments = bundle

                UIHelper.replaceFragmentWithAnimationNext(
                        this@WifiSetupFragment0_1_OnvifCamList.activity as SingleFragmentActivity,
                        this,
                        WifiSetupActivity.TAG_WIFISETUPFRAGMENT0_2_ONVIF_AUTH
                )
            }
        }

        // Learning restarts every time the view is recreated, and each start creates a new Timer.
        startLearning()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only the periodic ticks stop here; the panel is not told to stop learning.
        pollingCamListTimer?.cancel()
    }

    override fun onBack() {
        stopLearning()
    }

    override fun onCancel() {
        stopLearning()
    }

    private fun startLearning() {
        LearningUtils.doPostOnvifLearning(
                WeakReference(this),
                LearningUtils.PanelOperation.START_LEARNING,
                false,
                null,
                object : ApiCommandSender.OnSendCommandListener {
                    override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        // Polling begins only when the start response passes the check, so a
                        // rejected start leaves the list empty.
                        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            pollingCamListTimer = Timer()
                            // A delay of 0 and a period of 5000 fire ticks at about 0 s, 5 s and
                            // 10 s on the Timer's background thread.
                            pollingCamListTimer!!.schedule(object : TimerTask() {
                                override fun run() {
                                    doGetLearningList()
                                }
                            }, 0, POLLING_PERIOD_MILLISECONDS)
                        }
                    }

                    override fun onErrorResponse(volleyError: VolleyError, referencedFragment: CommandFragment, command: String) {
                        // A null result from getErrorResponse shows nothing.
                        val error = ErrorHandler.getErrorResponse(volleyError, command)
                        error?.let {
                            if (it.code == "996" && it.panelCode == "68") {
                                // No toast for this panel error
                            } else {
                                UIHelper.showToast(it.message)
                            }
                        }
                    }

                    override fun onPreExecute() {}
                }
        )
    }

    internal fun doGetLearningList() {
        // The tick runs off the UI thread, so the request and the adapter update go through a
        // main-looper Handler. The 1000 ms delay puts fetches at about 1 s, 6 s and 11 s after the
        // timer starts.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(object : Runnable {
            override fun run() {
                LearningUtils.doGetOnvifLearningList(
                        WeakReference(this@WifiSetupFragment0_1_OnvifCamList),
                        object : ApiCommandSender.OnSendCommandListener {
                            override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                                if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                                    // getJSONArray throws JSONException if "data" is missing or is
                                    // not an array.
                                    val responseDataJsonArray = responseJsonObject.getJSONArray("data")

                                    val nearbyOnvifList = ArrayList<OnvifCamLearningInfo>()

                                    val dataCount = responseDataJsonArray.length()
                                    // An empty array gives an empty list, which setData then uses
                                    // to clear every row.
                                    for (i in 0..dataCount - 1) {
                                        responseDataJsonArray.getJSONObject(i).run {
                                            // optString returns "" for a missing key, so these
                                            // fields are never null, and an id of "" matches
                                            // neither prefix filter.
                                            val id = optString("id")
                                            val deviceName = optString("device_name")
                                            val type = optString("type")
                                            val ip = optString("ip")
                                            val mac = optString("mac")

                                            val entity = OnvifCamLearningInfo(
                                                    id,
                                                    deviceName,
                                                    type,
                                                    ip,
                                                    mac,
                                                    null
                                            )
                                            nearbyOnvifList.add(entity)
                                        }
                                    }

                                    // Filter by GlobalInfo.sWifiSetupType
                                    val filteredOnvifList = ArrayList<OnvifCamLearningInfo>()
                                    // DH setup keeps only ids starting with "DH:", HV setup only
                                    // "HV:"; every other type keeps the full list.
                                    when (GlobalInfo.sWifiSetupType) {
                                        Constants.WIFI_SETUP_ITEM_DH -> {
                                            for (info in nearbyOnvifList) {
                                                if (info.id.startsWith(PREFIX_DAHUA_CAM)) {
                                                    filteredOnvifList.add(info)
                                                }
                                            }
                                        }
                                        Constants.WIFI_SETUP_ITEM_HV -> {
                                            for (info in nearbyOnvifList) {
                                                if (info.id.startsWith(PREFIX_HIKVISION_CAM)) {
                                                    filteredOnvifList.add(info)
                                                }
                                            }
                                        }
                                        else -> {
                                            filteredOnvifList.addAll(nearbyOnvifList)
                                        }
                                    }

                                    // The whole list is replaced on each poll. The selection index
                                    // is kept, so if a refresh reorders cameras, the same row
                                    // position may now hold a different camera.
                                    mCamAdapter.setData(filteredOnvifList)
                                }
                            }

                            override fun onErrorResponse(volleyError: VolleyError, referencedFragment: CommandFragment, command: String) {
                                val error = ErrorHandler.getErrorResponse(volleyError, command)
                                error?.let {
                                    if (it.code == "996" && it.panelCode == "68") {
                                        // No toast for this panel error
                                    } else {
                                        UIHelper.showToast(it.message)
                                    }
                                }
                            }

                            override fun onPreExecute() {}
                        }
                )
            }
        }, 1000)
    }

    private fun stopLearning() {
        // The timer is cancelled before the stop request is sent, so no further fetch ticks start
        // after it.
        pollingCamListTimer?.cancel()

        LearningUtils.doPostOnvifLearning(
                WeakReference(this),
                LearningUtils.PanelOperation.STOP_LEARNING,
                false,
                null,
                null
        )
    }

    internal inner class CamListAdapter(context: Context) : RecyclerView.Adapter<CamListAdapter.ViewHolder>() {
        /**
         * The inflater is created on the first onCreateViewHolder call, from the context passed to
         * the adapter.
         */
        private val mLayoutInflater: LayoutInflater by lazy {
            LayoutInflater.from(context)
        }
        private val mCamList = ArrayList<OnvifCamLearningInfo>()
        /**
         * The default of 0 preselects the first row whenever the list is non-empty; setData never
         * resets it.
         */
        internal var mCurrentSelectionIndex = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mLayoutInflater.inflate(R.layout.item_wifi_setup_onvif_cam, parent, false)

            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val camInfo = mCamList[position]
            holder.deviceIcon.setImageResource(UIHelper.mapDeviceTypeToDeviceIconResourceID(camInfo.type))
            // The row's name field shows the camera's ip, not its device_name.
            holder.deviceName.text = camInfo.ip

            val radioButton: RadioButton = holder.radioButton
            radioButton.isChecked = (mCurrentSelectionIndex == position)
            // The captured position becomes the selection, and notifyDataSetChanged rebinds every
            // row so that only that row's radio stays checked.
            radioButton.setOnClickListener {
                mCurrentSelectionIndex = position
                notifyDataSetChanged()
            }

            // Tapping the row itself opens the auth step with this row's camera, whatever the
            // radio selection is.
            holder.rootView.setOnClickListener {
                with(WifiSetupFragment0_2_OnvifAuth.newInstance()) {
                    val bundle = Bundle()
                    bundle.putSerializable(EXTRA_KEY_ONVIF_CAM_LEARNING_INFO, camInfo)

                    arguments = bundle

                    UIHelper.replaceFragmentWithAnimationNext(
                            this@WifiSetupFragment0_1_OnvifCamList.activity as SingleFragmentActivity,
                            this,
                            WifiSetupActivity.TAG_WIFISETUPFRAGMENT0_2_ONVIF_AUTH
                    )
                }
            }
        }

        override fun getItemCount(): Int {
            return mCamList.size
        }

        internal inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val rootView: View = itemView.findViewById(R.id.root_view)
            val deviceIcon: ImageView = itemView.findViewById(R.id.device_image_view)
            val deviceName: TextView = itemView.findViewById(R.id.device_name_text_view)
            val radioButton: RadioButton = itemView.findViewById(R.id.radio_button)
        }

        fun setData(data: ArrayList<OnvifCamLearningInfo>) {
            mCamList.clear()
            mCamList.addAll(data)

            notifyDataSetChanged()
        }

        fun getSelection(): OnvifCamLearningInfo? {
            // With 3 cameras and index 2, this returns the third camera. If a poll shrinks the
            // list to 2, the same index returns null until another radio is tapped.
            return if (mCurrentSelectionIndex < mCamList.size) {
                mCamList[mCurrentSelectionIndex]
            } else {
                null
            }
        }
    }

    companion object {
        /**
         * These are matched against the start of each camera id with a case-sensitive startsWith.
         */
        const val PREFIX_DAHUA_CAM = "DH:"
        const val PREFIX_HIKVISION_CAM = "HV:"
        const val PREFIX_EZVIZ_CAM = "EZ:"
        /**
         * This key carries the chosen OnvifCamLearningInfo into the auth fragment's arguments,
         * from both the next button and a row tap.
         */
        const val EXTRA_KEY_ONVIF_CAM_LEARNING_INFO = "onvif_cam_learning_info"

        /**
         * Takes no arguments; the fragment needs no bundle because it fetches its data from the
         * panel.
         */
        fun newInstance(): WifiSetupFragment0_1_OnvifCamList {
            return WifiSetupFragment0_1_OnvifCamList()
        }
    }
}
