/*
 * Plays a camera's live stream full screen through an LCOpenSDK play window and lets the user
 * switch between the device's channels. onCreateView finds the matching IP camera, binds the
 * views, attaches the play listener to a window over the full-screen view, builds the channel list
 * and schedules a one-shot hide of the tool panel. onResume starts real-time playback on channel
 * 0, and onPause or a confirmed back stops it. The listener hides the loading spinner and enables
 * capture on start, or stops playback and shows a lost-connection dialog for failing result codes.
 * Tapping an online channel row restarts the stream on that channel.
 */
package com.garlenex.fourSecure.camTab.vdpList

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.billing.ServiceManager
import com.garlenex.fourSecure.camTab.IPCamFullViewFragment
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.toCheckEnable
import com.garlenex.fourSecure.models.DahuaCamInfo
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.wifiSetup.dahuaBusiness.Business
import com.google.gson.Gson
import com.lechange.opensdk.api.bean.CheckDeviceBindOrNot
import com.lechange.opensdk.listener.LCOpenSDK_EventListener
import com.lechange.opensdk.media.LCOpenSDK_PlayWindow
import java.util.Timer
import java.util.TimerTask
import org.json.JSONArray
import org.json.JSONObject

/**
 *
 * Camera Full View
 *
 */
class DahuaCameraDeivceFragment : IPCamFullViewFragment() {
    /**
     * Set to true in onPlayBegan; waitToShowChannelBlock builds the channel list only once this is
     * true.
     */
    private var mIsPlay = false
    private lateinit var mApiCommandSender : ApiCommandSender
    /**
     * Supplies the device ID for playRtspReal and the channel count and online flags for the
     * adapter; onResume skips playback when it is null, but the channel code dereferences it with
     * !!.
     */
    var mDevice: DahuaCamInfo? = null

    private lateinit var mFullScreenView: ViewGroup
    private lateinit var mChannelsBlock: RelativeLayout
    private lateinit var mChannelsTitle: TextView
    private lateinit var mLoadingView: ImageView

    private lateinit var mPlayWin: LCOpenSDK_PlayWindow
    /**
     * Holds the "channels" array from a successful online query.
     */
    private lateinit var mChannelsArray : JSONArray

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter : ChannelListAdapter
    private lateinit var mAutoHideTimer: Timer
    /**
     * A pending timer is what lets waitToShowChannelBlock act; cancelPlayVideoTimer clears it so
     * that check fails afterwards.
     */
    private var videoTimer : Timer? = null
    /**
     * Tracks whether the channel RecyclerView is shown; toggled by taps on the channel block.
     */
    private var mIsShow = false
    /**
     * Set on any tap of the full-screen view; once true, the auto-hide timer leaves the tool panel
     * alone.
     */
    internal var isUserTouchedDisplayView = false

    /**
     * Read lazily from the host activity's intent, so it is null when there is no activity or no
     * extra; findIPCam gives up when this or the zone is null.
     */
    private val mDeviceArea: String? by lazy {
        activity?.intent?.getStringExtra("IPCAM_DEVICE_AREA")
    }

    private val mDeviceZone: String? by lazy {
        activity?.intent?.getStringExtra("IPCAM_DEVICE_ZONE")
    }

    inner class dahuaWindowlistener : LCOpenSDK_EventListener(){
        override fun onPlayerResult(winIndex: Int, code: String?, type: Int) {
            // Type 99 always ends playback and shows the lost-connection dialog; with type 0 only
            // the listed codes do, and with type 5 every code except "1000" and "0" does.
            if(type == 99){
                UIHelper.stopAnimation(mLoadingView)
                mLoadingView.visibility = View.INVISIBLE
                stopPlay()
                DialogUtils.showCommonDialog(requireContext(), getString(R.string.v2_mg_cm_lost_connection_message))
            } else if(type == 0){
                if(code == "0" || code == "1" || code == "3" || code == "7"){
                    UIHelper.stopAnimation(mLoadingView)
                    mLoadingView.visibility = View.INVISIBLE
                    stopPlay()
                    DialogUtils.showCommonDialog(requireContext(), getString(R.string.v2_mg_cm_lost_connection_message))
                }
            } else if(type == 5){
                if(code != "1000" && code != "0"){
                    UIHelper.stopAnimation(mLoadingView)
                    mLoadingView.visibility = View.INVISIBLE
                    stopPlay()
                    DialogUtils.showCommonDialog(requireContext(), getString(R.string.v2_mg_cm_lost_connection_message))
                }
            }
            // Runs after every result, failing or not, so the channel selector is rebuilt even
            // when playback was stopped.
            initChannelList()
        }

        /**
         * Audio starts at once, but the view changes are posted to the main looper so they run on
         * the UI thread whichever thread delivers the callback.
         */
        override fun onPlayBegan(winIndex: Int) {
            mPlayWin.playAudio()
            val UIUpdateHandler = Handler(Looper.getMainLooper())
            UIUpdateHandler.post(Runnable {
                UIHelper.stopAnimation(mLoadingView)
                mLoadingView.visibility = View.INVISIBLE
                mToolPanelViewHolder.enableCaptureImageButton(true)
                mToolPanelViewHolder.enableCaptureVideoButton(true)
            })
            // Set outside the posted runnable, so it can be true before the spinner is hidden.
            mIsPlay = true
        }
    }
    /**
     * Caches the label and the row root, which is tinted and made clickable in onBindViewHolder.
     */
    inner class ListRowViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var mChannelTextView: TextView = view.findViewById(R.id.channels_list_text_view)
        var mRoot: View = view
    }
    inner class ChannelListAdapter : RecyclerView.Adapter<ListRowViewHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListRowViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val rowView = inflater.inflate(R.layout.channels_list_row, parent, false)

            return this@DahuaCameraDeivceFragment.ListRowViewHolder(rowView)
        }

        override fun onBindViewHolder(holder: ListRowViewHolder, position: Int) {
            // Labels are 1-based: position 0 shows "CH 1".
            holder.mChannelTextView.text = "CH " + (position+1)
            val isOnline = mDevice?.mChannels?.get(position)?.mOnline.toBoolean()
            if(isOnline != true){
                // Grey out offline channels
                holder.mRoot.background.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY)
                holder.mRoot.alpha = 0.5f
            } else {
                // Rows are recycled, so the tint and alpha set for an offline row must be cleared
                // here or they would carry over to an online one.
                holder.mRoot.background.clearColorFilter()
                holder.mRoot.alpha = 1.0f
            }
            // The adapter position is used directly as the channel index; clicks on offline rows
            // do nothing.
            holder.mRoot.setOnClickListener() {
                if (isOnline) {
                    playChannelVideo(position)
                }
            }
        }

        override fun getItemCount(): Int {
            // The count comes from the device's channel number parsed as an Int; a null mDevice
            // throws here.
            return mDevice!!.mChannelNum.toInt()
        }

    }
    /**
     * Runs on the UI thread; it shows the channel list only when playback has begun and a video
     * timer is pending, then cancels and clears that timer so later calls skip.
     */
    private fun waitToShowChannelBlock(){
        activity?.runOnUiThread() {
            if (mIsPlay && videoTimer != null) {
                initChannelList()
                cancelPlayVideoTimer()
            }
        }
    }
    private fun cancelPlayVideoTimer() {
        if (videoTimer != null) {
            videoTimer!!.cancel()
            videoTimer = null

            LogUtils.d("climax.4secure", "[DahuaCameraDeviceFragment] videoTimer canceled")
        }
    }
    private fun initChannelList(){
        // The channel selector is only shown for multi-channel devices
        if(mDevice!!.mChannelNum.toInt() > 1){
            // A new adapter replaces the old one on each call; this runs from onCreateView, after
            // each player result and after the online query.
            mAdapter = ChannelListAdapter()
            mRecyclerView.layoutManager = LinearLayoutManager(activity)
            mRecyclerView.adapter = mAdapter

            mChannelsBlock.visibility = View.VISIBLE
            mAdapter.notifyDataSetChanged()
        }

    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_dahua_fullscreen, container, false)

        (activity as SingleFragmentActivity).hideToolbar(true)



        // Runs before the views are bound so mIPCamDevice is set from the intent's area and zone
        // first.
        findIPCam()

        // The tool panel holder must exist before the play listener and the auto-hide timer touch
        // it.
        mToolPanelViewHolder = ToolPanelViewHolder(view)
        mLoadingView = view.findViewById<ImageView>(R.id.loading_image_view)!!
        mChannelsBlock = view.findViewById<RelativeLayout>(R.id.channels_block)
        mChannelsTitle = view.findViewById<TextView>(R.id.channels_text_view)
        mRecyclerView = view.findViewById<RecyclerView>(R.id.test_recycle)


        mFullScreenView = view.findViewById<ViewGroup>(R.id.fullscreen_dahua_view)
        // Each tap toggles the tool panel between visible and invisible and marks the view as
        // touched, which disables the auto-hide.
        mFullScreenView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                isUserTouchedDisplayView = true
                mToolPanelViewHolder.visibility = if (mToolPanelViewHolder.visibility ==View.VISIBLE) View.INVISIBLE else View.VISIBLE

            }

        })


        // The window is built over the full-screen view at index 0, and the listener is attached
        // before onResume can start a stream.
        mPlayWin = LCOpenSDK_PlayWindow()
        mPlayWin.initPlayWindow(requireContext(), mFullScreenView, 0)
        mPlayWin.setWindowListener(dahuaWindowlistener())

        mApiCommandSender = ApiCommandSender(this);


        // Needs the RecyclerView and channel block bound above; with one channel or fewer it
        // leaves the block as the layout defines it.
        initChannelList()
        // Taps on the block show or hide the channel RecyclerView, with mIsShow remembering the
        // state.
        mChannelsBlock.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?){
                if(!mIsShow){
                    mRecyclerView.visibility = View.VISIBLE
                    mIsShow = true
                } else {
                    mRecyclerView.visibility = View.INVISIBLE
                    mIsShow = false
                }
            }

        })

        // Hide the tool panel after a while unless the user has touched the view
        mAutoHideTimer = Timer(false)
        // Fires once after SEC_PERIODIC_CHECK_PERIOD * 10 = 1000 * 10 = 10000 ms; if the panel is
        // still visible and untouched, performClick goes through the listener above, which hides
        // it.
        mAutoHideTimer!!.schedule(object : TimerTask() {
            override fun run() {
                UIHelper.runOnUIThread(object : Runnable {
                    override fun run() {
                        if (mToolPanelViewHolder.visibility == View.VISIBLE) {
                            if (!isUserTouchedDisplayView) {
                                mFullScreenView.performClick()
                            }
                        }
                    }
                })
            }
        }, SEC_PERIODIC_CHECK_PERIOD * 10)

        // Hides the video capture block when the service plan requires it.
        adjustUIByServicePlan()

        return view
    }

    /**
     * Starts the default channel 0 each time the fragment resumes; the spinner keeps turning until
     * onPlayBegan or a stopping result hides it.
     */
    override fun onResume() {
        super.onResume()
        if(mDevice != null) {
            mPlayWin.playRtspReal(
                GlobalInfo.sDaHuaToken,
                mDevice!!.mDeviceID,
                mDevice!!.mDeviceID,
                DEFAULT_PLAY_CHANNEL,
                1
            )

            mLoadingView.visibility = View.VISIBLE
            mLoadingView.startAnimation(UIHelper.getRotateAnimation())
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the auto-hide exists only for a view built
     * by onCreateView.
     */
    override fun onPause() {
        super.onPause()
        stopPlay()
        mAutoHideTimer!!.cancel()
    }

    /**
     * Playback is stopped before the activity is finished so the stream is not left running.
     */
    override fun onConfirmBack() {
        stopPlay()
        finishCurrentActivity()

    }


    /**
     * Stops audio, then the real-time stream; used by the failing listener cases, onPause and
     * onConfirmBack.
     */
    private fun stopPlay(){
        mPlayWin.stopAudio()
        mPlayWin.stopRtspReal()
    }

    /**
     * Starts the chosen channel on the same device ID without calling stopPlay first and updates
     * the title, so channelID 2 shows "CH 3".
     */
    internal fun playChannelVideo(channelID : Int){
        mPlayWin.playRtspReal(
            GlobalInfo.sDaHuaToken,
            mDevice!!.mDeviceID,
            mDevice!!.mDeviceID,
            channelID,
            1
        )
        mChannelsTitle.setText("CH " + (channelID + 1).toString())
        mLoadingView.visibility = View.VISIBLE
        mLoadingView.startAnimation(UIHelper.getRotateAnimation())
    }

    /**
     * Queries the server for the device's online state; on success it stores the "channels" array
     * and rebuilds the channel list, and on failure it shows an alert built from the response
     * code.
     */
    private fun doGetDahuaDeviceOnline(deviceID: String) {
        mApiCommandSender.doGetDahuaDeviceOnline(deviceID,  false, object :
            ApiCommandSender.OnSendCommandListener {
            override fun onPreExecute() {
            }

            override fun onResponse(response: JSONObject, fragment: CommandFragment) {
                val commandSuccess =
                    CommandFragment.checkCommandResponseAndShowServerErrorToast(response)
                val fragmentByInterval =
                    fragment as DahuaCameraDeivceFragment
                if (commandSuccess) {
                    val devDetail = response.getJSONObject("data")

                    val isOnline = devDetail.optString("onLine").toCheckEnable()

                    val jsonChannelsArray = devDetail.getJSONArray("channels")
                    
                    val device = CheckDeviceBindOrNot()
                    fragmentByInterval.mChannelsArray = jsonChannelsArray

                    initChannelList()

                } else {
                    val code = response.optString("code")
                    val message = response.optString("message")

                    // For "503" the server message goes through the Dahua error-code lookup,
                    // falling back to the generic text when there is no Business instance or the
                    // lookup returns null.
                    when (code) {
                        "503" -> {
                            showAlertDialog(Business.getInstance()?.getDahuaErrorCodeMessage(message) ?: run {
                                getString(
                                    R.string.v2_mg_could_not_connect)
                            })
                        }
                        else -> {
                            showAlertDialog(getString(R.string.v2_mg_could_not_connect))
                        }
                    }
                }
            }

            // Nothing is shown when the error has no network response; bodies with status below
            // 500 are parsed for a code and message, and other statuses go to VolleyErrorListener.
            override fun onErrorResponse(
                error: VolleyError,
                fragment: CommandFragment,
                errorCommandName: String
            ) {
                val response = error.networkResponse
                if (response != null) {
                    val httpStatusCode = response.statusCode
                    val e = error.message
                    if (response.data != null && httpStatusCode < 500) {
                        try {
                            // The body is decoded as UTF-8 and parsed by Gson into a map; invalid
                            // JSON throws into the catch below.
                            val responseBody = String(error.networkResponse.data, Charsets.UTF_8)
                            LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body = $responseBody")
                            val gson = Gson()
                            val map = gson.fromJson(
                                responseBody,
                                (MutableMap::class.java) as java.lang.reflect.Type
                            ) as MutableMap<String, Any>?
                            if (map != null) {
                                LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body json = $map")
                                if (map.containsKey("code")) {
                                    // Gson yields non-string JSON values as other types, so these
                                    // casts throw for them and the catch below prints the trace
                                    // and shows the generic could-not-connect text.
                                    val code =
                                        map["code"] as String
                                    val message =
                                        map["message"] as String
                                    when (code) {
                                        "503" -> {
                                            showAlertDialog(Business.getInstance()?.getDahuaErrorCodeMessage(message) ?: run {getString(R.string.v2_mg_could_not_connect)
                                            })
                                        }
                                        else -> {
                                            showAlertDialog(getString(R.string.v2_mg_could_not_connect))
                                        }
                                    }
                                }
                            }
                        } catch (e2: Exception) {
                            e2.printStackTrace()
                            showAlertDialog(getString(R.string.v2_mg_could_not_connect))
                        }
                    } else {
                        VolleyErrorListener.handleHTTPErrorCode(httpStatusCode)
                    }
                }

            }
        })
    }

    /**
     * Builds a dialog that cannot be cancelled by back or an outside touch, shows only the text3
     * block with the message, and hides the title, separator and text2 block.
     */
    private fun showAlertDialog(message: String) {

        val factory = requireActivity().layoutInflater
        val myView: View = factory.inflate(R.layout.dialog_warning_message, null)
        val myDialog = AlertDialog.Builder(
            requireContext()
        ).create()
        myDialog.setView(myView)
        val okButton = myView.findViewById<View>(R.id.ok_button) as Button
        val warnContentTextView3: TextView
        val warnContentLayout3: View = myView.findViewById<View>(R.id.text3_block)
        warnContentLayout3.visibility = View.VISIBLE
        warnContentTextView3 = myView.findViewById<View>(R.id.text3) as TextView
        val separator: View = myView.findViewById(R.id.separator_title)
        warnContentTextView3.text = message
        val warnDialogTitleTextView: TextView = myView.findViewById<View>(R.id.title) as TextView
        val blockSeparator = myView.findViewById<View>(R.id.text2_block);
        blockSeparator.visibility = View.GONE;
        warnDialogTitleTextView.visibility = View.GONE
        separator.visibility = View.GONE
        myDialog.setCancelable(false)
        myDialog.setCanceledOnTouchOutside(false)
        // The dialog is added to the inherited mDialogs list before it is shown.
        mDialogs.add(myDialog)
        // The OK button is the only way to close the dialog.
        okButton.setOnClickListener {
            if (myDialog != null && myDialog.isShowing()) {
                myDialog.dismiss()
            }

        }
        myDialog.show()

    }

    private fun adjustUIByServicePlan() {
        // The global plan level is mapped through the flavor's customize level before
        // ServiceManager picks the service whose flag controls the video button.
        val optionLevel = FlavorFactory.getFlavorInstance().mapVoucherLevelToCustomizeLevel(GlobalInfo.sServicePlanLevel.toInt())
        val service = ServiceManager.getService(optionLevel)
        mToolPanelViewHolder.captureVideoBlock.setVisibility(if (service.isHideRequestVideoButton) View.GONE else View.VISIBLE)
    }

    /**
     * Picks the first camera whose area and zone match the intent extras; mIPCamDevice is left
     * unchanged when the list is empty or either extra is missing, and becomes null when nothing
     * matches.
     */
    override fun findIPCam() {
        val devCenter = DevicesCenter.getInstace()
        val camList = devCenter.ipCamDevices

        if (camList.size > 0) {
            if (mDeviceArea == null || mDeviceZone == null) {
                return
            }
            mIPCamDevice = camList.firstOrNull { dev ->
                dev.mDevice.area == mDeviceArea && dev.mDevice.zone == mDeviceZone
            }
        }
    }

    /**
     * Left empty, so a missing device does not change this screen.
     */
    override fun onDeviceNotFound() {
    }

    companion object {
        /**
         * Takes no arguments; the device area and zone come from the host activity's intent.
         */
        fun newInstance(): DahuaCameraDeivceFragment {
            return DahuaCameraDeivceFragment()
        }
        const val DEFAULT_PLAY_CHANNEL = 0
        /**
         * In milliseconds; multiplied by 10 it gives the 10-second auto-hide delay.
         */
        private const val SEC_PERIODIC_CHECK_PERIOD: Long = 1000
    }
}
