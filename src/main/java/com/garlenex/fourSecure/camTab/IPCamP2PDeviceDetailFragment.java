/*
 * Shows a full-screen live view of one camera or video door phone, found by area and zone, first
 * as an MJPEG image and then, once the P2P status reads ice video and audio connected, as a P2P
 * surface reached by a fade. A one-second timer polls the device's status strings and drives the
 * loading view, failure alerts, private-mode exits and that switch. Buttons send REST commands
 * through sendRESTCommand, mostly with static listener classes that cast back to this fragment;
 * door-lock and shutter ids come from the camera settings response. Most exits end in
 * afterSendingHangup, which stops timers and channels, then finishes or logs out.
 */
package com.garlenex.fourSecure.camTab;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;
import com.garlenex.fourSecure.billing.ServiceManager;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.ErrorHandler;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.DialogUtils;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.DataCenter;
import com.garlenex.fourSecure.models.Device;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.models.ShutterControlWarningDialog;
import com.otaliastudios.zoom.ZoomLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IPCamP2PDeviceDetailFragment extends IPCamFullViewFragment implements CommandFragment.TokenExpirationListener, P2PSession.OnSessionStoppedListener {

    // unlock
    private final int DEVICE_UNLOCK_SUCCESS = 1;
    private final int DEVICE_UNLOCK_FAILED = 0;

    /**
     * connectToDevice shows the panic button only when the global firmware version starts with
     * this text, trailing space included, and the camera's sid matches the panel's MAC.
     */
    private final String Z1_FW_PREFIX = "Z1 ";
    private final int P2P_STATUS_REFRESH_PERIOD                 = 1000;          // 1 sec
    /**
     * Delay of the one-shot auto-hide task scheduled in onCreateView. It hides the tool panel
     * once, this long after the view is created, unless the user has already tapped the stream.
     */
    public static final int AUTO_HIDE_TIMER_DELAY              = 10000;         // 10 sec
    private final int SHOW_ROLLING_CONTROL = 1;
    private final int HIDE_ROLLING_CONTROL = 0;
    /**
     * Milliseconds between the first status poll that sees the P2P channel connected and
     * delayrunnable fading the MJPEG image out.
     */
    private final int SWITCH_P2P_DELAYTIME = 2000;
    private final String KEY_WARNING_NEVER_ASK_AGAIN = "key_ipcam_warning_never_ask_again";

    /**
     * Read in onCreateView to choose the hangup or back button, so it must be set before the view
     * is created. It also makes the first mic-on send "answered" instead of "unmute", starts P2P
     * even when the R1 check would skip it, resets the session time counter on reuse, and makes
     * failure exits send a hangup first.
     */
    public boolean mIsIncomingCall;

    public static IPCamP2PDeviceDetailFragment newInstance(){
        return new IPCamP2PDeviceDetailFragment();
    }

    /**
     * Set by findIPCam from DevicesCenter by zone and area, and null until a match is found. Click
     * handlers check for null, but onConfirmBack, doGetIPCAM_Setting, connectToDevice and
     * isClimaxIPCam expect it to be set.
     */
    private IPCamDevice mDevice;
    private View mToolPanel;
    private ZoomLayout mCamStreamZoomLayout;
    private SurfaceView mSurfaceView = null;
    private ImageView mImageView = null;
    private ImageView mLoadingView;
    private TextView mConnectionStatusTextView;
    private View mHangupButton, mBackButton;
    private ImageView mPanicButton;
    private Timer mAutoHideTimer;
    /**
     * Becomes true on the first tap on either stream view and is not cleared in this class, so
     * after any tap the auto-hide task leaves the tool panel alone.
     */
    private boolean mUserTouchedSurfaceView;

    private ImageView mUnlockButton;
    private ImageView muteButton;
    private ImageView captureImage;
    private ImageView captureVideo;
    private RelativeLayout mMiclayout;
    private RelativeLayout mRecordlayout;
    private RelativeLayout mCameralayout;

    private ImageView mVDPNightModeFlashButton;
    /**
     * Area and zone are the lookup keys for findIPCam; mVDPMac marks the door phone's own entry in
     * the door-lock list; mIsForceLogin makes afterSendingHangup log out instead of finishing the
     * activity.
     */
    public String mDeviceArea = null;
    public String mDeviceZone = null;
    public String mVDPMac = null;
    public boolean mIsForceLogin = false;

    private View mRollerShutterIcon;
    private View mToolControl;
    private ImageView mControlButton;
    private ImageView mShutterUpButton;
    private ImageView mShutterDownButton;
    private ImageView mShutterStopButton;

    /**
     * Set after the first failure alert and never cleared here. The status-poll paths check it, so
     * polling shows that alert at most once; onSessionStopped calls the alert without this check.
     */
    private boolean isAlertDialogShowing = false;

    /**
     * mAnsweredSentCount and mUnMuteSentCount let the mic button send "answered" or "unmute" only
     * once per fragment, however often the mic is toggled.
     */
    private int mAnsweredSentCount = 0;
    private int mMuteSentCount = 0;
    private int mUnMuteSentCount = 0;
    private int mHangupCount = 0;
    private int mAlertDialogCount = 0;

    private View unlockLayout;
    private Timer mUpdateTimer;
    /**
     * Local mic state flipped by the mute button; checkP2PConnection reapplies it to the device
     * when the stream is (re)started.
     */
    private boolean isMicOn;

    /**
     * Door-lock ids parsed from the settings response. The unlock button opens its confirmation
     * only when this is non-null, that is, after that response has been handled.
     */
    private List<String> mBindingList;

    /**
     * One entry per unlock target, filled from mBindingList with the door phone itself moved to
     * index 0. Request listeners update entries by deviceId and successRunnable reads them all.
     */
    private ArrayList<UnlockDevice> mUnlockList = new ArrayList<>();

    /**
     * Shutter id from rolling_door_list; null until the settings response arrives, which is why
     * the shutter buttons test for null and empty. mShutterRequest holds the value ("1" up, "0"
     * down) waiting for the warning dialog's confirm.
     */
    private String mRollerShutterID;
    private String mShutterRequest = "";

    /**
     * One unlock target. state is -1 while no answer has arrived, DEVICE_UNLOCK_FAILED (0) or
     * DEVICE_UNLOCK_SUCCESS (1) afterwards.
     */
    private static class UnlockDevice {
        public String deviceId = "";
        public int state = -1;
    }

    /**
     * Both handlers use the Looper of the thread that constructs the fragment.
     * stopP2PupdateTimerAndMJPG sets mDelayHandler to null, which stops any later switch to P2P
     * being posted.
     */
    private Handler successHandler = new Handler();
    private Handler mDelayHandler = new Handler();
    private ShutterControlWarningDialog mShutterControlWarningDialog = null;

    /**
     * Runs on each layout pass but acts only in landscape: it sizes the surface view to the zoom
     * layout's measured width and height, starts the streams, then removes itself, so streams
     * start once per view. In portrait it does nothing and stays registered, so the start waits
     * for a landscape layout.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mCamStreamZoomLayoutGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int orientation = getResources().getConfiguration().orientation;
            Log.d("climax.4secure", "[onGlobalLayout] orientation = "+orientation);
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Log.d("climax.4secure", "[onGlobalLayout] width = "+mCamStreamZoomLayout.getWidth()+" height = "+mCamStreamZoomLayout.getHeight());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mCamStreamZoomLayout.getWidth(), mCamStreamZoomLayout.getHeight());
                mSurfaceView.setLayoutParams(params);
                startMjpegAndP2P();
                LogUtils.INSTANCE.i("climax.4secure", "[onGlobalLayout] remove");
                mCamStreamZoomLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    };

    /**
     * Posted once by the status poll after P2P connects. It fades the MJPEG image out (doFadeOut
     * then fades the surface in), enables the mic button that was greyed in onCreateView, and
     * shuts the MJPEG session down, since the P2P surface now carries the picture.
     */
    private Runnable delayrunnable = new Runnable() {
        @Override
        public void run() {
            if (mImageView.getVisibility() == View.INVISIBLE) {
                mDelayHandler.removeCallbacks(delayrunnable);
            }
            doFadeOut(mImageView);
            muteButton.setEnabled(true);
            muteButton.clearColorFilter();

            if (mDevice.mMotionJPEGStreamSession != null) {
                mDevice.mMotionJPEGStreamSession.stopMJPGtimer();
                mDevice.mMotionJPEGStreamSession.resetMJPGTotalSessionTimeToZero();
                mDevice.killMJPEGChannel();
                mDevice.setMJPGInitializing(false);
            }
        }
    };

    /**
     * delayTime is the stagger offset doDoorUnLock adds per target. mSwitchToP2PPosted is never
     * cleared, so delayrunnable is posted at most once per fragment.
     */
    private int delayTime = 0;
    private boolean mSwitchToP2PPosted = false;

    /**
     * Polls every 500 ms until no entry of mUnlockList is still -1, then shows one dialog: failure
     * if any entry is not 1, success otherwise. Example: states [1, 1, -1] repost the check; [1,
     * 0, 1] show the failure dialog.
     */
    public Runnable successRunnable = new Runnable() {
        @Override
        public void run() {
            if (isCmdListCompleted(mUnlockList)) {
                successHandler.removeCallbacks(successRunnable);
                boolean hasUnlockFailed = false;
                for (int i = 0; i < mUnlockList.size(); i++) {
                    if (mUnlockList.get(i).state != DEVICE_UNLOCK_SUCCESS) {
                        hasUnlockFailed = true;
                        break;
                    }
                }

                if (hasUnlockFailed) {
                    String errorReason = getResources().getString(R.string.v2_mg_door_unlock_fail);

                    DialogUtils.INSTANCE.showCommonDialog(requireContext(),
                            getString(R.string.v2_mg_unlock_failed), getString(R.string.v2_yes), null,
                            errorReason, () -> {
                                return Unit.INSTANCE;
                            }, () -> {
                                return Unit.INSTANCE;
                            }, false);

                } else {
                    DialogUtils.INSTANCE.showCommonDialog(requireContext(),
                            null, getString(R.string.v2_yes), null,
                            getString(R.string.v2_mg_door_has_been_unlocked), () -> {
                                return Unit.INSTANCE;
                            }, () -> {
                                return Unit.INSTANCE;
                            }, false
                    );
                }

                // Back to -1 so the next unlock round starts with every entry pending and this
                // poll waits again.
                for (int i = 0; i < mUnlockList.size(); i++)
                    mUnlockList.get(i).state = -1;

            } else {
                successHandler.postDelayed(successRunnable, 500);
            }
        }
    };

    /**
     * Listens for the "Incoming_call" broadcast registered in onResume. When INCOMING_FORCELOGIN
     * is false or missing, a live P2P session gets a mute command, whose listeners end in
     * afterSendingHangup; without one the MJPEG stream and timer stop and the activity is finished
     * directly.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            boolean shouldShowOtherCall = intent.getBooleanExtra("INCOMING_FORCELOGIN", false);
            if (shouldShowOtherCall == false) {
                if (mDevice.isP2PIceAllConnected() && mDevice.mSession != null) {
                    doSendMute();
                } else {
                    stopP2PupdateTimerAndMJPG();
                    mDevice.setEnterFullView(false);
                    finishCurrentActivity();
                }
                finishCurrentActivity();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ((SingleFragmentActivity)getActivity()).hideToolbar(true);

        // onTokenExpired at the bottom of this class hangs up when the login token expires during
        // the call.
        CommandFragment.Companion.addUniqueTokenExpirationListener(this);

        View v = inflater.inflate(R.layout.fragment_p2p_detail, container, false);
        // the time-dependent tool panel
        setMToolPanelViewHolder(new ToolPanelViewHolder(v));

        mCamStreamZoomLayout = v.findViewById(R.id.zoomlayout_cam_stream);
        mSurfaceView = v.findViewById(R.id.surface_view);
        mImageView = v.findViewById(R.id.mjpeg_view);
        mToolPanel = v.findViewById(R.id.tool_panel);
        mLoadingView = v.findViewById(R.id.loadingAnimation);
        mConnectionStatusTextView = v.findViewById(R.id.connection_status_text_view);

        mPanicButton = v.findViewById(R.id.panic);

        // back button
        mBackButton = v.findViewById(R.id.back_button);

        // hangup button
        mHangupButton = v.findViewById(R.id.hangup_button);

        mMiclayout = v.findViewById(R.id.mic_relative);
        mRecordlayout = v.findViewById(R.id.record_relative);
        mCameralayout = v.findViewById(R.id.camera_relative);
        mVDPNightModeFlashButton = v.findViewById(R.id.vdpNightModeFlash);

        // An incoming call gets a hangup button in place of back, and the mic area takes the mute
        // colour.
        if (mIsIncomingCall) {
            mHangupButton.setVisibility(View.VISIBLE);
            mBackButton.setVisibility(View.GONE);
            mMiclayout.setBackgroundColor(getResources().getColor(R.color.mutebuttonColor));
        }
        else {
            mHangupButton.setVisibility(View.GONE);
            mBackButton.setVisibility(View.VISIBLE);
        }

        // A non-daemon Timer that fires once after AUTO_HIDE_TIMER_DELAY. It hops to the UI thread
        // and calls performClick on whichever stream view is visible, reusing the tap listener so
        // the panel, roller control and night button hide as if tapped. It does nothing if the
        // panel is already hidden, the user has tapped, or the fragment has no activity.
        mAutoHideTimer = new Timer(false);
        mAutoHideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mToolPanel.getVisibility() == View.VISIBLE && mUserTouchedSurfaceView == false) {
                            if (mSurfaceView.getVisibility() == View.VISIBLE) {
                                mSurfaceView.performClick();
                            }
                            else if (mImageView.getVisibility() == View.VISIBLE) {
                                mImageView.performClick();
                            }
                        }
                    }
                });
            }
        }, AUTO_HIDE_TIMER_DELAY);

        // The layout listener starts the streams; the zoom limits come from the build flavor.
        mCamStreamZoomLayout.getViewTreeObserver().addOnGlobalLayoutListener(mCamStreamZoomLayoutGlobalLayoutListener);
        float camStreamViewMinZoomScale = FlavorFactory.getFlavorInstance().getCamStreamViewMinZoomScale();
        float camStreamViewMaxZoomScale = FlavorFactory.getFlavorInstance().getCamStreamViewMaxZoomScale();
        mCamStreamZoomLayout.setMinZoom(camStreamViewMinZoomScale);
        mCamStreamZoomLayout.setMaxZoom(camStreamViewMaxZoomScale);

        // A tap toggles the tool panel; hiding it also hides the roller control when that flavor
        // feature is on. The VDP night button is toggled on its own on each tap, independent of
        // the panel state.
        mSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserTouchedSurfaceView = true;
                if (mToolPanel.getVisibility() == View.VISIBLE) {
                    mToolPanel.setVisibility(View.INVISIBLE);
                    if (FlavorFactory.getFlavorInstance().isShowRollerControl()) {
                        if (mToolControl != null && mToolControl.getVisibility() == View.VISIBLE) {
                            mToolControl.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    mToolPanel.setVisibility(View.VISIBLE);
                }

                if (FlavorFactory.getFlavorInstance().isEnableNightModeForVDP() &&
                        mDevice.getDeviceType().equals("device_type.vdp")) {

                    if (mVDPNightModeFlashButton.getVisibility() == View.VISIBLE) {
                        mVDPNightModeFlashButton.setVisibility(View.INVISIBLE);
                    } else {
                        mVDPNightModeFlashButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Same behaviour as the surface listener, so taps work while the MJPEG image is still
        // covering the surface.
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserTouchedSurfaceView = true;
                if (mToolPanel.getVisibility() == View.VISIBLE) {
                    mToolPanel.setVisibility(View.INVISIBLE);
                    if (FlavorFactory.getFlavorInstance().isShowRollerControl()) {
                        if (mToolControl != null && mToolControl.getVisibility() == View.VISIBLE) {
                            mToolControl.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    mToolPanel.setVisibility(View.VISIBLE);
                }

                if (FlavorFactory.getFlavorInstance().isEnableNightModeForVDP() &&
                        mDevice.getDeviceType().equals("device_type.vdp")) {

                    if (mVDPNightModeFlashButton.getVisibility() == View.VISIBLE) {
                        mVDPNightModeFlashButton.setVisibility(View.INVISIBLE);
                    } else {
                        mVDPNightModeFlashButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        mHangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangupPressed();
            }
        });

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                backKeyPressed();
            }
        });

        // The mic stays disabled and grey until delayrunnable enables it after the switch to P2P;
        // for R1 cameras skipped by the flavor check the status poll keeps it grey.
        muteButton = v.findViewById(R.id.mic_image_view);
        muteButton.setEnabled(false);
        muteButton.setColorFilter(Color.GRAY, android.graphics.PorterDuff.Mode.MULTIPLY);
        muteButton.setOnClickListener(new  View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mDevice == null)
                {
                    showCannotFindDeviceFailureEvents();
                }
                else
                {
                    // The device mic is switched first; the server command below is sent only on
                    // the first switch-on. Example: on (sends), off, on again (sends nothing).
                    isMicOn = !isMicOn;
                    mDevice.switchMicOnOff(isMicOn);

                    if (isMicOn)
                    {
                        // For an incoming call the first mic-on tells the server the call was
                        // answered; otherwise it sends "unmute".
                        if (mIsIncomingCall)
                        {
                            if (mAnsweredSentCount == 0)
                            {
                                mAnsweredSentCount++;
                                doSendAnswered();
                            }
                        }
                        else
                        {
                            if (mUnMuteSentCount == 0)
                            {
                                mUnMuteSentCount++;
                                doSendUnmute();
                            }
                        }

                        muteButton.setImageResource(R.drawable.icon_mic);
                    }
                    else
                    {
                        muteButton.setImageResource(R.drawable.icon_mute);

                    }
                }
            }
        });

        captureImage = v.findViewById(R.id.capture_image_view);
        captureImage.setOnClickListener(new  View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                doCaptureImage();
            }
        });

        captureVideo = v.findViewById(R.id.record_image_view);
        captureVideo.setOnClickListener(new  View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                doCaptureVideo();
            }
        });

        unlockLayout = v.findViewById(R.id.vdp_unlock);

        // The unlock control is hidden for SXML version 6 and for flavors without door locks.
        if (GlobalInfo.INSTANCE.getSXML_Version() == 6)
            unlockLayout.setVisibility(View.GONE);

        if (!FlavorFactory.getFlavorInstance().isShowDoorLock()) {
            unlockLayout.setVisibility(View.GONE);
        }

        mUnlockButton = v.findViewById(R.id.unlock_image_view);
        mUnlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null mBindingList means the settings response has not been handled yet or
                // failed, so the tap does nothing.
                if (mBindingList != null) {
                    DialogUtils.INSTANCE.showCommonDialog(requireContext(), null,
                            getString(R.string.v2_yes), getString(R.string.v2_cancel), getString(R.string.v2_mg_unlock_confirmation), () -> {
                                doDoorUnLock();
                                return Unit.INSTANCE;
                            }, () -> {
                                return Unit.INSTANCE;
                            }, false);
                }
            }
        });

        // Disabled until IPCAM_DEVICEResponseListener finds at least one bound lock that exists.
        mUnlockButton.setEnabled(false);
        mUnlockButton.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

        // The shutter views are bound only for flavors with roller control and SXML version other
        // than 6; in other cases these references stay null.
        if (FlavorFactory.getFlavorInstance().isShowRollerControl() && GlobalInfo.INSTANCE.getSXML_Version() != 6) {
            mRollerShutterIcon = v.findViewById(R.id.shutter_control);
            mRollerShutterIcon.setVisibility(View.VISIBLE);

            mToolControl = v.findViewById(R.id.tool_control);
            mControlButton = v.findViewById(R.id.shutter_control_image_view);
            mShutterUpButton = v.findViewById(R.id.up_image_view);
            mShutterStopButton = v.findViewById(R.id.stop_image_view);
            mShutterDownButton = v.findViewById(R.id.down_image_view);

            // Toggles the up/stop/down row; both GONE and INVISIBLE count as hidden.
            mControlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mToolControl.getVisibility() == View.GONE || mToolControl.getVisibility() == View.INVISIBLE) {
                        mToolControl.setVisibility(View.VISIBLE);
                    } else {
                        mToolControl.setVisibility(View.GONE);
                    }
                }
            });

            // Disabled until the settings response gives a non-empty rolling_door_list.
            mControlButton.setEnabled(false);
            mControlButton.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

            // Sends "1" for up. With the warning flavor the value is first stored in
            // mShutterRequest, and if the dialog wants to warn, its confirm sends it later. The
            // dialog is built only when rolling_door_list is non-empty, the same case in which
            // this button is enabled.
            mShutterUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRollerShutterID != null && !mRollerShutterID.equals("")) {
                        if (FlavorFactory.getFlavorInstance().isShowShutterControlWarning()) {
                            mShutterRequest = "1";
                            if (mShutterControlWarningDialog.isShowWarning()) {
                                mShutterControlWarningDialog.show();
                            } else {
                                doDeviceControlRequest(mRollerShutterID, "1");
                            }
                        } else {
                            doDeviceControlRequest(mRollerShutterID, "1");
                        }
                    }
                }
            });

            // Stop sends "2" straight away, without the warning dialog.
            mShutterStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRollerShutterID != null && !mRollerShutterID.equals("")) {
                        doDeviceControlRequest(mRollerShutterID, "2");
                    }
                }
            });

            // Sends "0" for down, through the warning dialog in the same way as up.
            mShutterDownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRollerShutterID != null && !mRollerShutterID.equals("")) {
                        if (FlavorFactory.getFlavorInstance().isShowShutterControlWarning()) {
                            mShutterRequest = "0";
                            if (mShutterControlWarningDialog.isShowWarning()) {
                                mShutterControlWarningDialog.show();
                            } else {
                                doDeviceControlRequest(mRollerShutterID, "0");
                            }
                        } else {
                            doDeviceControlRequest(mRollerShutterID, "0");
                        }
                    }
                }
            });
        }

        // Used by startMjpegAndP2P when the device list has no match. After DevicesCenter
        // refreshes it repeats the lookup, then connects and loads settings, or shows the
        // no-device dialog.
        setMDevicesCenterListener(new DataCenter.OnDataCenterUpdatedListener() {
            @Override
            public void onDataUpdatedSuccessful() {
                LogUtils.INSTANCE.w("climax.4secure","[IPCamP2PDeviceDetailFragment][onCreateView] onDataUpdatedSuccessful");
                findIPCam();
                if (mDevice != null) {
                    connectToDevice();
                    doGetIPCAM_Setting();
                    initNightModeFlashButtonForVDP();
                }
                else {
                    showCannotFindDeviceFailureEvents();
                }
            }

            @Override
            public void onDataUpdatedFailed() {
            }

            @Override
            public void onDataUpdatedSuccessfulForControl() {

            }
        });

        // Looks up early only when the keys are set and devices are already loaded; otherwise
        // startMjpegAndP2P requests a refresh once the layout is ready.
        if (mDeviceArea != null && mDeviceZone != null && DevicesCenter.getInstace().getIPCamDevices().size() != 0) {
            findIPCam();
        }

        if (mDevice != null) {
            initNightModeFlashButtonForVDP();

            // Capture buttons are greyed for cameras isClimaxIPCam rejects; findIPCam and the
            // status poll set their enabled state again later.
            if (!isClimaxIPCam()) {
                captureImage.setEnabled(false);
                captureVideo.setEnabled(false);
                captureImage.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                captureVideo.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            }
        }

        // Hides the record button for service plans that do not allow video requests.
        adjustUIByServicePlan();
        return v;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LogUtils.INSTANCE.i("climax.4secure", "[IPCamP2PDeviceDetailFragment][onPause]");

        // Both timers are cancelled and dropped; onResume does not reschedule the auto-hide task.
        // Audio is switched off here and checkP2PConnection switches it back on.
        if (mAutoHideTimer != null) {
            mAutoHideTimer.cancel();
            mAutoHideTimer = null;
        }

        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }
        if (mDevice != null) {
            mDevice.setTurnOnAudio(false);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LogUtils.INSTANCE.i("climax.4secure", "[IPCamP2PDeviceDetailFragment][onDestroy]");

        // Removes the layout listener in case landscape was never reached, and unregisters the
        // receiver that onResume registers.
        mCamStreamZoomLayout.getViewTreeObserver().removeOnGlobalLayoutListener(mCamStreamZoomLayoutGlobalLayoutListener);
        this.getContext().unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LogUtils.INSTANCE.i("climax.4secure", "[IPCamP2PDeviceDetailFragment][onResume]");

        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver.
        this.getContext().registerReceiver(mMessageReceiver, new IntentFilter("Incoming_call"), android.content.Context.RECEIVER_NOT_EXPORTED);

        // Coming back to the screen always shows the tool panel again.
        if (mToolPanel.getVisibility() == View.INVISIBLE) {
            mToolPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onConfirmBack() {
        if (mDevice.isP2PIceAllConnected() && mDevice.mSession != null) {
            doSendMute();
        } else {
            stopP2PupdateTimerAndMJPG();
            mDevice.setEnterFullView(false);
            afterSendingHangup();
        }
    }

    @Override
    protected void onDeviceNotFound() {
        afterSendingHangup();
    }

    /**
     * Returns 0 when the platform has no "status_bar_height" dimension resource.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Built from the settings response. Confirm sends the current mRollerShutterID with
     * mShutterRequest as it is at confirm time, so the last pressed direction wins.
     */
    private void initShutterControlWarningDialog(String sid) {
        mShutterControlWarningDialog = new ShutterControlWarningDialog(this, sid);
        mShutterControlWarningDialog.setOnDismissListener(new ShutterControlWarningDialog.OnDismissListener() {
            @Override
            public void onConfirm() {
                doDeviceControlRequest(mRollerShutterID, mShutterRequest);
            }
            @Override
            public void onCancel() {
            }
        });
    }

    // IPCAM night mode for VDP
    private void initNightModeFlashButtonForVDP() {
        // Only for flavors with VDP night mode and a found device: a VDP gets a click listener
        // that posts night mode for its P2P MAC and a visible button; other device types get an
        // invisible one.
        if (FlavorFactory.getFlavorInstance().isEnableNightModeForVDP()) {
            if (mDevice != null) {
                if (mDevice.getDeviceType().equals("device_type.vdp")) {
                    mVDPNightModeFlashButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mDevice == null) {
                                showCannotFindDeviceFailureEvents();
                            }
                            else {
                                String ipcamMac = mDevice.getP2PMACID();
                                doPostIPCamNightMode(ipcamMac);
                            }

                        }
                    });
                    mVDPNightModeFlashButton.setVisibility(View.VISIBLE);
                } else {
                    mVDPNightModeFlashButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Fire-and-forget request without progress dialog; both listeners ignore the result and a JSON
     * error only leaves the MAC out of the body.
     */
    private void doPostIPCamNightMode(String mac) {
        String serviceURL = HomePortalCommands.INSTANCE.getIPCAM_NIGHT_MODE();
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("ipcam_mac", mac);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRESTCommand(serviceURL, GlobalInfo.INSTANCE.getSToken(), jsonBody, new
                VolleyResponseListener(this, false) {
                    @Override
                    public void onResponseExecute(JSONObject response, CommandFragment fragment) {
                    }
                }, new VolleyErrorListener(this, false, serviceURL) {
                    @Override
                    public void onErrorExecute(VolleyError error, CommandFragment fragment) {
                    }
                }, false, null);
    }

    // Hide the record button when the service plan does not allow video requests
    private void adjustUIByServicePlan() {
        // The plan level is parsed from the global string, so a non-numeric value throws
        // NumberFormatException; the flavor then maps it before ServiceManager is asked.
        int level = Integer.parseInt(GlobalInfo.INSTANCE.getSServicePlanLevel());
        level = FlavorFactory.getFlavorInstance().mapVoucherLevelToCustomizeLevel(level);

        if (ServiceManager.Companion.getService(level).isHideRequestVideoButton()) {
            mRecordlayout.setVisibility(View.GONE);
        } else {
            mRecordlayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void findIPCam() {
        // Takes the first camera whose zone and area both equal the keys and passes it to the
        // parent too. When nothing matches, mDevice keeps its previous value. Capture buttons are
        // then enabled only when isClimaxIPCam is true.
        ArrayList<IPCamDevice> ipcams = DevicesCenter.getInstace().getIPCamDevices();
        LogUtils.INSTANCE.w("climax.4secure","[IPCamP2PDeviceDetailFragment][findIPCam] ipcams size = "+ipcams.size());

        for(IPCamDevice device : ipcams) {
            if (device.getDeviceData().getZone().equals(mDeviceZone) && device.getDeviceData().getArea().equals(mDeviceArea)) {
                mDevice = device;
                setMIPCamDevice(device);
                LogUtils.INSTANCE.i("climax.4secure","[IPCamP2PDeviceDetailFragment][onCreateView] found IPCAM device for area "+mDeviceArea+", zone "+mDeviceZone);
                break;
            }
        }

        if(mDevice != null) {
            if (isClimaxIPCam()) {
                captureImage.setEnabled(true);
                captureVideo.setEnabled(true);
            }
            else {
                captureImage.setEnabled(false);
                captureVideo.setEnabled(false);
            }
        }
    }

    /**
     * Without a device it asks DevicesCenter to refresh; mDevicesCenterListener then repeats the
     * lookup and connects.
     */
    private void startMjpegAndP2P() {
        if(mDevice != null)
        {
            connectToDevice();
            doGetIPCAM_Setting();
        }
        else {
            LogUtils.INSTANCE.w("climax.4secure","[IPCamP2PDeviceDetailFragment][onCreateView] CANNOT find IPCAM device for area "+mDeviceArea+", zone "+mDeviceZone+", mac"+mVDPMac+", request DevicesCenter now");
            DevicesCenter.getInstace().requestDataUpdate(null, this, getMDevicesCenterListener(), false);
        }
    }

    private void connectToDevice()
    {
        // Both ids are compared without separators. Example: sid "XF:00:11:22:33:44:55" becomes
        // "001122334455", panel MAC "00:11:22:33:44:55" becomes "001122334455"; they match
        // ignoring case, so with a "Z1 " firmware the panic button shows.
        String storeSid = mDevice.getDeviceData().getSid();
        String sStoreSIDWithNoPrefix = GlobalInfo.INSTANCE.getSMacID().replace(":", "");
        if (storeSid != null)
        {
            storeSid = storeSid.replace("XF:", "").replace(":", "");
        }
        // Show Panic button for Z1 FW
        if((GlobalInfo.INSTANCE.getSFMVersion() != null && GlobalInfo.INSTANCE.getSFMVersion().startsWith(Z1_FW_PREFIX)) && sStoreSIDWithNoPrefix.equalsIgnoreCase(storeSid))
        {
            mPanicButton.setVisibility(View.VISIBLE);
            mPanicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    DialogUtils.INSTANCE.showCommonDialog(requireContext(), null, getString(R.string.v2_yes), getString(R.string.v2_cancel), getString(R.string.v2_mg_panic_button_activate_siren), () -> {
                        doPanic();
                        return Unit.INSTANCE;
                    }, () -> {
                        return Unit.INSTANCE;
                    }, false);

                }
            });
        }
        else {
            mPanicButton.setVisibility(View.GONE);
        }

        // A connected MJPEG session is reused by pointing its renderer at this image view;
        // otherwise a new session is created for it.
        if(mDevice.isMJPGConnected())
        {
            mDevice.setMJPEGStreamRenderImageView(mImageView);
        }
        else
        {
            mDevice.createNewMotionJPEGStreamSessionWithoutListener(this, mImageView, mDevice);
        }

        // For flavors that check R1/R3 cameras, an R1 camera gets only MJPEG, except on an
        // incoming call, which always starts P2P.
        boolean showP2PStream = true;

        if (FlavorFactory.getFlavorInstance().isCam_Full_View_CheckR1R3() && mDevice.getDeviceData().isR1IPcam()) {
            showP2PStream = false;
        }

        if (showP2PStream == true || mIsIncomingCall) {
            checkP2PConnection();
        }

    }

    // update mConnectionStatusTextView
    private void startUpdateP2PStatusTimer()
    {
        // Replaces any running status timer. It starts immediately and repeats every
        // P2P_STATUS_REFRESH_PERIOD (1000 ms). The task runs on the Timer thread, so it reads the
        // shown text on the main thread, and all view changes go through
        // setUIStatusTextOnMainThread.
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }

        mUpdateTimer = new Timer();
        mUpdateTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread, so reading the text view is allowed. The UI
                        // update runs only when the shown text differs from the device's current
                        // P2P status.
                        String oldStatus = mConnectionStatusTextView.getText().toString();
                        if(oldStatus == null || !oldStatus.equals(mDevice.mCurrentStatus))
                        {
                            setUIStatusTextOnMainThread();
                        }
                    }
                });
            }
        }, 0, P2P_STATUS_REFRESH_PERIOD);
    }

    // press HANG UP
    public void hangupPressed()
    {
        // Hangup needs a device; otherwise the no-device dialog leads out of the screen.
        if (mDevice == null)
        {
            showCannotFindDeviceFailureEvents();
        }
        else
        {
            DialogUtils.INSTANCE.showCommonDialog(requireContext(), null, getString(R.string.v2_yes), getString(R.string.v2_cancel), getString(R.string.v2_mg_cm_hangup_call_warning), () -> {
                doHangUp();
                return Unit.INSTANCE;
            }, () -> {
                return Unit.INSTANCE;
            }, false);
        }
    }

    /**
     * Snapshot request for the MJPEG streaming MAC, with a progress dialog; the listeners below
     * toast the outcome.
     */
    private void doCaptureImage()
    {
        if (mDevice == null)
        {
            showCannotFindDeviceFailureEvents();
        }
        else
        {
            JSONObject jsonBody = new JSONObject();
            try
            {
                jsonBody.put("ipcam_mac", mDevice.getMJPEGStreamingMACID());
            }
            catch (JSONException e)
            {
                Helper.logExecptionStackTrace(e);
            }

            sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_MEDIA_IMG(), GlobalInfo.INSTANCE.getSToken(), jsonBody,
                    new CaptureImageResponseListener(this, true),
                    new CaptureImageErrorListener(this,  true),
                    true, null);
        }
    }

    /**
     * Same as the snapshot request but for a recording, with its own toasts.
     */
    private void doCaptureVideo()
    {
        if (mDevice == null)
        {
            showCannotFindDeviceFailureEvents();
        }
        else
        {
            JSONObject jsonBody = new JSONObject();
            try
            {
                jsonBody.put("ipcam_mac", mDevice.getMJPEGStreamingMACID());
            }
            catch (JSONException e)
            {
                Helper.logExecptionStackTrace(e);
            }

            sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_MEDIA_VIDEO(), GlobalInfo.INSTANCE.getSToken(),
                    jsonBody,
                    new CaptureVideoResponseListener(this, true),
                    new CaptureVideoErrorListener(this,  true),
                    true, null);
        }
    }

    /**
     * Siren request for the device's MAC from its device data, with fixed sound type, name and
     * time 180. Only offered through the panic button that connectToDevice shows.
     */
    private void doPanic()
    {
        JSONObject jsonBody = new JSONObject();
        try
        {
            jsonBody.put("ipcam_mac", mDevice.getDeviceData().getMac());
            jsonBody.put("sound_type", "loud");
            jsonBody.put("name", "burglar");
            jsonBody.put("time", 180);
        }
        catch (JSONException e)
        {
            Helper.logExecptionStackTrace(e);
        }

        sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_BEEP(), GlobalInfo.INSTANCE.getSToken(),
                jsonBody,
                new PanicResponseListener(this, true),
                new PanicVideoErrorListener(this,  true),
                true, null);
    }

    /**
     * Only reports a server-side error through the shared toast helper.
     */
    private static class PanicResponseListener extends VolleyResponseListener
    {
        public PanicResponseListener(CommandFragment fragment, boolean showProgressDialog)
        {
            super(fragment, showProgressDialog);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment)
        {
            CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
        }
    }

    /**
     * The base class receives the beep URL; this override adds nothing on network errors.
     */
    private static class PanicVideoErrorListener extends VolleyErrorListener
    {
        public PanicVideoErrorListener(CommandFragment fragment, boolean showProgressDialog)
        {
            super(fragment, showProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_BEEP());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment)
        {
        }
    }

    /**
     * The shared check decides which snapshot toast appears.
     */
    private static class CaptureImageResponseListener extends VolleyResponseListener
    {
        public CaptureImageResponseListener(CommandFragment fragment, boolean showProgressDialog)
        {
            super(fragment, showProgressDialog);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment)
        {
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                UIHelper.INSTANCE.showToast(UIHelper.INSTANCE.getResString(R.string.v2_mg_cm_snapshot_ok));
            } else {
                UIHelper.INSTANCE.showToast(UIHelper.INSTANCE.getResString(R.string.v2_mg_cm_snapshot_failed));
            }
        }
    }

    /**
     * Shows the server's error message when ErrorHandler can parse one, otherwise a generic
     * snapshot failure.
     */
    private static class CaptureImageErrorListener extends VolleyErrorListener
    {
        public CaptureImageErrorListener(CommandFragment fragment, boolean showProgressDialog)
        {
            super(fragment, showProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_MEDIA_IMG());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment)
        {
            ErrorHandler.ErrorResponse errorResponse = ErrorHandler.INSTANCE.getErrorResponse(error, HomePortalCommands.INSTANCE.getIPCAM_MEDIA_IMG());
            if (errorResponse != null) {
                UIHelper.INSTANCE.showToast(errorResponse.getMessage());
            } else {
                UIHelper.INSTANCE.showToast(UIHelper.INSTANCE.getResString(R.string.v2_mg_cm_snapshot_failed));
            }
        }
    }

    /**
     * The shared check decides which recording toast appears.
     */
    private static class CaptureVideoResponseListener extends VolleyResponseListener
    {
        public CaptureVideoResponseListener(CommandFragment fragment, boolean showProgressDialog)
        {
            super(fragment, showProgressDialog);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment)
        {
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                UIHelper.INSTANCE.showToast(UIHelper.INSTANCE.getResString(R.string.v2_mg_cm_record_ok));
            } else {
                UIHelper.INSTANCE.showToast(UIHelper.INSTANCE.getResString(R.string.v2_mg_cm_record_failed));
            }
        }
    }

    /**
     * Shows the server's error message when ErrorHandler can parse one, otherwise a generic
     * recording failure.
     */
    private static class CaptureVideoErrorListener extends VolleyErrorListener
    {
        public CaptureVideoErrorListener(CommandFragment fragment, boolean showProgressDialog)
        {
            super(fragment, showProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_MEDIA_VIDEO());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment)
        {
            ErrorHandler.ErrorResponse errorResponse = ErrorHandler.INSTANCE.getErrorResponse(error, HomePortalCommands.INSTANCE.getIPCAM_MEDIA_VIDEO());
            if (errorResponse != null) {
                UIHelper.INSTANCE.showToast(errorResponse.getMessage());
            } else {
                UIHelper.INSTANCE.showToast(UIHelper.INSTANCE.getResString(R.string.v2_mg_cm_record_failed));
            }
        }
    }

    /**
     * Called by the P2P session when it stops, possibly off the main thread, so the alert is
     * posted to the UI thread. It is skipped when the fragment has no activity, and does not
     * consult isAlertDialogShowing.
     */
    @Override
    public void onSessionStopped(IPCamDevice device) {
        if (getActivity() != null)
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                showAlertForConnectionFailureEvents();
            }
        });

    }

    private void showAlertForConnectionFailureEvents()
    {
        if (mDevice != null)
        {
            // Picks one message by priority: usage limit on either stream, then streaming limit,
            // then busy, else lost connection. Example: MJPEG status at usage limit while P2P
            // status is busy gives the usage-limit text. Statuses are compared with the localized
            // resource strings the device stores.
            String warningString = mDevice.mMJPGCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit)) || mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit)) ?
                    getString(R.string.v2_mg_p2p_exceeds_usage_limit) // max usage
                : mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_cm_streaming_limit_msg)) ?
                    getString(R.string.v2_cm_streaming_limit_msg) // stream limit
                : mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_cm_busy)) ?
                    getString(R.string.v2_mg_p2p_busy_warning) // busy
                    : getString(R.string.v2_mg_cm_lost_connection_message); // lost

            DialogUtils.INSTANCE.showCommonDialog(requireContext(), null, getString(R.string.v2_ok), null, warningString, () -> {
                // OK on an incoming call sends hangup first; otherwise the screen is cleaned up
                // and closed directly.
                if (mIsIncomingCall) {
                    doHangUp();
                } else {
                    afterSendingHangup();
                }
                return Unit.INSTANCE;
            }, () -> {
                return Unit.INSTANCE;
            }, false);

            isAlertDialogShowing = true;
            mAlertDialogCount++;
        }
    }

    /**
     * Stops polling first so the same status cannot trigger this again, toasts, then exits after
     * delayTime ms on a handler bound to the calling thread.
     */
    private void showToastAndExit(final int resID, long delayTime)
    {
        stopP2PupdateTimerAndMJPG();
        UIHelper.INSTANCE.showToast(UIHelper.INSTANCE.getResString(resID));

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (mIsIncomingCall) {
                    doHangUp();
                } else {
                    afterSendingHangup();
                }
            }
        }, delayTime);
    }

    private void showCannotFindDeviceFailureEvents()
    {
        // OK leads out of the screen.
        DialogUtils.INSTANCE.showCommonDialog(requireContext(), null, getString(R.string.v2_ok), null, getString(R.string.v2_mg_no_device_found), () -> {
            afterSendingHangup();
            return Unit.INSTANCE;
        }, () -> {
            return Unit.INSTANCE;
        }, false);
    }

    private void setUIStatusTextOnMainThread()
    {
        if (getActivity() != null)
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Repeats the R1 rule from connectToDevice: with no P2P stream the mic stays
                // disabled and nothing else is checked.
                boolean showP2PStream = true;

                if (FlavorFactory.getFlavorInstance().isCam_Full_View_CheckR1R3() && mDevice.getDeviceData().isR1IPcam()) {
                    showP2PStream = false;
                }

                if (showP2PStream == false) {
                    muteButton.setEnabled(false);
                    muteButton.setColorFilter(Color.GRAY, android.graphics.PorterDuff.Mode.MULTIPLY);
                    return;
                }

                    // While the MJPEG image is shown, its own status can end the view: usage limit
                    // alerts once and stops, private mode toasts and exits after 3000 ms.
                    if(mImageView.getVisibility() == View.VISIBLE) {
                        if (mDevice.mMJPGCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit))) {
                            if (isAlertDialogShowing == false)
                                showAlertForConnectionFailureEvents();
                            stopP2PupdateTimerAndMJPG();
                        } else if (mDevice.ismIsMJPGinPrivateMode()) {
                            showToastAndExit(R.string.v2_mg_cm_in_private, 3000);
                        }
                    }

                // P2P failure statuses alert only once the image view is no longer visible, so
                // while the MJPEG picture is still up a P2P failure does not interrupt it.
                if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_failed))
                        || mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_audio_disconnected))
                        || mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_fail_connected))
                        || mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_audio_fail_connected))
                        || mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_audio_disconnected))
                        || mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_session_stopped))) {

                    if (mImageView.getVisibility() != View.VISIBLE) {
                        if (isAlertDialogShowing == false)
                            showAlertForConnectionFailureEvents();
                    }

                }
                else if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_cm_private_mode))) {
                    // Private mode on the P2P side toasts and exits after 3000 ms.
                    showToastAndExit(R.string.v2_mg_cm_in_private, 3000);
                }
                else if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit)) ||
                        mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_cm_streaming_limit_msg))) {
                    // Usage and streaming limits alert once and stop polling and MJPEG, so no
                    // later status can act.
                    if (isAlertDialogShowing == false)
                        showAlertForConnectionFailureEvents();
                    stopP2PupdateTimerAndMJPG();
                }
                else if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_cm_busy))) {
                    // Busy only alerts; the OK button of that alert decides how the screen is
                    // left.
                    if (isAlertDialogShowing == false)
                        showAlertForConnectionFailureEvents();

                } else if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_audio_connected)))
                {
                    // An invisible image view means the switch to the surface is done, so later
                    // polls leave the UI alone.
                    if (mImageView.getVisibility() == View.INVISIBLE) {
                        return;
                    }

                    // Posts the switch once; after stopP2PupdateTimerAndMJPG the handler is null
                    // and no switch happens.
                    if(mDelayHandler!=null && !mSwitchToP2PPosted){
                        mSwitchToP2PPosted = true;
                        mDelayHandler.postDelayed(delayrunnable, SWITCH_P2P_DELAYTIME);
                    }

                    // The connection is up, so the status text and loading animation are hidden.
                    mConnectionStatusTextView.setVisibility(View.INVISIBLE);
                    UIHelper.INSTANCE.stopAnimation(mLoadingView);
                    mLoadingView.setVisibility(View.INVISIBLE);


                    if (isClimaxIPCam()) {
                        captureImage.setEnabled(true);
                        captureVideo.setEnabled(true);
                    }
                    else {
                        captureImage.setEnabled(false);
                        captureVideo.setEnabled(false);
                    }
                }
            }
        });
    }

    private void doSendAnswered()
    {
        // Needs a live P2P session for the channel number; without one nothing is sent.
        if (mDevice != null && mDevice.mSession != null)
        {
            JSONObject jsonBody = new JSONObject();
            try
            {
                jsonBody.put("ipcam_mac", mDevice.getP2PMACID());
                jsonBody.put("p2p_channel", mDevice.mSession.mChannel);
            }
            catch (JSONException e)
            {
                Helper.logExecptionStackTrace(e);
            }

            sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_ANSWER(), GlobalInfo.INSTANCE.getSToken(), jsonBody,
                    new AnsweredResponseListener(this, true),
                    new AnsweredErrorListener(this,  true),
                    true, null);
        }
    }

    private void doHangUp()
    {
        // With a session both hangup listeners call afterSendingHangup; without one it is called
        // at once, so the screen is left in every case.
        if (mDevice != null && mDevice.mSession != null)
        {
            JSONObject jsonBody = new JSONObject();
            try
            {
                jsonBody.put("ipcam_mac", mDevice.getP2PMACID());
                jsonBody.put("p2p_channel", mDevice.mSession.mChannel);
            }
            catch (JSONException e)
            {
                Helper.logExecptionStackTrace(e);
            }

            sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_HANGUP(), GlobalInfo.INSTANCE.getSToken(), jsonBody,
                    new HangupResponseListener(this, true),
                    new HangupErrorListener(this,  true),
                    true, null);
        }
        else
        {
            afterSendingHangup();
        }
    }

    private void doSendMute()
    {
        // Without a session nothing is sent and the screen stays; callers on the back path check
        // for a session first.
        if (mDevice != null && mDevice.mSession != null)
        {
            JSONObject jsonBody = new JSONObject();
            try
            {
                jsonBody.put("ipcam_mac", mDevice.getP2PMACID());
                jsonBody.put("p2p_channel", mDevice.mSession.mChannel);
                jsonBody.put("action", "mute");
            }
            catch (JSONException e)
            {
                Helper.logExecptionStackTrace(e);
            }

            sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_SPEAK_OP(), GlobalInfo.INSTANCE.getSToken(), jsonBody,
                    new MuteResponseListener(this, true),
                    new MuteErrorListener(this,  true),
                    true, null);
        }
    }

    /**
     * Mute is how back leaves a live call, so success and failure both end in afterSendingHangup.
     */
    private static class MuteResponseListener extends VolleyResponseListener
    {
        public MuteResponseListener(CommandFragment fragment, boolean showProgressDialog)
        {
            super(fragment, showProgressDialog);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment)
        {
            CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
            IPCamP2PDeviceDetailFragment f = (IPCamP2PDeviceDetailFragment) fragment;
                f.afterSendingHangup();
        }
    }

    private static class MuteErrorListener extends VolleyErrorListener
    {
        public MuteErrorListener(CommandFragment fragment, boolean showProgressDialog)
        {
            super(fragment, showProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_SPEAK_OP());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment)
        {
            IPCamP2PDeviceDetailFragment f = (IPCamP2PDeviceDetailFragment) fragment;
                f.afterSendingHangup();
        }
    }

    private void doSendUnmute()
    {
        // Sent at most once per fragment from the mute button, with the session's channel.
        if (mDevice != null && mDevice.mSession != null)
        {
            JSONObject jsonBody = new JSONObject();
            try
            {
                jsonBody.put("ipcam_mac", mDevice.getP2PMACID());
                jsonBody.put("p2p_channel", mDevice.mSession.mChannel);
                jsonBody.put("action", "unmute");
            }
            catch (JSONException e)
            {
                Helper.logExecptionStackTrace(e);
            }

            sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_SPEAK_OP(), GlobalInfo.INSTANCE.getSToken(), jsonBody,
                    new UnMuteResponseListener(this, true),
                    new UnMuteErrorListener(this,  true),
                    true, null);
        }
    }

    private static class UnMuteResponseListener extends VolleyResponseListener
    {
        public UnMuteResponseListener(CommandFragment fragment, boolean showProgressDialog)
        {
            super(fragment, showProgressDialog);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment)
        {
            CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
        }
    }

    private static class UnMuteErrorListener extends VolleyErrorListener
    {
        public UnMuteErrorListener(CommandFragment fragment, boolean showProgressDialog)
        {
            super(fragment, showProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_SPEAK_OP());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment)
        {
        }
    }

    private static class AnsweredResponseListener extends VolleyResponseListener
    {
        public AnsweredResponseListener(CommandFragment fragment, boolean showProgressDialog)
        {
            super(fragment, showProgressDialog);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment)
        {
            CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);

        }
    }

    private static class AnsweredErrorListener extends VolleyErrorListener
    {
        public AnsweredErrorListener(CommandFragment fragment, boolean showProgressDialog)
        {
            super(fragment, showProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_ANSWER());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment)
        {
        }
    }

    private static class HangupResponseListener extends VolleyResponseListener
    {
        public HangupResponseListener(CommandFragment fragment, boolean showProgressDialog)
        {
            super(fragment, showProgressDialog);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment)
        {
            CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);

            ((IPCamP2PDeviceDetailFragment) fragment).afterSendingHangup();
        }
    }

    private static class HangupErrorListener extends VolleyErrorListener
    {
        public HangupErrorListener(CommandFragment fragment, boolean showProgressDialog)
        {
            super(fragment, showProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_HANGUP());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment)
        {
            ((IPCamP2PDeviceDetailFragment) fragment).afterSendingHangup();
        }
    }

    private void afterSendingHangup()
    {
        // Stops polling and MJPEG first. With forced login the app logs out with the end-call
        // message and the device state is left as it is; otherwise channels are killed, the device
        // flags are reset and mCurrentStatus is cleared, so checkP2PConnection will start a new
        // session next time.
        stopP2PupdateTimerAndMJPG();
        if (mIsForceLogin == true) {
            UIHelper.INSTANCE.logout((SingleFragmentActivity) getActivity(), UIHelper.INSTANCE.getResString(R.string.v2_mg_cm_end_call));
        }
        else {
            if (mDevice != null) {
                mDevice.killChannels();
                mDevice.setP2PDeviceBad(false);
                mDevice.setEnterFullView(false);
                mDevice.mCurrentStatus = "";
            }
            finishCurrentActivity();
        }
    }

    @Override
    protected void doGetIPCAM_Setting() {
        JSONObject jsonBody = new JSONObject();
        try {

            jsonBody.put("ipcam_mac", mDevice.getP2PMACID());

        } catch (JSONException e) {
            LogUtils.INSTANCE.d("climax.4secure", e.getMessage());
        }
        sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_DEVICE(), GlobalInfo.INSTANCE.getSToken(), jsonBody,
                new IPCAM_DEVICEResponseListener(this, false),
                new IPCAM_DEVICEErrorListener(this, false),
                false, null);
    }

    private static class IPCAM_DEVICEErrorListener extends VolleyErrorListener {
        /**
         * A failed settings request leaves the unlock and shutter buttons disabled.
         */
        public IPCAM_DEVICEErrorListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_DEVICE());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {

        }
    }

    private static class IPCAM_DEVICEResponseListener extends VolleyResponseListener {

        public IPCAM_DEVICEResponseListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            // door_lock_list is one string such as "[x,y]", read from the first element of data.
            // rolling_door_list holds a single shutter id used as is. Any exception aborts the
            // rest, keeping whatever was set before it.
            boolean success = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);

            IPCamP2PDeviceDetailFragment f = (IPCamP2PDeviceDetailFragment) fragment;

            if (success) {

                try {
                    if (response.has("data")) {
                        JSONArray data = response.getJSONArray("data");
                        JSONObject deviceInfo = data.getJSONObject(0);
                        String bindList = deviceInfo.getString("door_lock_list");

                        // Example: "[x,y]" gives deviceIds "x" and "y".
                        f.mBindingList = new ArrayList<String>(Arrays.asList(bindList.replace("[", "").replace("]", "").split(",")));
                        // Unlock stays disabled for an empty list, or when no entry is a known
                        // device or the door phone's own MAC.
                        if(bindList.equals("[]") || bindList.equals("") || !f.isDeviceExist(f.mBindingList)) {
                            f.mUnlockButton.setEnabled(false);
                            f.mUnlockButton.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                        } else {
                            // Rebuilt from scratch so entries from an earlier response do not
                            // remain; new entries start at state -1.
                            f.mUnlockList.clear();
                            for (int i = 0; i < f.mBindingList.size(); i++) {
                                String bindingId = f.mBindingList.get(i).replace("[", "").replace("]", "");

                                UnlockDevice unlockDevice = new UnlockDevice();
                                unlockDevice.deviceId = bindingId;
                                f.mUnlockList.add(i, unlockDevice);
                            }

                            // move the VDP itself to the front of the unlock list
                            for (int i = 0 ;i < f.mUnlockList.size(); i++) {
                                // Example: ids ["a", "vdp", "b"] with mVDPMac "vdp" swap index 1
                                // with 0, giving ["vdp", "a", "b"]; the door phone's relay is then
                                // sent first.
                                if(f.mUnlockList.get(i).deviceId.equals(f.mVDPMac)) {
                                    Collections.swap(f.mUnlockList, i, 0);
                                }
                            }

                            f.mUnlockButton.setEnabled(true);
                            f.mUnlockButton.clearColorFilter();
                        }
                        // Empty means no shutter: the control stays grey. Otherwise it is enabled
                        // and the warning dialog is built with the camera's sid.
                        f.mRollerShutterID = deviceInfo.getString("rolling_door_list");
                        if (f.mRollerShutterID.equals("")) {
                            f.mControlButton.setEnabled(false);
                            f.mControlButton.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                        } else {
                            f.mControlButton.setEnabled(true);
                            f.mControlButton.clearColorFilter();
                            f.initShutterControlWarningDialog(f.mDevice.getDeviceData().getSid());
                        }
                    }
                } catch (Exception exception) {
                    Helper.logExecptionStackTrace(exception);
                }
            }
        }

    }

    private void doDoorUnLock() {
        // The result poll starts at 500 ms while requests go out one per second. Example: three
        // targets post at 0, 1000 and 2000 ms. A target with a listed fault is marked failed
        // without a request; the door phone's own entry uses the relay post, others a control
        // request with "0".
        successHandler.postDelayed(successRunnable, 500);
        delayTime = 0;

        for(int i = 0; i < mUnlockList.size(); i++) {
            final int j = i;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (hasDeviceFaults(mUnlockList.get(j).deviceId) == false) {
                        if (mUnlockList.get(j).deviceId.equals(mVDPMac)) {
                            doPostVDP3Relay(mVDPMac);
                        } else {
                            doDeviceControlRequest(mUnlockList.get(j).deviceId, "0");
                        }
                    } else {
                        mUnlockList.get(j).state = DEVICE_UNLOCK_FAILED;
                    }
                }
            }, delayTime);
            delayTime += 1000;
        }
    }

    /**
     * True when the device reports any of the five listed fault statuses. A sid with no device in
     * DevicesCenter (such as the VDP's own MAC) has no faults.
     */
    private boolean hasDeviceFaults(String sid) {
        Device device = DevicesCenter.getInstace().getDeviceBySID(sid);
        if (device == null) {
            return false;
        }
        // Any one of these statuses among the device's faults counts; a device with none of them
        // is unlocked.
        ArrayList<String> doorLockStatusList = new ArrayList<>();

        doorLockStatusList.add("device_status.supervision_error");
        doorLockStatusList.add("device_status.tamper_open");
        doorLockStatusList.add("device_status.low_battery");
        doorLockStatusList.add("device_status.control_error");
        doorLockStatusList.add("device_status.ac_fail");
        int count = 0;
        for (String status : device.getStatusFault()) {
            if (doorLockStatusList.contains(status)) {
                count ++;
            }
        }

        return count > 0 ? true : false;
    }

    /**
     * Opens the door phone's relay using its own MAC; the listeners record the result on the entry
     * with this id.
     */
    private void doPostVDP3Relay(String sid) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("ipcam_mac", sid);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }
        sendRESTCommand(HomePortalCommands.INSTANCE.getVDP3_RELAY_POST(), GlobalInfo.INSTANCE.getSToken(), jsonBody,
                new PostVDP3RelayResponseListener(this, true, sid),
                new PostVDP3RelayErrorListener(this, true, sid),
                true, null);
    }

    private static class PostVDP3RelayResponseListener extends VolleyResponseListener {
        /**
         * Success marks the first entry with this id as 1, a server error as 0, so the poll in
         * successRunnable can finish.
         */
        private final String mDeviceID;
        public PostVDP3RelayResponseListener(CommandFragment fragment, boolean showProgressDialog, String deviceID) {
            super(fragment, showProgressDialog);
            mDeviceID = deviceID;
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            boolean success = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
            IPCamP2PDeviceDetailFragment f = (IPCamP2PDeviceDetailFragment) fragment;
            if (success) {
                for (int i = 0; i < f.mUnlockList.size(); i++) {
                    if (f.mUnlockList.get(i).deviceId.equals(mDeviceID)) {
                        f.mUnlockList.get(i).state = 1;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < f.mUnlockList.size(); i++) {
                    if (f.mUnlockList.get(i).deviceId.equals(mDeviceID)) {
                        f.mUnlockList.get(i).state = 0;
                        break;
                    }
                }
            }
        }
    }

    private static class PostVDP3RelayErrorListener extends VolleyErrorListener {
        /**
         * A network error marks the entry failed, so the unlock round still completes.
         */
        private final String mDeviceID;
        public PostVDP3RelayErrorListener(CommandFragment fragment, boolean showProgressDialog, String deviceID) {
            super(fragment, showProgressDialog, HomePortalCommands.INSTANCE.getVDP3_RELAY_POST());
            mDeviceID = deviceID;
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
            IPCamP2PDeviceDetailFragment f = (IPCamP2PDeviceDetailFragment) fragment;
            for (int i = 0; i < f.mUnlockList.size(); i++) {
                if (f.mUnlockList.get(i).deviceId.equals(mDeviceID)) {
                    f.mUnlockList.get(i).state = 0;
                    break;
                }
            }
        }
    }

    private void doDeviceControlRequest(String sid, String requestValue) {
        // Shared by unlock and shutter. Devices of type dido50 or dio52_do always get "1" whatever
        // was asked. When DevicesCenter has no such sid the body stays empty but is still sent.
        String requestSid = sid;
        String type = "";
        int area = -1;
        int zone = -1;

        Device device = DevicesCenter.getInstace().getDeviceBySID(requestSid);
        if (device != null && (device.getType().equals("device_type.dido50") || device.getType().equals("device_type.dio52_do"))) {
            requestValue = "1";
        }

        JSONObject jsonBody = new JSONObject();
        try {
            if (device != null) {
                area = Integer.valueOf(device.getArea());
                zone = Integer.valueOf(device.getZone());
                type = device.getType();

                jsonBody.put("area", area);
                jsonBody.put("zone", zone);
                jsonBody.put("device_sid", device.getSid());
                jsonBody.put("device_type", type);
                jsonBody.put("request_value", requestValue);
            }
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_DEVICE_CONTROL(), GlobalInfo.INSTANCE.getSToken(), jsonBody,
                new PostDoorLockResponseListener(this, true, sid),
                new PostDoorLockErrorListener(this, true, sid),
                true, null);
    }

    private static class PostDoorLockResponseListener extends VolleyResponseListener {
        /**
         * Records the result on the matching unlock entry. A server error for the shutter id also
         * shows the control-error dialog, since shutter commands have no result poll.
         */
        private String mDeviceID;
        public PostDoorLockResponseListener(CommandFragment fragment, boolean showProgressDialog, String deviceID) {
            super(fragment, showProgressDialog);
            mDeviceID = deviceID;
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            boolean success = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
            IPCamP2PDeviceDetailFragment f  = (IPCamP2PDeviceDetailFragment) fragment;
            if (success) {
                for (int i = 0; i < f.mUnlockList.size(); i++) {
                    if (f.mUnlockList.get(i).deviceId.equals(mDeviceID)) {
                        f.mUnlockList.get(i).state = 1;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < f.mUnlockList.size(); i++) {
                    if (f.mUnlockList.get(i).deviceId.equals(mDeviceID)) {
                        f.mUnlockList.get(i).state = 0;
                        break;
                    }
                }

                if (f.mRollerShutterID.equals(mDeviceID)) {
                    DialogUtils.INSTANCE.showCommonDialog(f.requireContext(), null, f.getString(R.string.v2_yes), null, f.getString(R.string.v2_de_fault_control_error), () -> {
                        return Unit.INSTANCE;
                    }, () -> {
                        return Unit.INSTANCE;
                    }, false);
                }
            }
        }
    }

    private static class PostDoorLockErrorListener extends VolleyErrorListener {
        /**
         * A network error marks the matching unlock entry failed and, for the shutter id, shows
         * the control-error dialog.
         */
        private String mDeviceID;
        public PostDoorLockErrorListener(CommandFragment fragment, boolean showProgressDialog, String deviceID) {
            super(fragment, showProgressDialog, HomePortalCommands.INSTANCE.getPANEL_DEVICE_CONTROL());
            mDeviceID = deviceID;
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
            IPCamP2PDeviceDetailFragment f = (IPCamP2PDeviceDetailFragment) fragment;

            for (int i = 0; i < f.mUnlockList.size(); i++) {
                if (f.mUnlockList.get(i).deviceId.equals(mDeviceID)) {
                    f.mUnlockList.get(i).state = 0;
                    break;
                }
            }

            if (f.mRollerShutterID.equals(mDeviceID)) {
                DialogUtils.INSTANCE.showCommonDialog(f.requireContext(), null, f.getString(R.string.v2_yes), null, f.getString(R.string.v2_de_fault_control_error), () -> {
                    return Unit.INSTANCE;
                }, () -> {
                    return Unit.INSTANCE;
                }, false);
            }
        }
    }

    /**
     * Lists every entry not marked successful by area, zone and readable type; each device must be
     * known to DevicesCenter. Each line ends with the type's "\n" plus the system line separator.
     */
    private String showUnlockFailed() {
        ArrayList<String> failedList = new ArrayList<>();

        String area = getString(R.string.v2_area);
        String zone = getString(R.string.v2_zone);

        for (int i = 0; i < mUnlockList.size(); i++) {
            if (mUnlockList.get(i).state != DEVICE_UNLOCK_SUCCESS) {
                Device device = DevicesCenter.getInstace().getDeviceBySID(mUnlockList.get(i).deviceId);
                String typeName = UIHelper.INSTANCE.mapTypeToReadableTypeName(device);

                String areaInfo = area + " " + device.getArea();
                String zoneInfo = zone + " " + device.getZone();
                String type = typeName + "\n";

                // e.g. "Area 0 Zone 1 Base Station"
                failedList.add(areaInfo + " " + zoneInfo + " " + type);
            }
        }

        StringBuilder builder = new StringBuilder();
        for(String failedDevice : failedList) {
            builder.append(failedDevice);
            builder.append(System.getProperty("line.separator"));
        }

        return builder.toString();
    }

    /**
     * True when no entry is still -1; an empty list counts as complete. Example: [1, 0] gives
     * true, [1, -1] false.
     */
    private boolean isCmdListCompleted(ArrayList<UnlockDevice> dataList) {
        boolean finished = true;
        for (int j = 0; j < dataList.size(); j++) {
            if (dataList.get(j).state < 0) {
                finished = false;
                break;
            }
        }
        return finished;
    }

    private void checkP2PConnection() {
        // Status polling starts first so the UI tracks whichever branch follows; audio is turned
        // on and the saved mic state reapplied.
        startUpdateP2PStatusTimer();
        mDevice.setTurnOnAudio(true);
        if (isMicOn) {
            mDevice.switchMicOnOff(true);
        }
        if (mDevice.isP2PIceAllConnected()){
            // reuse the existing P2P session
            LogUtils.INSTANCE.d("climax.4secure","[IPCamP2PDeviceDetailFragment] onResume using original P2P session");
            // A fully connected session is reused by binding it to this surface; for an incoming
            // call its time counter is reset, the MJPEG one if present, else the P2P one.
            mDevice.setP2PRenderSurfaceview(mSurfaceView);

            if (mIsIncomingCall) {
                LogUtils.INSTANCE.d("climax.4secure","[IPCamP2PDeviceDetailFragment][connectToDevice] reset maxmimum usage limit for current P2P session");
                if (mDevice.mMotionJPEGStreamSession != null)
                    mDevice.mMotionJPEGStreamSession.resetMJPGTotalSessionTimeToZero();
                else
                    mDevice.mSession.resetTotalSessionTimeToZero();
            }
        }
        else
        {
            // After the usage limit no new session is started; the poll then raises the limit
            // alert. Otherwise old channels are killed and a new session starts with status
            // "creation starts".
            if (!mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit))) {
                LogUtils.INSTANCE.d("climax.4secure","[IPCamP2PDeviceDetailFragment][connectToDevice] onResume start new createNewP2PSession");
                mDevice.killChannels();
                mDevice.mCurrentStatus = "";
                mDevice.setP2PDeviceBad(false);

                mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_starts);
                mDevice.createNewP2PSessionWithoutListener(this, mSurfaceView, mDevice);
                mConnectionStatusTextView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void doFadeIn(View view){
        // Fades to full opacity over 2000 ms and makes the view visible as the animation starts.
        view.animate().alpha(1.0F).setDuration(2000L).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    private void doFadeOut(final View view){
        // Fades out over 2000 ms, hides the view, then fades the surface in. The two fades run one
        // after the other, so the switch takes about 4 seconds.
        view.animate().alpha(0.0F).setDuration(2000L).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
                doFadeIn(mSurfaceView);
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    // Stops the status timer, the pending switch to P2P and the MJPEG stream.
    private void stopP2PupdateTimerAndMJPG() {
        // Safe to call repeatedly: each part is guarded and nulled or cleared, including the MJPEG
        // status string.
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }

        if(mDelayHandler != null) {
            mDelayHandler.removeCallbacks(delayrunnable);
            mDelayHandler = null;
        }

        if(mDevice != null && mDevice.mMotionJPEGStreamSession != null) {
            mDevice.mMotionJPEGStreamSession.stopMJPGtimer();
            mDevice.mMotionJPEGStreamSession.resetMJPGTotalSessionTimeToZero();
            mDevice.killMJPEGChannel();
            mDevice.setMJPGInitializing(false);
            mDevice.mMJPGCurrentStatus = "";
        }
    }

    // for filtering non-existing device in door_lock_list
    private boolean isDeviceExist(List<String> bindList) {
        // True when any one entry is the door phone's own MAC or a device known to DevicesCenter.
        // Example: ["x", mVDPMac] gives true even if "x" is unknown.
        boolean exist = false;
        for(int i = 0; i < bindList.size(); i++) {
            String item = bindList.get(i);
            Device device = DevicesCenter.getInstace().getDeviceBySID(item);

            if (mVDPMac != null && mVDPMac.equals(item))
                exist = true;

            if (device != null)
                exist = true;
        }
        return exist;
    }

    // Climax cameras are recognised by the 001d94 prefix of their SID
    private boolean isClimaxIPCam() {
        // Colons and the "XF:" prefix are removed before the prefix check; a missing sid counts as
        // true.
        String storeSid = mDevice.getDeviceData().getSid();
        if (storeSid != null)
            return (storeSid.replace("XF:", "").replace(":", "").startsWith("001d94"));
        else
            return true;
    }

    @Override
    public void onTokenExpired() {
        doHangUp();
    }
}
