/*
 * Shows the home-automation rules in a RecyclerView and lets the user enable, disable or delete
 * them through REST commands, while adding and editing rules happen in an embedded WebView page.
 * On resume it asks the scenes, devices and groups centers for fresh data; a successful devices
 * update triggers a rules update, and the rules listener then chooses between the list, a
 * no-device message and a no-rules message. Opening a rule or the add page goes through
 * startRWDLoadingTimer, which shows a progress dialog and loads the page URL. A broadcast receiver
 * then reacts to the page finishing loading, or to a return to the list, by swapping the WebView
 * and the list and hiding or showing the action bar. A 100 ms timer counts how long a page load
 * has been running and cancels itself after about ten seconds.
 */
package com.garlenex.fourSecure.haTab.rule

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.haTab.HAWebViewClient
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.installer.JSInterface
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.GroupsCenter
import com.garlenex.fourSecure.models.Rule
import com.garlenex.fourSecure.models.RulesCenter
import com.garlenex.fourSecure.models.ScenesCenter
import com.squareup.picasso.Picasso

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import org.json.JSONException
import org.json.JSONObject

class RuleFragment : PollingCommandFragment() {

    private lateinit var mAdapter: RuleListAdapter
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mListEmptyView: View
    /**
     * Null until onCreateOptionsMenu runs, so checkEmptyList null-checks it, because a rules
     * update may arrive before the menu exists.
     */
    private var mMenuItemAddButton: MenuItem? = null

    private var mLoadingTimer: Timer? = null
    /**
     * Timer tick in milliseconds, since it is passed to Timer.schedule as the period. It is also
     * the amount added to mTotalCheckSecs on each tick, so that counter holds elapsed
     * milliseconds.
     */
    private val LOADING_CHECK_REFRESH_PERIOD = 100
    /**
     * Compared against mTotalCheckSecs. Ticks run at 0, 100, 200 ms and so on, each adding 100, so
     * the count first exceeds 10000 on the 101st tick, about 10000 ms after the load starts.
     */
    private var SEC_MAX_LOADING_TIMEOUT = 10000
    private var mTotalCheckSecs = 0
    /**
     * Original empty-view text from the layout. It is saved because checkEmptyList overwrites the
     * same TextView with the no-device message and must be able to put this text back.
     */
    private var mNoRulesText: CharSequence? = null

    private lateinit var mWebView: WebView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this, onCreateOptionsMenu is not called and the add button is never found.
        setHasOptionsMenu(true)

        val v = inflater.inflate(R.layout.fragment_rules, container, false)
        mListEmptyView = v.findViewById(R.id.list_empty)
        // The layout's list_empty view must be a TextView for this cast and for the casts in
        // checkEmptyList.
        mNoRulesText = (mListEmptyView as TextView).text

        // The adapter keeps the list it is given here. Rows change only when that list is changed
        // and notifyDataSetChanged runs in the rules listener below.
        mAdapter = RuleListAdapter(RulesCenter.getInstace().rules, this)
        val recyclerView = v.findViewById<RecyclerView>(com.sicureasypoint.homeportal.sep.R.id.recycler_view)
        mRecyclerView = recyclerView
        val layoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = mAdapter
        initWebView(v)

        // Only the rules and devices listeners do work: a devices update leads to a rules request,
        // and only the rules result refreshes the screen. The scenes and groups listeners are
        // empty, so those requests in onResume change nothing shown here.
        mRulesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                checkEmptyList()
                mAdapter.notifyDataSetChanged()
            }

            override fun onDataUpdatedFailed() {
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }
        }
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                requestRulesUpdate()
            }

            override fun onDataUpdatedFailed() {
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }
        }
        mScenesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
            }

            override fun onDataUpdatedFailed() {
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }
        }
        mGroupsCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
            }

            override fun onDataUpdatedFailed() {
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }
        }

        //register broadcast receiver
        val homeDetailFilter = IntentFilter()
        // Rows post RWD_RULE themselves when clicked, so opening a rule detail also passes through
        // this receiver.
        homeDetailFilter.addAction(Constants.RWD_RULE)
        homeDetailFilter.addAction(Constants.RWD_BACK_TO_LIST)
        homeDetailFilter.addAction(Constants.RWD_DONE_LOADING)
        // Paired with the unregisterReceiver call in onDestroy. RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts sent from within this app.
        requireActivity().registerReceiver(mDetailBroadcastReceiver,
            homeDetailFilter,
            Context.RECEIVER_NOT_EXPORTED
        )

        return v
    }

    override fun onResume() {
        super.onResume()
        // A page that finished loading hides the action bar, so it is shown again when the
        // fragment resumes.
        val supportActionBar = (activity as AppCompatActivity?)!!.supportActionBar
        if (!supportActionBar!!.isShowing) (activity as AppCompatActivity?)!!.supportActionBar!!.show()
        // The devices request is the one that matters here, because its listener goes on to
        // request the rules.
        if (mScenesCenterListener != null) ScenesCenter.getInstace()
            .requestDataUpdate(null, this, mScenesCenterListener!!, true)
        if (mDevicesCenterListener != null) DevicesCenter.getInstace()
            .requestDataUpdate(null, this, mDevicesCenterListener!!, true)
        if (mGroupsCenterListener != null) GroupsCenter.getInstace()
            .requestDataUpdate(null, this, mGroupsCenterListener!!, true)
    }

    override fun onPause() {
        super.onPause()
        // Hiding the WebView and stopping the timer makes the fragment come back showing the list
        // rather than a half-loaded page.
        mWebView.visibility = View.GONE
        stopLoadingTimer()

    }

    override fun onDestroy() {
        super.onDestroy()
        requireActivity().unregisterReceiver(mDetailBroadcastReceiver)
    }

    /**
     * Results arrive in mRulesCenterListener, which redraws the list and reruns checkEmptyList.
     * Nothing happens if the listener is still null.
     */
    internal fun requestRulesUpdate() {
        if (mRulesCenterListener != null) RulesCenter.getInstace()
            .requestDataUpdate(null, this, mRulesCenterListener!!, true)
    }

    /**
     * The device count is checked first. With zero devices, the add button is hidden and the
     * no-device text is shown even if rules exist. With devices but zero rules, the saved layout
     * text is restored. Otherwise the list is shown.
     */
    private fun checkEmptyList() {
        val devicesCenter = DevicesCenter.getInstace()
        if (devicesCenter.devices.size == 0) {
            if (mMenuItemAddButton != null) mMenuItemAddButton!!.isVisible = false
            mRecyclerView.visibility = View.GONE
            mListEmptyView.visibility = View.VISIBLE
            (mListEmptyView as TextView).setText(R.string.v2_mg_no_device_found)
        } else {
            if (mMenuItemAddButton != null) mMenuItemAddButton!!.isVisible = true
            val is_rules_empty = RulesCenter.getInstace().rules.size <= 0
            if (is_rules_empty) {
                mRecyclerView.visibility = View.GONE
                mListEmptyView.visibility = View.VISIBLE
                (mListEmptyView as TextView).text = mNoRulesText
            } else {
                mRecyclerView.visibility = View.VISIBLE
                mListEmptyView.visibility = View.GONE
            }
        }
    }

    /**
     * Called after the row listener has already set rule.mEnable to the new switch state, so the
     * request sends that new state as "1" or "0". If the server reports an error or the request
     * fails, the flag is flipped back and the list is rebound, which moves the switch back to its
     * old position.
     */
    private fun doToggleRule(rule: Rule) {
        val parameters = JSONObject()
        val enable_value = if (rule.mEnable) "1" else "0"
        try {
            parameters.put("no", rule.mNo)
            parameters.put("enable", enable_value)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(
            HomePortalCommands.HA_RULE_ENABLE,
            GlobalInfo.sToken,
            parameters,
            object : VolleyResponseListener(this, true) {
                override fun onResponseExecute(
                    responseJsonObject: JSONObject,
                    referencedFragment: CommandFragment
                ) {
                    // The check returns false for an error response, so only a failed command
                    // undoes the local change.
                    if (!CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        rule.mEnable = !rule.mEnable
                        mAdapter.notifyDataSetChanged()
                    }
                }
            },
            object : VolleyErrorListener(this@RuleFragment, true, HomePortalCommands.HA_RULE_ENABLE) {
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    rule.mEnable = !rule.mEnable
                    mAdapter.notifyDataSetChanged()

                }
            },
            true,
            null
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        mMenuItemAddButton = menu.findItem(R.id.add_button)
        // Hidden until checkEmptyList sees at least one device.
        mMenuItemAddButton?.setIcon(R.drawable.icon_add_group)
        mMenuItemAddButton?.isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.add_button) {
            // Opens the add page, with &id=new appended after the token.
            startRWDLoadingTimer(RULE_ADD)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun showDeleteDialog(rule: Rule) {
        // Long-press menu with a single Delete entry. Choosing it, whatever the index, opens the
        // confirmation dialog.
        val builder = AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle)
        builder.setItems(
                arrayOf(UIHelper.getResString(R.string.v2_delete))
        ) { dialog, which -> showDeleteRuleDialog(rule.mNo) }
        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        // The dialog is also stored in the inherited mDialogs collection.
        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * Receives rule.mNo, not a list position, and sends it as "no". The request runs only when OK
     * is pressed. On success the rules are fetched again, so the deleted rule leaves the list
     * through the rules listener. A failed request leaves the list unchanged.
     */
    private fun showDeleteRuleDialog(ruleIndex: String) {
        DialogUtils.showCommonDialog(
            context,
            null,
            getString(R.string.v2_ok),
            getString(R.string.v2_cancel),
            getString(R.string.v2_mg_confirm_delete),
            {
                val jsonData = JSONObject()
                try {
                    jsonData.put("no", ruleIndex)
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                sendRESTCommand(
                    HomePortalCommands.HA_RULE_DELETE,
                    GlobalInfo.sToken,
                    jsonData,
                    object : VolleyResponseListener(this, true) {
                        override fun onResponseExecute(
                            responseJsonObject: JSONObject,
                            referencedFragment: CommandFragment
                        ) {
                            val isSuccess = CommandFragment.checkCommandResponseAndShowServerErrorToast(
                                responseJsonObject
                            )
                            if (isSuccess) {
                                requestRulesUpdate()
                            }
                        }
                    },
                    object : VolleyErrorListener(this@RuleFragment, true, HomePortalCommands.HA_RULE_DELETE) {
                        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

                        }
                    },
                    true,
                    null
                )
            },
            null,
            null
        )
    }

    /**
     * Cancels any earlier timer first, so only one counts at a time, shows a progress dialog and
     * loads the rule link with the token and url appended. For example, RULE_DETAIL with rule
     * number 7 adds ?token=<token>&id=7. The dialog is cleared and the WebView shown only when
     * RWD_DONE_LOADING arrives. On timeout the task only cancels the timer.
     */
    internal fun startRWDLoadingTimer(url: String) {
        stopLoadingTimer()
        showCommandSentDialog()
        mWebView.loadUrl(GlobalInfo.sAutomationLinkRule + "?token=" + GlobalInfo.sToken + url)
        val timer = Timer()
        mTotalCheckSecs = 0
        // Set under the fragment's lock, the same lock that the @Synchronized stopLoadingTimer
        // takes, so a stop call sees the current timer.
        synchronized(this) { mLoadingTimer = timer }
        timer.schedule(object : TimerTask() {
            override fun run() {
                mTotalCheckSecs += LOADING_CHECK_REFRESH_PERIOD
                if (mTotalCheckSecs > SEC_MAX_LOADING_TIMEOUT) {
                    timer.cancel()
                    // The field is cleared only if it still holds this timer. A newer load may
                    // have replaced it, and that timer must stay referenced so stopLoadingTimer
                    // can cancel it.
                    synchronized(this@RuleFragment) { if (mLoadingTimer === timer) mLoadingTimer = null }
                }
            }
        }, 0, LOADING_CHECK_REFRESH_PERIOD.toLong())
    }

    @Synchronized
    internal fun stopLoadingTimer() {
        if (mLoadingTimer != null) {
            mLoadingTimer!!.cancel()
            mLoadingTimer = null
        }
    }

    private fun initWebView(view: View) {
        mWebView = view.findViewById(R.id.web_view_rule)
        val context = requireContext()
        val activity = requireActivity()
        val haWebViewClient = HAWebViewClient(context, activity)
        mWebView.webViewClient = haWebViewClient
        // DOM storage and JavaScript are enabled for the rule page. The wide viewport and overview
        // mode fit the page to the screen width.
        mWebView.settings.domStorageEnabled = true
        mWebView.settings.javaScriptEnabled = true
        mWebView.settings.javaScriptCanOpenWindowsAutomatically = true
        mWebView.settings.builtInZoomControls = true
        mWebView.settings.loadWithOverviewMode = true
        mWebView.settings.useWideViewPort = true
        // Zero alpha, so the fragment behind shows through wherever the page has no background.
        mWebView.setBackgroundColor(Color.parseColor("#00000000"))
        // Page scripts can reach the JSInterface object under the name "JSInterface".
        mWebView.addJavascriptInterface(JSInterface(activity as SingleFragmentActivity, context), "JSInterface")
        // Initial load without an id suffix. The WebView stays hidden until a page reports
        // RWD_DONE_LOADING.
        mWebView.loadUrl(GlobalInfo.sAutomationLinkRule + "?token=" + GlobalInfo.sToken)
    }
    /**
     * Drives the switch between the list and the WebView. RWD_RULE starts a load, RWD_DONE_LOADING
     * reveals the page and RWD_BACK_TO_LIST returns to the list.
     */
    private val mDetailBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Constants.RWD_RULE -> {
                    val extras = intent.extras
                    val ruleNo = extras?.getString("ruleNo")
                    // A broadcast without a ruleNo extra is ignored.
                    ruleNo?.let { startRWDLoadingTimer(RULE_DETAIL + it) }
                }
                Constants.RWD_DONE_LOADING -> {
                    // Runs the UI changes on the main thread. The action bar is hidden so the page
                    // fills the screen.
                    activity?.runOnUiThread {
                        clearCommandSentDialog()
                        val appCompatActivity = activity as AppCompatActivity?
                        appCompatActivity!!.supportActionBar!!.hide()
                        mWebView.setVisibility(View.VISIBLE)
                    }
                    stopLoadingTimer()
                }
                Constants.RWD_BACK_TO_LIST -> {
                    // Undoes the RWD_DONE_LOADING changes and fetches the rules again, so edits
                    // made in the page show up in the list.
                    mWebView.setVisibility(View.GONE)
                    val supportActionBar = (activity as AppCompatActivity?)!!.supportActionBar
                    if (!supportActionBar!!.isShowing) (activity as AppCompatActivity?)!!.supportActionBar!!.show()
                    requestRulesUpdate()
                }
            }
        }
    }

    /**
     * Binds each Rule to a row with a name, an enable switch and two fixed icons. Row events call
     * back into the fragment.
     */
    private class RuleListAdapter(
        private val mItems: ArrayList<Rule>,
        private val mFragment: RuleFragment
    ) :
        RecyclerView.Adapter<RuleListRowViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RuleListRowViewHolder {
            val v = LayoutInflater.from(mFragment.context)
                .inflate(R.layout.rule_list_row, parent, false)
            return RuleListRowViewHolder(v)
        }

        override fun onBindViewHolder(holder: RuleListRowViewHolder, position: Int) {
            val rule = mItems[position]
            holder.mNameTextView.text = rule.mName
            // The switch state is set before the new listener is attached, so a listener left from
            // an earlier binding of this holder may fire. Its isPressed check keeps that change
            // made by code from sending a command.
            holder.mToggle.isChecked = rule.mEnable

            Picasso.with(mFragment.context)
                    .load(R.drawable.icon_rule)
                    .into(holder.mIcon)
            Picasso.with(mFragment.context)
                    .load(R.drawable.icon_extend)
                    .into(holder.mIconExtend)
            holder.mToggle.setOnCheckedChangeListener { buttonView, isChecked ->
                val position = holder.adapterPosition
                val rule = mItems[position]
                rule.mEnable = isChecked
                // Only a switch change made by the user sends HA_RULE_ENABLE. Changes made by code
                // update the flag without a request.
                if (buttonView.isPressed) (mFragment.doToggleRule(rule))
            }
            holder.mRoot.setOnLongClickListener {
                val position = holder.adapterPosition
                val rule = mItems[position]
                mFragment.showDeleteDialog(rule)
                true
            }
            // A click does not open the page directly. It broadcasts RWD_RULE with the rule
            // number, and the fragment's receiver turns that into startRWDLoadingTimer(RULE_DETAIL
            // + number).
            holder.mRoot.setOnClickListener {
                val position = holder.adapterPosition
                val rule = mItems[position]
                val intent = Intent()
                intent.action = Constants.RWD_RULE
                intent.putExtra("ruleNo", rule.mNo)
                mFragment.requireContext().sendBroadcast(intent)
            }
        }

        override fun getItemCount(): Int {
            return mItems.size
        }

    }

    companion object {
        /**
         * Query suffixes appended after the token in startRWDLoadingTimer. RULE_DETAIL is followed
         * by a rule number.
         */
        const val RULE_ADD = "&id=new"
        const val RULE_DETAIL = "&id="
    }
}
