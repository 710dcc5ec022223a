/*
 * Lists the devices holding push tokens, lets the user check some and deletes those tokens on the
 * server. Each resume fetches the token report, parses it into MobileInfo objects and posts them
 * to mItems. The mItems observer clears any selection, shows or hides the empty hint and hands the
 * list to the adapter. The adapter's check listener writes to mSelection, whose observer turns the
 * delete button on only for a non-empty selection. Delete opens a confirm dialog, sends the
 * selection as a delete command and finishes the activity on success.
 */
package com.garlenex.fourSecure.drawerMenu.notification.pushSetting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.drawerMenu.notification.pushSetting.MobileInfoAdapter.MobileInfo
import com.garlenex.fourSecure.helpers.DialogUtils
import java.lang.ref.WeakReference
import org.json.JSONObject

class MobileDeviceManagementFragment : CommandFragment() {
    /**
     * The same sender, created in onCreateView, serves both the report fetch and the delete
     * command.
     */
    private lateinit var mApiCommandSender: ApiCommandSender

    private lateinit var mMobileRecyclerView: RecyclerView
    private lateinit var mMobileInfoAdapter: MobileInfoAdapter
    /**
     * mItems holds the listed devices; mSelection holds the checked subset from the adapter, where
     * null and empty both mean nothing is selected.
     */
    private val mItems: MutableLiveData<ArrayList<MobileInfo>> = MutableLiveData()
    private val mSelection: MutableLiveData<ArrayList<MobileInfo>> = MutableLiveData()

    private lateinit var mEmptyHintTextView: TextView
    private lateinit var mCancelButton: Button
    private lateinit var mDeleteButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_mobile_device_management, container, false)
        mApiCommandSender = ApiCommandSender(this)

        initRecyclerView(view)

        mEmptyHintTextView = view.findViewById(R.id.empty_hint_text_view)

        mCancelButton = view.findViewById(R.id.cancel_button)
        mCancelButton.setOnClickListener {
            finishCurrentActivity()
        }

        mDeleteButton = view.findViewById(R.id.delete_button)
        mDeleteButton.setOnClickListener {
            showConfirmDeleteDialog()
        }

        // Delete starts off and stays off until the selection observer sees at least one checked
        // item.
        enableDeleteButton(false)

        // Observers touch the adapter, hint view and delete button, so this must come after those
        // are set up above.
        observeData()
        return view
    }

    override fun onResume() {
        super.onResume()
        // Fetching on every resume refreshes the list whenever the user returns to the screen.
        doGetReportPushToken()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mItems.removeObservers(viewLifecycleOwner)
        mSelection.removeObservers(viewLifecycleOwner)
    }

    private fun initRecyclerView(view: View) {
        mMobileRecyclerView = view.findViewById(R.id.mobile_device_info_recycler_view)
        mMobileRecyclerView.setHasFixedSize(true)
        mMobileRecyclerView.layoutManager = LinearLayoutManager(context)
        mMobileInfoAdapter = MobileInfoAdapter(WeakReference(context)).apply {
            // The second flag comes from GlobalInfo.sIsMasterUser, so the adapter's setup follows
            // the current user's master status.
            mConfiguration = MobileInfoAdapter.Configuration(true, GlobalInfo.sIsMasterUser)
            setOnCheckedListener(object : MobileInfoAdapter.OnCheckedListener {
                // Each check change replaces mSelection with the adapter's current selection,
                // which drives the delete button.
                override fun onChecked(selection: ArrayList<MobileInfo>?) {
                    mSelection.value = selection
                }
            })
        }
        // mItems starts with an empty list, so once observation begins LiveData delivers it and
        // the empty hint shows until the fetch answers.
        val items = ArrayList<MobileInfo>()
        mItems.value = items
        mMobileInfoAdapter.setItems(items)
        mMobileRecyclerView.adapter = mMobileInfoAdapter
    }

    private fun observeData() {
        mItems.observe(viewLifecycleOwner, Observer { items ->
            if (items == null) {
                return@Observer
            }
            // A new list drops the selection taken from the previous list, in the adapter too
            // (setting its configuration starts an empty selection), and an empty list forces
            // delete off.
            mSelection.value = null
            mMobileInfoAdapter.mConfiguration = mMobileInfoAdapter.mConfiguration
            if (items.isEmpty()) {
                enableDeleteButton(false)
            }
            // For example, a fetch returning zero devices shows the hint and hides nothing else;
            // three devices hide it.
            mEmptyHintTextView.visibility = when (items.isEmpty()) {
                true -> View.VISIBLE
                false -> View.GONE
            }
            mMobileInfoAdapter.setItems(items)
        })

        // A selection of two items enables delete; null or an empty list disables it.
        mSelection.observe(viewLifecycleOwner, Observer { selection ->
            when (selection) {
                null -> enableDeleteButton(false)
                else -> enableDeleteButton(selection.size > 0)
            }
        })
    }

    private fun enableDeleteButton(isEnable: Boolean) {
        mDeleteButton.isEnabled = isEnable
    }

    private fun doGetReportPushToken() {
        mApiCommandSender.doGetReportPushToken(true, object : ApiCommandSender.OnSendCommandListener {
            override fun onPreExecute() {
            }
            override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                // Only a response that passes the check is parsed; otherwise the check shows the
                // server error toast and the list stays unchanged.
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    // getJSONArray throws if "data" is missing, while each field below falls back
                    // to an empty string when absent.
                    val jsonArray = responseJsonObject.getJSONArray("data")
                    val mobileInfoList = ArrayList<MobileInfo>()
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        mobileInfoList.add(MobileInfo(
                            jsonObject.optString("id", ""),
                            jsonObject.optString("token", ""),
                            jsonObject.optString("entry", ""),
                            jsonObject.optString("account", ""),
                            jsonObject.optString("user_id", ""),
                            jsonObject.optString("last_login_time", ""),
                            jsonObject.optString("phone_model", ""),
                            jsonObject.optString("phone_name", ""),
                            jsonObject.optString("type", "")
                        ))
                    }
                    // Posting the new list runs the mItems observer, which clears the previous
                    // selection.
                    mItems.value = mobileInfoList
                }
            }
            // A failed fetch is ignored, leaving whatever list was already shown.
            override fun onErrorResponse(volleyError: VolleyError, referencedFragment: CommandFragment, command: String) {
            }
        })
    }

    private fun showConfirmDeleteDialog() {
        val dialogMessage = getString(R.string.v2_mg_confirm_delete)
        DialogUtils.showCommonDialog(context,
            null,
            getString(R.string.v2_ok),
            getString(R.string.v2_cancel),
            dialogMessage,
            {
                // The selection is read when OK is pressed, not when the dialog opened; a null
                // selection sends nothing.
                when (mSelection.value) {
                    null -> {}
                    else -> doDeleteReportPushTokens(mSelection.value!!)
                }
            },
            null,
            true)
    }

    private fun doDeleteReportPushTokens(payload: ArrayList<MobileInfo>) {
        // The checked MobileInfo objects themselves form the delete payload.
        mApiCommandSender.doDeleteCommand(HomePortalCommands.REPORT_PUSH_TOKEN_DELETE, payload, object : ApiCommandSender.OnSendCommandListener {
            override fun onPreExecute() {
                // The progress dialog shown here is cleared on both the response and error paths.
                showCommandSentDialog()
            }
            override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                clearCommandSentDialog()
                // A successful delete closes the screen; a rejected one keeps it open with the
                // selection intact.
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    finishCurrentActivity()
                }
            }
            override fun onErrorResponse(
                volleyError: VolleyError,
                referencedFragment: CommandFragment,
                command: String
            ) {
                // On a network error only the progress dialog is dismissed, so the user can retry
                // with the same selection.
                clearCommandSentDialog()
            }
        })
    }

    companion object {
        fun newInstance(): MobileDeviceManagementFragment {
            return MobileDeviceManagementFragment()
        }
    }
}
