/*
 * Lets the user edit one geofence direction (entering or leaving) on the panel: whether it is on,
 * which scenes it applies and, for leaving, an arm-alert reminder. The fragment tag picks the
 * direction once in onCreateView, and every later branch keys off it. A GEOFENCING_GET request
 * fills mGeofenceSettingData; until it arrives, clicks on the switch and alert box are undone and
 * scene rows stay disabled. Each user change edits mGeofenceSettingData in place and then posts
 * only the keys that change touches via GEOFENCING_POST. The scene rows are built whenever
 * ScenesCenter reports data, which is requested on every resume.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.toCheckEnable
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.models.ScenesCenter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One class serves both directions. Any tag other than the two known strings matches no when
 * branch, so the controls change no field and posts carry an empty object.
 */
class GeoFencingFragment : PollingCommandFragment() {

    private lateinit var mFragmentTag: String
    private lateinit var mExitArmAlertCheckBox: CheckBox
    private lateinit var mNotificationBlock: RelativeLayout
    private lateinit var mApplySceneBlock: RelativeLayout
    private lateinit var mGeoNoSceneBlock: RelativeLayout
    private lateinit var mSceneRecyclerView: RecyclerView
    private lateinit var mScenes: ArrayList<Scene>
    /**
     * Assigned only from the GET response and never reset, so isSettingLoaded turns true once and
     * stays true for this instance.
     */
    private lateinit var mGeofenceSettingData: GeofenceSettingData
    private lateinit var mSceneListAdapter: GeoSceneListAdapter
    /**
     * Set to the stored scene count of this direction after a scene change is accepted by the
     * server.
     */
    private var mScenesCount: Int = 0
    private lateinit var settingBlock: View
    private lateinit var enter_button: View
    private lateinit var exit_button: View
    private lateinit var both_button: View
    private lateinit var enter_check: ImageView
    private lateinit var exit_check: ImageView
    private lateinit var both_check: ImageView
    private lateinit var enableToggle: SwitchCompat

    /**
     * Picks which JSON keys doPostPanelGeofencingSetting sends and what PostResponseListener does
     * after a successful post.
     */
    enum class RequestType {
        ENABLE,
        DISABLE,
        SMART_ALERT,
        SCENE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // When the token expires, the user is logged out through the host activity, which must be
        // a SingleFragmentActivity for this cast to succeed.
        addUniqueTokenExpirationListener(object : CommandFragment.TokenExpirationListener {
            override fun onTokenExpired() {
                UIHelper.logout(activity as SingleFragmentActivity, null)
            }
        })

        val view = inflater.inflate(R.layout.fragment_settings_geofencing, container, false)

        mApplySceneBlock = view.findViewById(R.id.geo_apply_scene_block)
        mNotificationBlock = view.findViewById(R.id.geo_notification_block)
        mExitArmAlertCheckBox = view.findViewById(R.id.geo_exit_alert_check_box)
        mGeoNoSceneBlock = view.findViewById(R.id.geo_no_scene_block)
        var toggle_textview = view.findViewById<TextView>(R.id.geo_toggle_textview)


        // The fragment must be added with a tag; a missing tag makes this line throw.
        mFragmentTag = tag!!

        // Entering never shows the notification block, while leaving hides it only when the flavor
        // does not offer the arming reminder.
        when (mFragmentTag) {
            "geo_fence_fragment_enter" -> {
                mNotificationBlock.visibility = View.GONE
                toggle_textview.setText(R.string.v2_geo_enter_genfence)
            }
            "geo_fence_fragment_exit" -> {
                val flavor = FlavorFactory.getFlavorInstance()
                if (!flavor.isShowArmingReminder) {
                    mNotificationBlock.visibility = View.GONE
                }
                toggle_textview.setText(R.string.v2_geo_exit_geofence)
            }
        }

        enter_button = view.findViewById(R.id.enter_button)
        exit_button = view.findViewById(R.id.exit_button)
        both_button = view.findViewById(R.id.both_button)
        enter_check = view.findViewById(R.id.enter_check)
        exit_check = view.findViewById(R.id.exit_check)
        both_check = view.findViewById(R.id.both_check)
        settingBlock = view.findViewById(R.id.radio_block)



        enableToggle = view.findViewById(R.id.geo_toggle)
        enableToggle.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // The switch has already flipped when the click arrives. Flipping it back undoes
                // the click, and nothing is sent because there are no loaded values yet to post.
                if (!isSettingLoaded()) {
                    enableToggle.isChecked = !enableToggle.isChecked
                    return
                }
                // isChecked is already the new state here, so checked means the user just turned
                // geofencing on.
                if (enableToggle.isChecked) {
                    // check the geofence settings every time they are enabled: an attached
                    // GeofenceSelectFragment runs its checks (and their dialogs) when it is created
                    childFragmentManager.findFragmentByTag(SmartAlertActivity.TAG_GEOFENCE_SELECT_FRAGMENT)?.let {
                        childFragmentManager.beginTransaction().remove(it).commitNow()
                    }
                    // commitNow applies the removal and the add at once, so a fresh
                    // GeofenceSelectFragment is created on each enable instead of the old one
                    // being reused.
                    childFragmentManager.beginTransaction()
                        .add(GeofenceSelectFragment.newInstance(), SmartAlertActivity.TAG_GEOFENCE_SELECT_FRAGMENT).commitNow()
                    // This is a single global flag, so the last toggle from either direction
                    // decides its value.
                    GlobalInfo.sEnableGeoFencing = true
                    mApplySceneBlock.visibility = View.VISIBLE
                    if (mFragmentTag == "geo_fence_fragment_exit") {
                        val flavor = FlavorFactory.getFlavorInstance()
                        if (flavor.isShowArmingReminder) {
                            mNotificationBlock.visibility = View.VISIBLE
                        }
                    }

                    // The field is written before posting because doPostPanelGeofencingSetting
                    // reads its values from mGeofenceSettingData, not from the switch.
                    when (mFragmentTag) {
                        "geo_fence_fragment_enter" -> mGeofenceSettingData.enterEnable = TOGGLE_GEO_ENABLE
                        "geo_fence_fragment_exit" ->  mGeofenceSettingData.exitEnable = TOGGLE_GEO_ENABLE
                    }
                    doPostPanelGeofencingSetting(RequestType.ENABLE)
                } else {
                    GlobalInfo.sEnableGeoFencing = false

                    // Turning off stops the local geofences for this direction right away, while
                    // turning on registers them only after the server accepts the post.
                    when (mFragmentTag) {
                        "geo_fence_fragment_enter" -> MainActivity.stopGeofencesHandler(MainActivity.Companion.geofenceTypes.Enter)
                        "geo_fence_fragment_exit" -> MainActivity.stopGeofencesHandler(MainActivity.Companion.geofenceTypes.Exit)
                    }
                    mApplySceneBlock.visibility = View.GONE
                    mNotificationBlock.visibility = View.GONE

                    when (mFragmentTag) {
                        "geo_fence_fragment_enter" -> mGeofenceSettingData.enterEnable = TOGGLE_GEO_DISABLE
                        "geo_fence_fragment_exit" ->  mGeofenceSettingData.exitEnable = TOGGLE_GEO_DISABLE
                    }
                    // DISABLE sends the same keys as ENABLE, with the enable value now
                    // TOGGLE_GEO_DISABLE.
                    doPostPanelGeofencingSetting(RequestType.DISABLE)
                }
            }
        })

        // Uses the same undo-before-load rule as the switch. Both branches post SMART_ALERT, which
        // carries exiting_arm_alert only in the leaving fragment.
        mExitArmAlertCheckBox.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isSettingLoaded()) {
                    mExitArmAlertCheckBox.isChecked = !mExitArmAlertCheckBox.isChecked
                    return
                }
                if (mExitArmAlertCheckBox.isChecked) {
                    mGeofenceSettingData.exitArmAlertEnable = TOGGLE_GEO_ENABLE
                    doPostPanelGeofencingSetting(RequestType.SMART_ALERT)
                } else {
                    mGeofenceSettingData.exitArmAlertEnable = TOGGLE_GEO_DISABLE
                    doPostPanelGeofencingSetting(RequestType.SMART_ALERT)
                }
            }
        })

        // check toggle status
        if (enableToggle.isChecked) {
            // Here the switch still holds its state from the layout. updateTriggerRuleView sets
            // the state again once the server values arrive.
            mApplySceneBlock.visibility = View.VISIBLE
            if (mFragmentTag == "geo_fence_fragment_exit") {
                val flavor = FlavorFactory.getFlavorInstance()
                if (flavor.isShowArmingReminder) {
                    mNotificationBlock.visibility = View.VISIBLE
                }
            }
        } else {
            mApplySceneBlock.visibility = View.GONE
            mNotificationBlock.visibility = View.GONE
        }

        // The request runs while the view is being created, so its answer can come before or after
        // the scene list exists. Both orders are handled in the response listener.
        doGetPanelGeofencingSetting()

        // init scene list
        mScenesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                // Each successful update rebuilds the list with a new adapter from the current
                // ScenesCenter scenes.
                initRecyclerView(view)
            }

            override fun onDataUpdatedFailed() {
            }

            override fun onDataUpdatedSuccessfulForControl() {

            }

        }

        return view
    }

    private fun isSettingLoaded(): Boolean = ::mGeofenceSettingData.isInitialized

    override fun onResume() {
        super.onResume()
        // The listener is set in onCreateView, which runs before onResume, so every resume asks
        // ScenesCenter for fresh scenes.
        if (mScenesCenterListener != null) {
            ScenesCenter.getInstace().requestDataUpdate(null, this, mScenesCenterListener!!, true)
        }
    }

    /**
     * Copies the loaded values into the switch and alert box. setChecked does not fire the
     * OnClickListeners, so restoring state here sends no post. Blocks are only shown here, never
     * hidden. For example, exitEnable "1" in the leaving fragment shows the scene block.
     */
    internal fun updateTriggerRuleView() {
        when (mFragmentTag) {
            "geo_fence_fragment_enter" -> enableToggle.setChecked(mGeofenceSettingData.enterEnable.toCheckEnable())
            "geo_fence_fragment_exit" -> {
                enableToggle.setChecked(mGeofenceSettingData.exitEnable.toCheckEnable())
                mExitArmAlertCheckBox.setChecked(mGeofenceSettingData.exitArmAlertEnable.toCheckEnable())
            }
        }

        // check toggle status
        if (enableToggle.isChecked) {
            mApplySceneBlock.visibility = View.VISIBLE
            if (mFragmentTag == "geo_fence_fragment_exit") {
                val flavor = FlavorFactory.getFlavorInstance()
                if (flavor.isShowArmingReminder) {
                    mNotificationBlock.visibility = View.VISIBLE
                }
            }
        }

    }

    /**
     * Builds a partial body for this direction from mGeofenceSettingData. For example, leaving
     * with ENABLE, exitEnable "1", exitArmAlertEnable "0" and exitScenes ["3"] sends
     * {"exiting_enable":"1","exiting_arm_alert":"0","exiting_scenes":["3"]}. SMART_ALERT in the
     * entering fragment adds no keys.
     */
    internal fun doPostPanelGeofencingSetting(requestType: RequestType) {
        val data = JSONObject()
        when (mFragmentTag) {
            "geo_fence_fragment_enter" -> {
                when (requestType) {
                    RequestType.ENABLE, RequestType.DISABLE -> {
                        data.put("entering_enable", mGeofenceSettingData.enterEnable)
                        // JSONArray(collection) copies the list as it is at call time, so later
                        // edits to enterScenes do not change this body.
                        data.put("entering_scenes", JSONArray(mGeofenceSettingData.enterScenes))
                    }
                    RequestType.SCENE -> data.put("entering_scenes", JSONArray(mGeofenceSettingData.enterScenes))
                    else -> {}
                }
            }
            "geo_fence_fragment_exit" -> {
                when (requestType) {
                    RequestType.ENABLE, RequestType.DISABLE -> {
                        data.put("exiting_enable", mGeofenceSettingData.exitEnable)
                        data.put("exiting_arm_alert", mGeofenceSettingData.exitArmAlertEnable)
                        data.put("exiting_scenes", JSONArray(mGeofenceSettingData.exitScenes))
                    }
                    RequestType.SCENE -> data.put("exiting_scenes", JSONArray(mGeofenceSettingData.exitScenes))
                    RequestType.SMART_ALERT -> data.put("exiting_arm_alert", mGeofenceSettingData.exitArmAlertEnable)
                }
            }
        }

        // The post shows a progress dialog, unlike the GET. Both listeners get this fragment so
        // they can reach its state when the reply comes.
        sendRESTCommand(
                HomePortalCommands.GEOFENCING_POST,
                GlobalInfo.sToken,
                data,
                PostResponseListener(this@GeoFencingFragment, true, requestType),
                PostErrorListener(this@GeoFencingFragment, true, HomePortalCommands.GEOFENCING_POST),
                true,
                null)

    }

    /**
     * ENABLE and DISABLE register geofences again from the whole setting object, covering both
     * directions. A SCENE reply updates mScenesCount, and SMART_ALERT needs no follow-up.
     */
    private class PostResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, val mRequestType: RequestType) : VolleyResponseListener (outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            // Only this fragment constructs the listener, and it passes itself, so the cast
            // matches.
            val fragment = referencedFragment as GeoFencingFragment
            when (mRequestType) {
                RequestType.ENABLE, RequestType.DISABLE -> MainActivity.addGeofencesHandler(fragment.mGeofenceSettingData)
                RequestType.SCENE -> {
                    when (fragment.mFragmentTag) {
                        "geo_fence_fragment_enter" -> fragment.mScenesCount = fragment.mGeofenceSettingData.enterScenes.size
                        "geo_fence_fragment_exit" -> fragment.mScenesCount = fragment.mGeofenceSettingData.exitScenes.size
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * On failure only the shared error handling runs. The local mGeofenceSettingData and the
     * controls keep the user's edit.
     */
    private class PostErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener (outerclass, mShowProgressDialog, mCommandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            VolleyClient.handleVolleyClientError(HomePortalCommands.GEOFENCING_POST, volleyError)
        }
    }

    /**
     * Reads the current settings with an empty body and no progress dialog.
     */
    private fun doGetPanelGeofencingSetting() {
        val data = JSONObject()

        sendRESTCommand(
                HomePortalCommands.GEOFENCING_GET,
                GlobalInfo.sToken,
                data,
                object : VolleyResponseListener(this@GeoFencingFragment, false) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        // Only a response that passes the check is parsed. Otherwise
                        // mGeofenceSettingData stays uninitialized and the controls stay locked.
                        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            try {
                                val dataObject = responseJsonObject.getJSONObject("data")
                                // getJSONObject throws when "data" is missing or is not an object.
                                // That exception is caught below and leaves the settings unloaded.
                                // The all-"0" fallback is used only when getGeoSetting returns
                                // null.
                                mGeofenceSettingData = getGeoSetting(dataObject) ?:
                                                    GeofenceSettingData ("0", ArrayList<String>(), "0", ArrayList<String>(), "0")
                                // mGeofenceSettingData is lateinit and assigned only here. The
                                // toggle, the alert box and the scene rows wait for it before
                                // reading it.
                                updateTriggerRuleView()
                                // If the scene list was built first, its rows were bound disabled,
                                // so they are rebound now with the loaded selections. Otherwise
                                // initRecyclerView binds them later.
                                if (::mSceneListAdapter.isInitialized) mSceneListAdapter.notifyDataSetChanged()
                            } catch (e: JSONException) {
                                Helper.logExecptionStackTrace(e);
                            }

                        }
                    }
                },
        object : VolleyErrorListener (this@GeoFencingFragment, false, HomePortalCommands.GEOFENCING_GET) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                VolleyClient.handleVolleyClientError(HomePortalCommands.GEOFENCING_GET, volleyError)
            }
        },
                false,
                null)
    }

    /**
     * Missing keys become "" through optString, and missing arrays become empty lists. Array
     * elements must be JSON strings, because the as String cast fails for any other type. For
     * example, {"entering_enable":"1","entering_scenes":["2","5"]} gives enter "1" with ["2","5"],
     * exit "", no exit scenes and arm alert "".
     */
    @Throws(JSONException::class)
    internal fun getGeoSetting(jsonObject: JSONObject?): GeofenceSettingData? {

        if (jsonObject != null) {
            val enteringEnable = jsonObject.optString("entering_enable")
            val enteringScenesArray = jsonObject.optJSONArray("entering_scenes")
            val exitingEnable = jsonObject.optString("exiting_enable")
            val exitingScenesArray = jsonObject.optJSONArray("exiting_scenes")
            val exitingArmAlert = jsonObject.optString("exiting_arm_alert")

            var enterings = ArrayList<String>()
            if (enteringScenesArray != null) {
                for (i in 0 until enteringScenesArray.length()) {
                    enterings.add(enteringScenesArray.get(i) as String)
                }
            }

            var exitings = ArrayList<String>()
            if (exitingScenesArray != null) {
                for (i in 0 until exitingScenesArray.length()) {
                    exitings.add(exitingScenesArray.get(i) as String)
                }
            }

            return GeofenceSettingData (enteringEnable,
                enterings,
                exitingEnable,
                exitings,
                exitingArmAlert)
        }
        return null
    }

    /**
     * When ScenesCenter holds no scenes, the no-scene block is shown in place of the list.
     */
    private fun initRecyclerView(view: View) {
        mSceneRecyclerView = view.findViewById(R.id.geo_scene_recyclerview)
        mSceneRecyclerView.setHasFixedSize(true)
        mSceneRecyclerView.layoutManager = LinearLayoutManager(context)
        mScenes = ScenesCenter.getInstace().scenes
        if (mScenes.isEmpty()) {
            mGeoNoSceneBlock.visibility = View.VISIBLE
            mSceneRecyclerView.visibility = View.GONE
        }
        mSceneListAdapter = GeoSceneListAdapter(mScenes)
        mSceneRecyclerView.adapter = mSceneListAdapter
    }


    /**
     * This is an inner class so its rows can read mFragmentTag and mGeofenceSettingData and send
     * posts through the fragment.
     */
    inner class GeoSceneListAdapter(val scenes: ArrayList<Scene>) : RecyclerView.Adapter<GeoSceneListAdapter.ViewHolder>() {
        /**
         * Resolved on first use, when the fragment must still be attached because requireContext
         * throws otherwise.
         */
        private val mLayoutInflater: LayoutInflater by lazy {
            LayoutInflater.from(requireContext())
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = mLayoutInflater.inflate(R.layout.geo_scene_list_row, parent, false)
            return ViewHolder (itemView)
        }

        override fun getItemCount(): Int {
            return scenes.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val scene = scenes[position]

            holder.sceneNameTextView.text = scene.mName

            // a recycled holder still carries the listener of its previous scene
            holder.sceneCheckBox.setOnCheckedChangeListener(null)
            // Rows bound before the settings load are disabled and unchecked. Since the listener
            // was cleared above, setting isChecked here sends nothing.
            holder.sceneCheckBox.isEnabled = isSettingLoaded()
            if (!isSettingLoaded()) {
                holder.sceneCheckBox.isChecked = false
                return
            }

            // A row is checked when its scene number is stored in this direction's list.
            when (mFragmentTag) {
                "geo_fence_fragment_enter" -> holder.sceneCheckBox.isChecked = mGeofenceSettingData.enterScenes.contains(scene.mNo)
                "geo_fence_fragment_exit" -> holder.sceneCheckBox.isChecked = mGeofenceSettingData.exitScenes.contains(scene.mNo)
            }


            holder.sceneCheckBox.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener{
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    // Reaching the limit reverts the box, which fires this listener again with
                    // isChecked false. The contains guards below then find nothing to remove, so
                    // no request is sent for the refused scene.
                    // The limit counts this direction's stored scenes, whatever rows were bound.
                    val selected = if (mFragmentTag == "geo_fence_fragment_enter") mGeofenceSettingData.enterScenes else mGeofenceSettingData.exitScenes
                    // The limit applies per direction. With 4 stored scenes, a check is accepted
                    // and makes 5. With 5 stored, the next check is undone and a dialog is shown.
                    if (isChecked && selected.size >= SCENES_MAXIMUM_LIMIT) {
                        buttonView.isChecked = false

                        DialogUtils.showCommonDialog(requireContext(), getString(R.string.v2_mg_max_limit_reached))
                    } else if (isChecked) {
                        when (mFragmentTag) {
                            "geo_fence_fragment_enter"  -> {
                                // The contains guard stops duplicates and a repeat post if the
                                // listener fires for a scene that is already stored.
                                if (!mGeofenceSettingData.enterScenes.contains(scene.mNo)) {
                                    mGeofenceSettingData.enterScenes.add(scene.mNo)
                                    doPostPanelGeofencingSetting(RequestType.SCENE)
                                }
                            }
                            "geo_fence_fragment_exit" -> {
                                if (!mGeofenceSettingData.exitScenes.contains(scene.mNo)) {
                                    mGeofenceSettingData.exitScenes.add(scene.mNo)
                                    doPostPanelGeofencingSetting(RequestType.SCENE)
                                }
                            }
                        }
                    } else {
                        when (mFragmentTag) {
                            "geo_fence_fragment_enter"  -> {
                                // Removing only scenes that are stored means an undone over-limit
                                // check sends no request.
                                if (mGeofenceSettingData.enterScenes.contains(scene.mNo)) {
                                    mGeofenceSettingData.enterScenes.remove(scene.mNo)
                                    doPostPanelGeofencingSetting(RequestType.SCENE)
                                }
                            }
                            "geo_fence_fragment_exit" -> {
                                if (mGeofenceSettingData.exitScenes.contains(scene.mNo)) {
                                    mGeofenceSettingData.exitScenes.remove(scene.mNo)
                                    doPostPanelGeofencingSetting(RequestType.SCENE)
                                }
                            }
                        }
                    }
                }

            })
        }


        /**
         * Looks up the row's views once, so rebinding a recycled row only sets values.
         */
        inner class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
            val sceneNameTextView = itemView.findViewById<TextView>(R.id.geo_scene_textview)
            val sceneCheckBox = itemView.findViewById<CheckBox>(R.id.geo_scene_checkbox)
        }

    }

    companion object {
        /**
         * Stored and sent as these strings, never as booleans.
         */
        const val TOGGLE_GEO_ENABLE = "1"
        const val TOGGLE_GEO_DISABLE = "0"
        const val SCENES_MAXIMUM_LIMIT = 5
        /**
         * Takes no arguments, because the direction comes from the tag given when the fragment is
         * added.
         */
        fun newInstance(): GeoFencingFragment {
            return GeoFencingFragment()
        }
    }

}
