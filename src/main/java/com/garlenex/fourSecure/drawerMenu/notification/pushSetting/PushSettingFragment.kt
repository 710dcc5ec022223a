/*
 * Shows and edits the user's push-notification report level and, when the flavor enables push
 * management, lists the user's registered mobile devices. Views are bound in onCreateView, where
 * two LiveData holders are observed: mPushStatus drives the status text and mItems drives the
 * device list and its empty hint. On every resume the fragment fetches the report settings and, if
 * enabled, the device list through ApiCommandSender. A choice made in the dialog is posted to the
 * server and then re-read, so the shown status comes from the server's reply rather than from the
 * local choice.
 */
package com.garlenex.fourSecure.drawerMenu.notification.pushSetting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.drawerMenu.notification.toReportSettingLevel
import com.garlenex.fourSecure.drawerMenu.notification.toReportSettingTitle
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorGXFlavor
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

class PushSettingFragment : CommandFragment(), CommandFragment.TokenExpirationListener {
    private lateinit var mPushStatusBlock: View
    private lateinit var mPushStatusTextView: TextView
    private lateinit var mDeleteMobileImageView: ImageView
    private lateinit var mMobileDeviceManagementBlock: View

    private lateinit var mApiCommandSender: ApiCommandSender

    /**
     * Holds the display title of the current report level, not the raw server value; the dialog
     * finds the checked row by matching this text against its option labels.
     */
    private val mPushStatus = MutableLiveData<String>()
    /**
     * Nullable list of devices; the observer ignores null and replaces the adapter contents on
     * each non-null value.
     */
    private val mItems = MutableLiveData<ArrayList<MobileInfoAdapter.MobileInfo>?>()

    private lateinit var mMobileInfoAdapter: MobileInfoAdapter

    private lateinit var mMobileRecyclerView: RecyclerView
    private lateinit var mEmptyHintTextView : TextView

    companion object {
        fun newInstance(): PushSettingFragment {
            return PushSettingFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_push_setting, container, false)

        mApiCommandSender = ApiCommandSender(this)

        mPushStatusBlock = root.findViewById(R.id.push_status_block)
        mPushStatusBlock.setOnClickListener {
            this.showPushSettingsAlertDialog()
        }

        mPushStatusTextView = root.findViewById(R.id.push_status_text_view)

        mMobileDeviceManagementBlock = root.findViewById(R.id.mobile_device_management_block)
        // The device block is hidden unless the flavor enables push management; onResume and
        // observeData check the same flag, so the device list is neither fetched nor observed when
        // the block is hidden.
        mMobileDeviceManagementBlock.visibility =
            if (FlavorFactory.getFlavorInstance().isEnablePushManagement()) View.VISIBLE else View.GONE

        mDeleteMobileImageView = root.findViewById(R.id.delete_mobile_device_image_view)
        mDeleteMobileImageView.setOnClickListener {
            val intent = MobileDeviceManagementActivity.newIntent(context)
            startNewActivity(false, intent)
        }

        initRecyclerView(root)
        mEmptyHintTextView = root.findViewById(R.id.empty_hint_text_view)

        observeData()

        return root
    }

    override fun onResume() {
        super.onResume()
        // Registers this fragment so onTokenExpired can log the user out; the call runs on every
        // resume, before any request is sent.
        addUniqueTokenExpirationListener(this)
        // Both requests run on each resume, so the status and the device list are refreshed when
        // returning from MobileDeviceManagementActivity.
        doGetUserReportSettings()
        if (FlavorFactory.getFlavorInstance().isEnablePushManagement()) {
            doGetReportPushToken()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Observers were tied to viewLifecycleOwner in observeData; removing them here stops
        // callbacks into view fields from a destroyed view.
        mPushStatus.removeObservers(viewLifecycleOwner)
        mItems.removeObservers(viewLifecycleOwner)
    }

    private fun initRecyclerView(root: View) {
        mMobileRecyclerView = root.findViewById(R.id.mobile_device_info_recycler_view)

        mMobileRecyclerView.setHasFixedSize(true)

        val layoutManager = LinearLayoutManager(context)
        mMobileRecyclerView.layoutManager = layoutManager

        //adapter
        mMobileInfoAdapter = MobileInfoAdapter(WeakReference(context)).apply {
            mConfiguration = MobileInfoAdapter.Configuration(
                isDeleteMode = false,
                isMaster = GlobalInfo.sIsMasterUser
            )
            // The same empty list is handed to the adapter and stored as the first mItems value,
            // so the first observer callback shows the empty hint.
            setItems(ArrayList<MobileInfoAdapter.MobileInfo>().also { mItems.value = it })
        }

        mMobileRecyclerView.adapter = mMobileInfoAdapter
    }

    private fun observeData() {
        mPushStatus.observe(viewLifecycleOwner) { pushStatus -> mPushStatusTextView.text = pushStatus }
        if (FlavorFactory.getFlavorInstance().isEnablePushManagement()) {
            // When push management is off, nothing observes mItems, so the empty hint keeps its
            // layout visibility.
            mItems.observe(viewLifecycleOwner) { items ->
                if (items != null) {
                    mEmptyHintTextView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                    mMobileInfoAdapter.setItems(items)
                }
            }
        }
    }

    private fun showPushSettingsAlertDialog() {
        val alertDialogBuilder = AlertDialog.Builder(context, R.style.NotificationAlertDialogStyle_setting)

        val list = mutableListOf<String>()
        // For every version other than 6, the options are All, an optional alarms/fails filter,
        // then Alarm for FlavorGXFlavor or Burglar otherwise, then None; for version 6 only All
        // and None are offered. For example, a non-GX flavor without alarms/fails support gets
        // All, Burglar, None.
        if(GlobalInfo.sXML_Version != 6){
            list.add(getString(R.string.v2_all))
            if (FlavorFactory.getFlavorInstance().isSupportAlarmsOrFailsForNotifications()) {
                list.add(getString(R.string.v2_notification_filter_alarms_fails))
            }
            if(FlavorFactory.getFlavorInstance() is FlavorGXFlavor){
                list.add(getString(R.string.v2_alarm))
            }else
                list.add(getString(R.string.v2_burglar))
            list.add(getString(R.string.v2_none))
        }else {
            list.add(getString(R.string.v2_all))

            list.add(getString(R.string.v2_none))
        }

        // If the current title is not among the options, indexOf gives -1, so no row is checked
        // and level stays null until the user taps a row.
        var selectedIndex = list.indexOf(mPushStatus.value)
        // level holds the value that will be sent, derived from the label; taps in the dialog
        // overwrite it.
        var level = list.getOrNull(selectedIndex)?.toReportSettingLevel()

        alertDialogBuilder.setSingleChoiceItems(list.toTypedArray(), selectedIndex
        ) { _, i -> level = list[i].toReportSettingLevel() }

        alertDialogBuilder.setPositiveButton(R.string.v2_apply) { di, _ ->
            di.dismiss()
            // Nothing is posted when level is still null, so pressing Apply with no selection only
            // closes the dialog.
            level?.let { doPostUserPushed(it) }
        }

        alertDialogBuilder.create().apply {
            setCancelable(true)
            setCanceledOnTouchOutside(true)
        }.also { mDialogs.add(it) }.show()
    }

    private fun doGetUserReportSettings() {
        val keepLoading = true
        mApiCommandSender.doGetUserReportSettings(keepLoading, object: ApiCommandSender.OnSendCommandListener {
            override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    try {
                        // getJSONObject throws JSONException for a missing key instead of
                        // returning null, so a malformed reply ends in the catch below and leaves
                        // the status unchanged.
                        responseJsonObject.getJSONObject("data")?.let { json ->
                            val rawValue = json.getJSONObject("pn_report_settings").getString("send_pn_report")
                            // The raw send_pn_report value is turned into a display title so it
                            // can match the dialog labels later.
                            mPushStatus.value = rawValue.toReportSettingTitle()
                        }
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }
                }
            }

            override fun onErrorResponse(volleyError: VolleyError,
                                         referencedFragment: CommandFragment,
                                         command: String) {}

            override fun onPreExecute() {}

        })
    }

    fun doPostUserPushed(pushLevel: String) {
        val keepLoading = true
        mApiCommandSender.doPostUserPushed(pushLevel, keepLoading, object: ApiCommandSender.OnSendCommandListener {
            override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    // After a successful post, the settings are fetched again so mPushStatus shows
                    // what the server actually stored.
                    doGetUserReportSettings()
                }
            }

            override fun onErrorResponse(volleyError: VolleyError,
                                         referencedFragment: CommandFragment,
                                         command: String) {}

            override fun onPreExecute() {}
        })
    }

    private fun doGetReportPushToken() {
        val keepLoading = true
        mApiCommandSender.doGetReportPushToken(keepLoading, object: ApiCommandSender.OnSendCommandListener {
            override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    val dataArray = responseJsonObject.getJSONArray("data")

                    // A new list is built and assigned in one step, which makes the observer swap
                    // the adapter contents and recompute the empty hint.
                    mItems.value = ArrayList<MobileInfoAdapter.MobileInfo>().also { items ->
                        for (i in 0 until dataArray.length()) {
                            val data = dataArray.getJSONObject(i)

                            // optString with an empty default means a device entry missing any
                            // field still yields a MobileInfo, with that field empty.
                            val mobileId = data.optString("id", "")
                            val token = data.optString("token", "")
                            val entry = data.optString("entry", "")
                            val username = data.optString("account", "")
                            val iUserId = data.optString("user_id", "")
                            val lastLoginTime = data.optString("last_login_time", "")
                            val phoneModel = data.optString("phone_model", "")
                            val phoneName = data.optString("phone_name", "")
                            val mobileType = data.optString("type", "")

                            val info = MobileInfoAdapter.MobileInfo(
                                mobileId, token, entry, username, iUserId,
                                lastLoginTime, phoneModel, phoneName, mobileType
                            )

                            items.add(info)
                        }
                    }
                }
            }

            override fun onErrorResponse(volleyError: VolleyError,
                                         referencedFragment: CommandFragment,
                                         command: String) {}

            override fun onPreExecute() {}
        })
    }

    //TokenExpirationListener
    override fun onTokenExpired() {
        // Logs out through the hosting activity, which this code assumes is a
        // SingleFragmentActivity.
        UIHelper.logout(activity as SingleFragmentActivity, null)
    }
}
