/*
 * Shows a full-screen live view from one camera through the EZ SDK player, with a loading spinner
 * and a tool panel on top. onCreateView may look up the IP camera by the area and zone intent
 * extras, sets up the tool panel, then calls initPlayer. initPlayer puts a SurfaceView in the
 * container, and the surface's lifecycle starts and stops playback. The player's handler messages
 * stop the spinner that surfaceCreated starts. A one-shot timer hides the panel after 10 seconds
 * by clicking the container, and onDestroyView cancels that timer and releases the player through
 * a stored closure.
 */
package com.garlenex.fourSecure.camTab

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.HikvisionCamInfo
import com.videogo.errorlayer.ErrorInfo
import com.videogo.openapi.EZGlobalSDK
import java.util.Timer
import java.util.TimerTask

class HikvisionCameraDeivceFragment : IPCamFullViewFragment(){

    /**
     * Container that initPlayer clears and fills with the SurfaceView; clicking it toggles the
     * tool panel.
     */
    private lateinit var mFullScreenView: ViewGroup
    private lateinit var mLoadingView : ImageView
    /**
     * When null, initPlayer does nothing, so no player or surface is created and mPlayerRelease
     * stays null.
     */
    var mDevice: HikvisionCamInfo? = null
    private var mAutoHideTimer: Timer? = null
    /**
     * Closure that captures the player built in initPlayer, so onDestroyView can release it
     * without a player field.
     */
    private var mPlayerRelease: (() -> Unit)? = null
    /**
     * Set by any click on the container, including the click the auto-hide timer performs itself.
     */
    internal var isUserTouchedDisplayView: Boolean = false
    var mCamType: Int? = null

    /**
     * Read from the hosting activity's intent on first use; null if the extra is missing or no
     * activity is attached then.
     */
    private val mDeviceArea: String? by lazy {
        activity?.intent?.getStringExtra("IPCAM_DEVICE_AREA")
    }
    private val mDeviceZone: String? by lazy {
        activity?.intent?.getStringExtra("IPCAM_DEVICE_ZONE")
    }

    companion object {
        fun newInstance() : HikvisionCameraDeivceFragment {
            return HikvisionCameraDeivceFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        (this.activity as SingleFragmentActivity).hideToolbar(true)
        val rootView = inflater.inflate(R.layout.fragment_dahua_fullscreen, container, false)
        // mCamType must be set before the view is created; only a Hikvision camera is looked up by
        // the area and zone extras.
        if (mCamType == Constants.CAM_TYPE_HIKVISION) {
            findIPCam()
        }
        // Video capture is hidden for every camera type, while image capture stays enabled.
        mToolPanelViewHolder = ToolPanelViewHolder(rootView).apply {
            captureVideoBlock.visibility = View.GONE
            enableCaptureImageButton(true)
            // EZVIZ hides the tool panel, and the click handler below never shows it again for
            // that type.
            if (mCamType == Constants.CAM_TYPE_EZVIZ) {
                visibility = View.GONE
            }
        }

        mLoadingView = rootView.findViewById(R.id.loading_image_view)
        mFullScreenView = rootView.findViewById<ViewGroup>(R.id.fullscreen_dahua_view).apply {
            setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    isUserTouchedDisplayView = true
                    if(mCamType != Constants.CAM_TYPE_EZVIZ) {
                        // Toggling uses INVISIBLE rather than GONE, so the panel keeps its place
                        // in the layout.
                        mToolPanelViewHolder.visibility = if (mToolPanelViewHolder.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
                    }
                }
            })
        }

        initPlayer(mFullScreenView)

        // hide the tool panel after a while unless the user has touched the view
        mAutoHideTimer = Timer(false).also{
            it.schedule(object : TimerTask(){
                override fun run() {
                    UIHelper.runOnUIThread {
                        // performClick runs the same listener, so it hides the panel and also sets
                        // isUserTouchedDisplayView.
                        if (mToolPanelViewHolder.visibility == View.VISIBLE && !isUserTouchedDisplayView)
                            mFullScreenView.performClick()
                    }
                }
            }, 10 * 1000)
        }
        return rootView
    }

    private fun initPlayer(playerRootView: ViewGroup){

        mDevice?.apply {
            val player = EZGlobalSDK.getInstance().createPlayer(deviceSerial, 1)
            mPlayerRelease = { player?.release() }
            // The handler uses the main looper, so player messages arrive on the UI thread, where
            // the spinner can be changed.
            player.setHandler(object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: Message) {
                    when (msg.what) {
                        // 102 and 103 both stop the spinner. Any other message code is ignored.
                        102 -> stopLoadingUi()
                        // play failed
                        103 -> {
                            stopLoadingUi()
                            // msg.obj is cast to ErrorInfo, and the error is only logged.
                            val errorInfo = msg.obj as ErrorInfo
                            LogUtils.d("climax.4secure", "errorinfo = $errorInfo")
                        }
                    }
                }
            })
            // The device's validateCode is passed to the player before any surface callback can
            // start playback.
            player.setPlayVerifyCode(validateCode)

            // The surface fills its parent. surfaceCreated attaches it and starts playback,
            // surfaceChanged reattaches it, and surfaceDestroyed stops playback and detaches it.
            val surfaceView = SurfaceView(requireContext()).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                        player?.setSurfaceHold(holder)
                    }

                    override fun surfaceDestroyed(holder: SurfaceHolder) {
                        player?.stopRealPlay()
                        player?.setSurfaceHold(null)
                    }

                    override fun surfaceCreated(holder: SurfaceHolder) {
                        player?.setSurfaceHold(holder)
                        // The spinner starts before startRealPlay and is stopped by handler
                        // message 102 or 103.
                        startLoadingUi()
                        player?.startRealPlay()
                    }
                })
            }

            // Clearing first leaves the new SurfaceView as the container's only child.
            playerRootView.removeAllViews()
            playerRootView.addView(surfaceView)
        }
    }

    internal fun startLoadingUi() {

        mLoadingView.visibility = View.VISIBLE
        val operatingAnim = UIHelper.getRotateAnimation()
        mLoadingView.startAnimation(operatingAnim)
    }

    internal fun stopLoadingUi() {
        UIHelper.stopAnimation(mLoadingView)
        mLoadingView.visibility = View.INVISIBLE
    }

    override fun onDestroyView() {
        // The timer is cancelled first so a pending task cannot click views that are being
        // destroyed. Both fields are then nulled, so a second call does nothing.
        mAutoHideTimer?.cancel()
        mAutoHideTimer = null
        mPlayerRelease?.invoke()
        mPlayerRelease = null
        super.onDestroyView()
    }

    override fun onDeviceNotFound() {
        // do nothing
    }

    /**
     * Takes the first device whose area and zone both match. If the list is empty or either extra
     * is null, mIPCamDevice is left unchanged. If no device matches, it is set to null.
     */
    override fun findIPCam() {
        val ipcamDevices = DevicesCenter.getInstace().iPCamDevices
        if (ipcamDevices.size > 0 && mDeviceArea != null && mDeviceZone != null) {
            mIPCamDevice = ipcamDevices.firstOrNull {
                it.mDevice.area == mDeviceArea && it.mDevice.zone == mDeviceZone
            }
        }
    }

    override fun onConfirmBack() {
        finishCurrentActivity()
    }

}
