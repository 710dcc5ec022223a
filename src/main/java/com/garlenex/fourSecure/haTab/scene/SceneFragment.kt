/*
 * Shows the home-automation scenes in a RecyclerView and hands the add and detail screens to an
 * embedded WebView. Data flows in a chain started in onResume: a successful device update requests
 * a scene update, and a successful scene update redraws the list and decides whether the add
 * button shows. The WebView side reports back through three broadcasts: open a scene number, go
 * back to the list, or finish loading. Each page load in startRWDLoadingTimer also starts a
 * polling timer that cancels itself after the timeout. The receiver is registered in onCreateView
 * and unregistered in onDestroy, so those two calls must stay paired.
 */
package com.garlenex.fourSecure.haTab.scene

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
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.HAWebViewClient
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.installer.JSInterface
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.GroupsCenter
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.models.ScenesCenter
import com.android.volley.VolleyError
import java.util.Timer
import org.json.JSONException
import org.json.JSONObject
import android.webkit.WebView

class SceneFragment : PollingCommandFragment() {
    /**
     * Counted in milliseconds by the timer task. The count grows by 100 per tick starting at 0, so
     * it first exceeds 10000 on the 101st tick, about ten seconds after the load starts.
     */
    private var SEC_MAX_LOADING_TIMEOUT = 10000
    private val LOADING_CHECK_REFRESH_PERIOD = 100

    /**
     * Assigned by initWebView before the receiver is registered, so broadcast handling always
     * finds it initialized.
     */
    lateinit var mWebView: WebView

    /**
     * Stays null until the options menu exists, which is why checkEmptyList uses safe calls; a
     * list update that arrives earlier just skips the button.
     */
    private var mMenuItemAddButton: MenuItem? = null

    /**
     * Despite the name, this holds elapsed milliseconds and is reset to 0 for each new page load.
     */
    private var mTotalCheckSecs: Int = 0
    private var mLoadingTimer: Timer? = null

    private lateinit var mListEmptyView: View
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: ListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        setHasOptionsMenu(true)
        val v = inflater.inflate(R.layout.fragment_scene, container, false)

        mListEmptyView = v.findViewById(R.id.list_empty)

        // The adapter reads the list it is given on every bind and count, so notifyDataSetChanged
        // in the scene listener shows whatever that list holds then.
        mAdapter = ListAdapter(ScenesCenter.getInstace().scenes, this)

        mRecyclerView = v.findViewById(R.id.recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mAdapter

        initWebView(v)

        // Runs after a scene fetch succeeds: it recomputes the empty state and add button before
        // redrawing the rows.
        mScenesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                checkEmptyList()
                mAdapter.notifyDataSetChanged()
            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {

            }
        }

        // A successful device fetch chains straight into a scene fetch, so scenes are always
        // refreshed after devices.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                requestSceneUpdate()
            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {

            }
        }

        // No callbacks act here; the listener exists so the group request in onResume has one to
        // pass.
        mGroupsCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
            }

            override fun onDataUpdatedFailed() {
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }
        }

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        val filter = IntentFilter()
        filter.addAction(Constants.RWD_SCENE)
        filter.addAction(Constants.RWD_BACK_TO_LIST)
        filter.addAction(Constants.RWD_DONE_LOADING)
        requireActivity().registerReceiver(mDetailBroadcastReceiver, filter,
                Context.RECEIVER_NOT_EXPORTED)

        return v
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // The button starts hidden and only checkEmptyList makes it visible again, when devices
        // exist and the scene list has room.
        mMenuItemAddButton = menu.findItem(R.id.add_button)
        mMenuItemAddButton?.setIcon(R.drawable.icon_add_group)
        mMenuItemAddButton?.isVisible = false

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.getItemId()) {


            // The item is consumed (true) even when the limit dialog blocks the add page.
            R.id.add_button -> {
                if (checkMaxSceneNumber()) {
                    startRWDLoadingTimer(SCENE_ADD)
                }
                true
            }


            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()

        // The done-loading broadcast hides the action bar, so returning to the fragment shows it
        // again.
        val actionBar = (activity as AppCompatActivity).supportActionBar!!
        if (!actionBar.isShowing) {
            actionBar.show()
        }

        if (mDevicesCenterListener != null) {
            // Starting the device fetch here also starts the scene refresh through the device
            // listener.
            DevicesCenter.getInstace().requestDataUpdate(null, this as com.garlenex.fourSecure.command.CommandFragment, mDevicesCenterListener!!, true)
        }

        // Group data is only requested when the flavor asks for it.
        if (FlavorFactory.getFlavorInstance().doGetTagGroupData() && mGroupsCenterListener != null) {
            GroupsCenter.getInstace().requestDataUpdate(null, this, mGroupsCenterListener!!, true)
        }
    }

    override fun onPause() {
        super.onPause()
    }


    override fun onDestroy() {
        super.onDestroy()

        requireActivity().unregisterReceiver(mDetailBroadcastReceiver)
    }

    private val mDetailBroadcastReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    Constants.RWD_SCENE -> {
                        // A missing extra is ignored. For sceneNo "3" the suffix becomes "&id=3".
                        val sceneNo = intent.extras?.getString("sceneNo")
                        if (sceneNo != null) {
                            startRWDLoadingTimer(SCENE_DETAIL + sceneNo)
                        }
                    }


                    Constants.RWD_BACK_TO_LIST -> {
                        // Hiding the WebView reveals the native list again, which is then
                        // refreshed from the server.
                        mWebView.visibility = View.GONE

                        val actionBar = (activity as AppCompatActivity).supportActionBar!!
                        if (!actionBar.isShowing) {
                            actionBar.show()
                        }

                        requestSceneUpdate()

                    }


                    // The timer is stopped right away so no more ticks count toward the timeout,
                    // while the UI changes are posted with runOnUiThread.
                    Constants.RWD_DONE_LOADING -> {
                        activity?.runOnUiThread(java.lang.Runnable {
                            clearCommandSentDialog()

                            val actionBar = (activity as AppCompatActivity).supportActionBar!!
                            actionBar.hide()

                            mWebView.visibility = View.VISIBLE
                        })

                        stopLoadingTimer()
                    }
                }
            }
        }


    /**
     * Does nothing until the parent's listener field has been set in onCreateView.
     */
    internal fun requestSceneUpdate() {
        if (mScenesCenterListener != null) {
            ScenesCenter.getInstace().requestDataUpdate(null, this, mScenesCenterListener!!,
                    true)
        }
    }

    /**
     * Chooses one of three states. With no devices, it shows the no-device message and hides the
     * button. With devices but no scenes, it shows the empty view with its current text. Otherwise
     * it shows the list. The button is visible only when devices exist and the list is not full.
     */
    private fun checkEmptyList() {
        if (DevicesCenter.getInstace().devices.size == 0) {
            mMenuItemAddButton?.isVisible = false

            mRecyclerView.visibility = View.GONE
            mListEmptyView.visibility = View.VISIBLE
            (mListEmptyView as TextView).setText(R.string.v2_mg_no_device_found)
        } else {
            mMenuItemAddButton?.isVisible = !ScenesCenter.getInstace().isListFull()

            if (ScenesCenter.getInstace().scenes.size > 0) {
                mRecyclerView.visibility = View.VISIBLE
                mListEmptyView.visibility = View.GONE
            } else {
                mRecyclerView.visibility = View.GONE
                mListEmptyView.visibility = View.VISIBLE
            }

        }
    }

    /**
     * Long-press menu with a single delete entry, which leads to a confirmation dialog. The dialog
     * is kept in mDialogs with the fragment's other dialogs.
     */
    private fun showDeleteDialog (scene: Scene) {
        val builder = AlertDialog.Builder(context, R.style.AlertDialogStyle)
        builder.setItems(arrayOf<CharSequence>(UIHelper.getResString(R.string.v2_delete))) { _, _ ->
            showDeleteSceneDialog(scene.mNo)
        }

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * The argument is the scene's mNo, sent as "sn". For mNo "5" the body is {"sn":"5"}, sent with
     * HA_SCENE_DELETE and the global token.
     */
    private fun showDeleteSceneDialog(sceneIndex: String) {
        val message: String = getString(R.string.v2_mg_confirm_delete)

        DialogUtils.showCommonDialog(
                context, null,
                getString(R.string.v2_ok), getString(R.string.v2_cancel),
                message,
                {
                    // delete scene
                    val requestJson = JSONObject()
                    // If put fails, the exception is logged and the request still goes out.
                    try {
                        requestJson.put("sn", sceneIndex)
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }

                    sendRESTCommand(HomePortalCommands.HA_SCENE_DELETE, GlobalInfo.sToken, requestJson,
                            object : VolleyResponseListener(this, true) {
                                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                                    // The list is refetched only when the response passes this
                                    // check, so a failed delete leaves the list as it is.
                                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                                        requestSceneUpdate()
                                    }
                                }
                            },
                            object : VolleyErrorListener(this@SceneFragment, true,
                                    HomePortalCommands.HA_SCENE_DELETE) {
                                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                                    // Nothing beyond the base error handling
                                }
                            }, true, null)
                }
        )
    }


    /**
     * Row creation and binding go through SceneListAdapterDelegate. This class only adds the
     * long-press delete and takes its count from the list.
     */
    private class ListAdapter(private val mScenes: ArrayList<Scene>,
                              private val mFragment: SceneFragment) :
            RecyclerView.Adapter<SceneListRowViewHolder>() {
        private val mDelegate = SceneListAdapterDelegate(mFragment, this)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SceneListRowViewHolder {
            return mDelegate.onCreateViewHolder(parent)
        }

        override fun onBindViewHolder(holder: SceneListRowViewHolder, position: Int) {
            val scene = mScenes[position]
            mDelegate.onBindViewHolder(holder, scene)

            // Offer deletion on long press
            holder.mRoot.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View): Boolean {
                    mFragment.showDeleteDialog(scene)
                    return true
                }
            })
        }

        override fun getItemCount(): Int {
            return mScenes.size
        }
    }

    /**
     * Returns true when another scene may be added. Otherwise it shows the limit dialog and
     * returns false.
     */
    private fun checkMaxSceneNumber(): Boolean {
        if (ScenesCenter.getInstace().isListFull()) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("")
            builder.setMessage(R.string.v2_mg_max_limit_reached)

            val dialog = builder.create()
            mDialogs.add(dialog)
            dialog.show()
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)

            return false

        } else {
            return true
        }

    }

    /**
     * Can be called repeatedly. It is also called from inside the timer task itself once the
     * timeout passes.
     */
    internal fun stopLoadingTimer() {
        if (mLoadingTimer != null) {
            mLoadingTimer!!.cancel()
            mLoadingTimer = null
        }
    }

    private fun initWebView(root: View) {
        mWebView = root.findViewById(R.id.web_view_scene)

        // JavaScript and DOM storage are enabled and JSInterface is exposed under the name
        // "JSInterface", so the page can call into the app.
        mWebView.webViewClient = HAWebViewClient(requireContext(), requireActivity())
        mWebView.settings.domStorageEnabled = true
        mWebView.settings.javaScriptEnabled = true
        mWebView.settings.javaScriptCanOpenWindowsAutomatically = true
        mWebView.settings.builtInZoomControls = true

        mWebView.settings.loadWithOverviewMode = true
        mWebView.settings.useWideViewPort = true

        // Fully transparent, so the fragment's own background shows through the page.
        mWebView.setBackgroundColor(Color.parseColor("#00000000"))
        mWebView.addJavascriptInterface(JSInterface(activity as SingleFragmentActivity, context),
                "JSInterface")

        // The base page URL is the scene link, then "?token=", then the token.
        // startRWDLoadingTimer appends suffixes such as "&id=new" after it.
        mWebView.loadUrl(GlobalInfo.sAutomationLinkScene + "?token=" + GlobalInfo.sToken)
    }

    internal fun startRWDLoadingTimer(suffix: String) {
        // Cancelling first ensures only one timer counts at a time when loads follow each other.
        stopLoadingTimer()
        // This dialog is cleared by the done-loading broadcast; the timeout only stops the timer.
        showCommandSentDialog()

        mWebView.loadUrl(
            GlobalInfo.sAutomationLinkScene + "?token=" + GlobalInfo.sToken + suffix
        )

        // Accumulates elapsed loading time and stops the timer once the timeout is exceeded
        mTotalCheckSecs = 0
        mLoadingTimer = Timer()
        // No initial delay, period 100 ms. Each run adds one period to the running total.
        mLoadingTimer!!.schedule(object : java.util.TimerTask() {
            override fun run() {
                mTotalCheckSecs += LOADING_CHECK_REFRESH_PERIOD
                if (mTotalCheckSecs > SEC_MAX_LOADING_TIMEOUT) {
                    stopLoadingTimer()
                }
            }
        }, 0, LOADING_CHECK_REFRESH_PERIOD.toLong())
    }


    companion object {
        /**
         * Suffixes are appended after the token query parameter; "&id=" takes a scene number
         * appended to it.
         */
        const val SCENE_ADD = "&id=new"
        const val SCENE_DETAIL = "&id="

        fun newInstance(): SceneFragment {
            return SceneFragment()
        }
    }
}
