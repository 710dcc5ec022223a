/*
 * Drives one camera cell in a camera list: name and area labels, a live or snapshot image, a
 * status line, and play, playback and settings buttons, all bound to a shared IPCamDevice. For
 * streaming cameras, connectToDevice starts a one-second timer whose main-thread refresh maps the
 * device's MJPEG or P2P status string onto the cell, while prepareSessions asks the device to open
 * a session. Dahua, Hikvision and EZVIZ cameras instead fetch a snapshot URL over REST and
 * download the picture with Volley. The settings list opens per-type activities, and delete chains
 * a panel delete into a cloud unregister plus broadcasts. onCreateView must run before setDevice
 * or any callback that touches views.
 */
package com.garlenex.fourSecure.camTab;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.OwnHttpClientStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.MyApplication;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.settings.AlarmMediaActivity;
import com.garlenex.fourSecure.camTab.settings.DoorLockBindingActivity;
import com.garlenex.fourSecure.camTab.settings.MotionDetectedActivity;
import com.garlenex.fourSecure.camTab.settings.PlayBackSettingActivity;
import com.garlenex.fourSecure.camTab.settings.RollerShutterActivity;
import com.garlenex.fourSecure.camTab.vdpList.DahuaDeviceActivity;
import com.garlenex.fourSecure.camTab.vdpList.IPCamDeviceFragment;
import com.garlenex.fourSecure.command.ApiCommandSender;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.ErrorHandler;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.PollingCommandFragment;
import com.garlenex.fourSecure.command.VolleyClient;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.drawerMenu.ChimeActivity;
import com.garlenex.fourSecure.drawerMenu.SetDeviceNameActivity;
import com.garlenex.fourSecure.drawerMenu.VideoAdjustmentActivity;
import com.garlenex.fourSecure.drawerMenu.userinfo.TimeZoneActivity;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.helpers.DialogUtils;
import com.garlenex.fourSecure.helpers.ExtensionsKt;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.DahuaCamInfo;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.models.HikvisionCamInfo;
import com.garlenex.fourSecure.models.PanelCenter;
import com.garlenex.fourSecure.wifiSetup.WifiSetupActivity;
import com.garlenex.fourSecure.wifiSetup.dahuaBusiness.Business;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends PollingCommandFragment, whose sendRESTCommand, showCommandSentDialog,
 * clearCommandSentDialog and startNewActivity carry the REST calls and screen changes used below.
 * mDevice comes from newInstance or setDevice, and almost every path reads it without a null
 * check, so only the setDevice and onResume entry points guard against a missing device.
 */
public class P2PCameraDeviceFragment extends PollingCommandFragment {

    /**
     * Stored as the play button's tag. The default branch of the play click compares the tag to
     * pick between opening full view and reloading the stream.
     */
    private final String BUTTON_TAG_PLAY = "play";
    /**
     * Set by showReloadButton after a failure, busy, privacy or time-up status, so the next tap
     * calls reload() instead of opening the detail screen.
     */
    private final String BUTTON_TAG_RELOAD = "reload";
    /**
     * Period in milliseconds of UpdateP2PTimerTask. The first run has no delay, so the status text
     * is checked at once and then every 1000 ms.
     */
    private final int P2P_STATUS_REFRESH_PERIOD = 1000;
    /**
     * Matched with contains, not startsWith, against the hardware version in
     * checkToShowPlayBackButton, so any "Z" anywhere in that string selects the Z-series SD
     * recording check.
     */
    public static final String Z_SERIES_FW_PREFIX = "Z";
    private final String Z1_FW_PREFIX = "Z1 ";
    /**
     * Milliseconds between receiving the Dahua snapshot URL and downloading the picture; the
     * delayed runnable reads mDahuaSnapshotUrl when it fires, not when it is posted.
     */
    private static final int DAHUA_SNAPSHOT_DELAY = 4000;

    /**
     * Receives MJPEG frames, cached bitmaps and downloaded snapshots alike. Error and offline
     * states dim it with a MULTIPLY color filter, which the success paths clear again.
     */
    private ImageView mImageView;
    /**
     * Render target handed to doCheckConnection for P2P video; the MJPEG and snapshot paths only
     * recolor it.
     */
    private SurfaceView mSurfaceView;
    private TextView mDeviceNameTextView;
    private TextView mConnectionStatusTextView;
    private TextView mSetupTextView;
    private TextView mAreaTypeTextView;

    /**
     * Its visibility doubles as the "connecting" flag read by isConnecting, so every path that
     * ends loading must hide it or play taps stay ignored.
     */
    private ImageView mLoadingView;
    private ImageView mPlayButton;
    private ImageView mPlayBackButton;
    private ImageView mSettingButton;
    private ImageView mCameraThumbnail;
    /**
     * Shared device model: it owns the MJPEG and P2P sessions, their status strings and flags, and
     * the panel device data. Public so the list holding this cell can read it.
     */
    public IPCamDevice mDevice;
    /**
     * Set only by setDaHuaDevice; doDeleteDahuaDevice sends it in the body and the broadcast and
     * matches it against the cached Dahua list.
     */
    private String mDHDeviceID;
    /**
     * Held in a field so the delayed download in DAHUA_SnapshotResponseListener uses whatever URL
     * is current when the delay ends.
     */
    private String mDahuaSnapshotUrl;

    /**
     * Non-null only between connectToDevice and onPause. onPause treats a non-null timer as the
     * sign that the MJPEG session was started by this cell and tears it down.
     */
    private Timer mUpdateTimer;
    private boolean mIPcamKeepAlive = false;
    private View mControlbar;
    private VolleyClient mVolleyClient;
    /**
     * Starts at -1, matching no case, until setDevice stores the device's type; setHikvisionDevice
     * may then switch it to CAM_TYPE_EZVIZ. The play, settings and delete switches all branch on
     * it.
     */
    private int mCamType = -1;
    /**
     * Built in onCreateView, so the EZVIZ and Hikvision unregister calls need the view to have
     * been created.
     */
    private ApiCommandSender mApiCommandSender = null;
    /**
     * Non-null only after setHikvisionDevice saw an EZVIZ camera; it selects the EZVIZ rename and
     * broadcast paths.
     */
    private HikvisionCamInfo mEZVIZDevice = null;
    /**
     * Kept for the play button, which opens the Dahua viewer only when this is set.
     */
    private DahuaCamInfo mDahuaDevice;

    /**
     * Holds the fragment through a WeakReference so the Timer thread alone does not keep a
     * destroyed fragment reachable; a collected or detached fragment makes the run a no-op.
     */
    private static class UpdateP2PTimerTask extends TimerTask {
        private WeakReference<P2PCameraDeviceFragment> mContext;

        public UpdateP2PTimerTask(P2PCameraDeviceFragment context) {
            mContext = new WeakReference<P2PCameraDeviceFragment>(context);
        }

        @Override
        public void run() {
            final P2PCameraDeviceFragment fragment = mContext.get();
            if (fragment != null && fragment.isAdded()) {
                // TimerTask runs on the Timer's own thread, while the TextView may only be read
                // and written on the main thread, hence the post to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        String currentStatus = fragment.mConnectionStatusTextView.getText().toString();
                        // The timer fires every second, but the UI is only re-posted when the shown text
                        // differs from the status of the stream the flavor uses (MJPEG or P2P).
                        if (currentStatus == null || !currentStatus.equals(fragment.shownStatus())) {
                            fragment.setUIStatusTextOnMainThread();
                        }
                    }
                });
            }
        }
    }

    /**
     * Stores the device only; no view exists yet, so the name and area labels are filled in
     * onCreateView and the connection starts in onResume.
     */
    public static P2PCameraDeviceFragment newInstance(IPCamDevice device) {
        P2PCameraDeviceFragment f = new P2PCameraDeviceFragment();
        f.mDevice = device;
        return f;
    }

    /**
     * Needs onCreateView to have run, since it writes to the views at once. Dahua and Hikvision
     * need both cloud registration and their camera info; anything missing shows the setup text
     * instead of a stream.
     */
    public void setDevice(IPCamDevice device) {
        mDevice = device;
        if (mDevice != null) {
            mDeviceNameTextView.setText(UIHelper.INSTANCE.getDeviceNameOrZone(mDevice.getDeviceData()));
            mAreaTypeTextView.setText(UIHelper.INSTANCE.getAreaName(mDevice.getDeviceData()));
            // The stored type steers the play, settings and delete switches; setHikvisionDevice
            // may overwrite it right after.
            mCamType = mDevice.mDevice.getCamType();
            switch (mCamType){
                case Constants.CAM_TYPE_DAHUA:
                    if (mDevice.isRegisteredToCloud() && mDevice.getDahuaCamInfo() != null) {
                        mSetupTextView.setVisibility(View.GONE);
                        setDaHuaDevice(mDevice.getDahuaCamInfo());
                    } else {
                        // The literal is passed on as the camType that the setup text's click
                        // handler compares with Constants.CAM_TYPE_DAHUA and CAM_TYPE_HIKVISION; a
                        // value matching neither makes the setup tap do nothing.
                        handleUnregister(7);
                    }
                    break;
                case Constants.CAM_TYPE_HIKVISION:
                    if (mDevice.isRegisteredToCloud() && mDevice.getHikvisionCamInfo() != null) {
                        mSetupTextView.setVisibility(View.GONE);
                        setHikvisionDevice(mDevice.getHikvisionCamInfo());
                    } else {
                        handleUnregister(9);
                    }
                    break;
                default:
                    // Every other type streams. Cameras flagged as Dahua on the panel device still
                    // return early inside connectToDevice, so they never start the status timer.
                    connectToDevice();
                    break;
            }
        }
    }

    /**
     * Three outcomes: no Dahua token shows the error icon and hides play and settings; an offline
     * camera shows the error icon and hides play; an online camera requests a snapshot and shows
     * play and settings once it reports ready. An online camera that is not ready keeps whatever
     * button state the cell already had.
     */
    public void setDaHuaDevice(DahuaCamInfo camDevice){
        mDHDeviceID = camDevice.getMDeviceID();
        mDahuaDevice = camDevice;
        // The Dahua token is a session-wide value; without it no snapshot or viewer call can be
        // made, so the cell goes straight to the failed state.
        if(GlobalInfo.INSTANCE.getSDaHuaToken().equals("")){
            doDahuaLoadingFailed(R.drawable.icon_cam_error);
            mPlayButton.setVisibility(View.INVISIBLE);
            mSettingButton.setVisibility(View.INVISIBLE);
        } else {
            // The online flag is converted by toCheckEnable before the check; the snapshot is
            // fetched whenever this passes, even if the camera is not ready for playback.
            if (ExtensionsKt.toCheckEnable(camDevice.getMDeviceOnline())){
                doGetDahuaSnapshot(camDevice.getMDeviceID());
                if (camDevice.getMIsReady()){
                    mPlayButton.setVisibility(View.VISIBLE);
                    mPlayButton.setImageResource(R.drawable.icon_full_view);
                    mPlayButton.setTag(BUTTON_TAG_PLAY);

                    mSettingButton.setVisibility(View.VISIBLE);
                }
            }else{
                doDahuaLoadingFailed(R.drawable.icon_cam_error);
                mPlayButton.setVisibility(View.INVISIBLE);
            }
        }
        //If not master user, hide the setting button on cam status
        if (!GlobalInfo.INSTANCE.getSIsMasterUser()) {
            // Applied after both branches so it overrides any visibility set above for non-master
            // users.
            mSettingButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Unlike the Dahua path, play and settings become visible without any online or ready check,
     * and the snapshot request runs first; its result arrives later and updates the image or shows
     * the error icon.
     */
    public void setHikvisionDevice(HikvisionCamInfo camDevice) {
        // This cell may have shown another camera's setup text.
        mSetupTextView.setVisibility(View.GONE);
        // Channel 1 is requested, sent as the string "1" in the request body.
        doGetHikvisionSnapshot(camDevice.getDeviceSerial(), 1);
        if(camDevice.isEZVIZCam()) {
            // Overrides the Hikvision type that setDevice just stored. From here on, play, settings
            // and delete take the EZVIZ branches, which read mEZVIZDevice.
            mCamType = Constants.CAM_TYPE_EZVIZ;
            mEZVIZDevice = camDevice;
        }
        mPlayButton.setVisibility(View.VISIBLE);
        mPlayButton.setImageResource(R.drawable.icon_full_view);
        mPlayButton.setTag(BUTTON_TAG_PLAY);
        mSettingButton.setVisibility(View.VISIBLE);
        if (!GlobalInfo.INSTANCE.getSIsMasterUser()) {
            mSettingButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Puts the cell into the unregistered state: image blanked and dimmed, buttons and spinner
     * hidden, and the setup text shown as the only control.
     */
    private void handleUnregister(final int camType) {
        mCameraThumbnail.setVisibility(View.INVISIBLE);// clear icon in case same device
        mImageView.setImageBitmap(null); // clear previous device picture
        // MULTIPLY with the background color dims whatever the view later draws, until a
        // successful snapshot calls clearColorFilter.
        mImageView.setColorFilter(getResources().getColor(R.color.cameraThumbnailBackground), PorterDuff.Mode.MULTIPLY);
        mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
        mPlayButton.setVisibility(View.INVISIBLE);
        mSettingButton.setVisibility(View.INVISIBLE);

        UIHelper.INSTANCE.stopAnimation(mLoadingView);
        mLoadingView.setVisibility(View.INVISIBLE);

        mSetupTextView.setVisibility(View.VISIBLE);
        // A new listener replaces any earlier one on each call, so a reused cell always carries
        // the camType of its latest device.
        mSetupTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-master users get the no-permission dialog from isMasterUser and no setup
                // screen.
                if(isMasterUser()) {
                    switch (camType){
                        case Constants.CAM_TYPE_DAHUA:
                            String sid = mDevice.mDevice.getSid();
                            // Only the literal "DH:" prefix is stripped. So "DH:5A1" gives "5A1",
                            // and a sid without that prefix does not match, so no setup opens.
                            String devicePattern = "^DH:(.*)";
                            Pattern p = Pattern.compile(devicePattern);
                            Matcher matcher = p.matcher(sid);
                            if (matcher.find()) {
                                sid = matcher.group(1);
                                Intent intent = WifiSetupActivity.Companion.newIntentFromSetupDahua(getContext(), sid);
                                startNewActivity(false, intent);
                            }
                            break;
                        case Constants.CAM_TYPE_HIKVISION:
                            Intent intent = WifiSetupActivity.Companion.newIntentFromSetupHikvision(getContext());
                            startNewActivity(false, intent);
                            break;
                    }
                }
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().setBackgroundDrawable(null);

        // Created per view so it is bound to this fragment; doDeleteHikvisionDevcie relies on it.
        mApiCommandSender = new ApiCommandSender(this);
        View root = inflater.inflate(R.layout.fragment_p2p_cell, container, false);
        mImageView = root.findViewById(R.id.mjpeg_view); //For MJPEG, P2P
        mSurfaceView = root.findViewById(R.id.surface_view); //For P2P
        mLoadingView = root.findViewById(R.id.loadingAnimation);
        mConnectionStatusTextView = root.findViewById(R.id.connection_status_text_view);
        mAreaTypeTextView = root.findViewById(R.id.area_type_text_view);
        mDeviceNameTextView = root.findViewById(R.id.name_text_view);
        mPlayButton = root.findViewById(R.id.play);
        mPlayBackButton = root.findViewById(R.id.playback);
        mSettingButton = root.findViewById(R.id.setting);
        mCameraThumbnail = root.findViewById(R.id.thumbnail);
        mSetupTextView = root.findViewById(R.id.dahua_setup_text_view);
        mControlbar = root.findViewById(R.id.control_bar);
        // Flavors that support cloud cameras start every cell in the loading state with play
        // hidden; the snapshot or status path later stops the spinner and shows a button.
        if (FlavorFactory.getFlavorInstance().isSupportDaHuaDevices() || FlavorFactory.getFlavorInstance().isSupportHikvisionDevices()) {
            mPlayButton.setVisibility(View.INVISIBLE);
            mLoadingView.setVisibility(View.VISIBLE);
            mLoadingView.startAnimation(UIHelper.INSTANCE.getRotateAnimation());
        }

        // Covers devices supplied through newInstance; setDevice fills the same labels for cells
        // whose device arrives later.
        if (mDevice != null) {
            mDeviceNameTextView.setText(UIHelper.INSTANCE.getDeviceNameOrZone(mDevice.getDeviceData()));
            mAreaTypeTextView.setText(UIHelper.INSTANCE.getAreaName(mDevice.getDeviceData()));
        }

        int numberOfAreas = PanelCenter.Companion.getInstace().getPanel().getMNumberOfAreas();
        // The area label is shown only when the XML version is not 6 and the panel has at least
        // two areas; e.g. version 5 with 1 area hides it (GONE) while the name stays visible in
        // both branches.
        if(GlobalInfo.INSTANCE.getSXML_Version() != 6 && numberOfAreas >= 2) {
            mDeviceNameTextView.setVisibility(View.VISIBLE);
            mAreaTypeTextView.setVisibility(View.VISIBLE);
        } else {
            mDeviceNameTextView.setVisibility(View.VISIBLE);
            mAreaTypeTextView.setVisibility(View.GONE);
        }

        // Default tag, so a tap before any status arrives still means play rather than reload.
        mPlayButton.setTag(BUTTON_TAG_PLAY);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mCamType chooses the viewer; EZVIZ is reached only after setHikvisionDevice
                // overrode the type.
                switch (mCamType){
                    case Constants.CAM_TYPE_DAHUA:
                        if(mDahuaDevice != null) {
                            Intent intent = DahuaDeviceActivity.Companion.newDahuaIntent(requireContext(), mDahuaDevice, mDevice.mDevice.getArea(), mDevice.mDevice.getZone());
                            startNewActivity(false, intent);
                        }
                        break;
                    case Constants.CAM_TYPE_HIKVISION:
                        // Reads the Hikvision info from mDevice at tap time rather than from a
                        // field kept by setHikvisionDevice.
                        Intent intent = DahuaDeviceActivity.Companion.newHikvisionIntent(requireContext(), mDevice.getHikvisionCamInfo(), mDevice.mDevice.getArea(), mDevice.mDevice.getZone());
                        startNewActivity(false, intent);
                        break;
                    case Constants.CAM_TYPE_EZVIZ:
                        Intent ezvizIntent = DahuaDeviceActivity.Companion.newEZVIZIntent(requireContext(), mEZVIZDevice);
                        startNewActivity(false, ezvizIntent);
                        break;
                    default:
                        // While the loading spinner is visible the tap is ignored, so a session
                        // being built cannot be reloaded or opened twice.
                        if (!isConnecting()) {
                            if (mPlayButton.getTag().equals(BUTTON_TAG_PLAY)) {
                                // Flags the device before the detail screen opens;
                                // playButtonPressed resets the MJPEG session time first.
                                mDevice.setEnterFullView(true);
                                playButtonPressed();
                            }
                            else if (mPlayButton.getTag().equals(BUTTON_TAG_RELOAD)) {
                                reload();
                            }
                        }
                        break;
                }
            }
        });

        mPlayBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback opens only when both the device's SD recording flag and the feature
                // plan's SD recording entry pass; if either fails a warning joining two messages
                // with a newline is shown.
                boolean isEnable = ExtensionsKt.toCheckEnable(GlobalInfo.INSTANCE.getSFeaturePlan().getCamSub().getSdcard_recording());
                if (mDevice.getDeviceData().isEnableSDRecord() && isEnable) {
                    Intent i = PlayBackDetailActivity.Companion.newIntent(getContext(),
                            mDevice.getDeviceData().getArea(),
                            mDevice.getDeviceData().getZone(),
                            mDevice.getDeviceData().getMac());
                    startNewActivity(false, i);
                } else {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View customAlert = inflater.inflate(R.layout.dialog_warning_message, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setView(customAlert);
                    final Button OK = customAlert.findViewById(R.id.ok_button);
                    final View textBlock3 = customAlert.findViewById(R.id.text3_block);
                    final TextView msg3 = customAlert.findViewById(R.id.text3);
                    textBlock3.setVisibility(View.VISIBLE);
                    msg3.setText(String.format("%s\n%s", getString(R.string.v2_cm_enable_sdrecording_first), getString(R.string.v2_cm_enable_sdrecording_ipcam_reboot)));
                    final TextView mTitle = customAlert.findViewById(R.id.title);
                    final View textBlock2 = customAlert.findViewById(R.id.text2_block);
                    final View separatorM  = customAlert.findViewById(R.id.separator_title);
                    textBlock2.setVisibility(View.GONE);
                    mTitle.setVisibility(View.GONE);
                    separatorM.setVisibility(View.GONE);

                    final AlertDialog alertDialog = builder.create();
                    // The dialog is neither cancelable nor closed by outside taps, so only the OK
                    // button below dismisses it.
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();//show alert dialog with customView
                    OK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                }
            }
        });

        mSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsAlertDialog();
            }
        });

        // Same client whose queue onStop cancels and doDownloadStreamImage uses; both require
        // onCreateView to have run.
        mVolleyClient = new VolleyClient(getContext());
        return root;
    }

    /**
     * The UI is reset to the loading state before sessions are prepared, so the status shown first
     * is the creation-start text and not a stale result.
     */
    private void init() {
        restoreUIToReloadStatus();
        prepareSessions();
    }

    /**
     * Cancels every request on the client queue tagged with this fragment; doDownloadStreamImage
     * tags its snapshot downloads that way, so a pending picture is not delivered to a stopped
     * cell.
     */
    @Override
    public void onStop() {
        super.onStop();
        LogUtils.INSTANCE.i("climax.4secure","[P2PCameraDeviceFragment] onStop ");
        mVolleyClient.getRequestQueue().cancelAll(this);
    }

    /**
     * When hosted inside IPCamDeviceFragment no connection starts here, leaving it to setDevice's
     * default branch; elsewhere each resume reconnects, since onPause tore the MJPEG session down.
     */
    @Override
    public void onResume() {
        super.onResume();
        Fragment parentFragment = getParentFragment();
        if (mDevice != null && !(parentFragment instanceof IPCamDeviceFragment)) {
            connectToDevice();
        }
    }

    /**
     * Reuses a live MJPEG session by attaching this cell's image view, or otherwise resets the UI
     * and prepares new sessions. Dahua-flagged devices return before the timer starts, so onPause
     * later finds no timer and skips teardown for them.
     */
    private void connectToDevice() {
        if (mDevice.mDevice.isDahuaCam()) {
            return;
        }
        startUpdateP2PStatusTimer();

        if (mDevice.isMJPGConnected()) {
            LogUtils.INSTANCE.i("climax.4secure","[P2PCameraDeviceFragment][onResume] using MJPG session");

            // A session left in the usage-limit state has its total time reset to zero and the
            // reset-and-prepare sequence rerun before the status is drawn.
            if (mDevice.mMJPGCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit))) {
                mDevice.mMotionJPEGStreamSession.resetMJPGTotalSessionTimeToZero();
                init();
            }
            setUIStatusTextOnMainThread();
            // Redirects the existing session's frames into this cell's view, which matters when
            // the fragment's view was recreated while the session lived on.
            mDevice.setMJPEGStreamRenderImageView(mImageView);
        }
        else {
            LogUtils.INSTANCE.i("climax.4secure","[P2PCameraDeviceFragment][onResume] P2P not connected");
            init();
        }
    }

    /**
     * Teardown runs only when the status timer exists, i.e. after connectToDevice. The MJPEG
     * session is stopped, its time reset, the channel killed and the status blanked, so the next
     * restoreUIToReloadStatus replaces the empty status with the creation-start text.
     */
    @Override
    public void onPause() {
        super.onPause();
        LogUtils.INSTANCE.i("climax.4secure","[P2PCameraDeviceFragment] onPause");
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;

            if (mDevice.mMotionJPEGStreamSession != null) {
                mDevice.mMotionJPEGStreamSession.stopMJPGtimer();
                mDevice.mMotionJPEGStreamSession.resetMJPGTotalSessionTimeToZero();
                mDevice.killMJPEGChannel();
                mDevice.setMJPGInitializing(false);
                mDevice.mMJPGCurrentStatus = "";
            }
        }
        // Hidden on every pause; showPlayButton and the privacy branches decide whether it
        // reappears.
        mPlayBackButton.setVisibility(View.GONE);
    }

    /**
     * Returns true for master users; for anyone else it also shows the no-permission dialog, so
     * callers must not show their own.
     */
    private boolean isMasterUser() {
        if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
            return true;
        }

        DialogUtils.INSTANCE.showCommonDialog(requireContext(), getString(R.string.v2_mg_no_permission));
        return false;
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's layout space, so the cell does not change height
     * when it is hidden.
     */
    public void setControlBarVisibility(boolean visible) {
        if (visible) {
            mControlbar.setVisibility(View.VISIBLE);
        } else {
            mControlbar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Any earlier timer is cancelled first, so repeated connectToDevice calls leave exactly one
     * timer ticking.
     */
    private void startUpdateP2PStatusTimer() {
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }

    	mUpdateTimer = new Timer();
    	mUpdateTimer.schedule(new UpdateP2PTimerTask(this), 0, P2P_STATUS_REFRESH_PERIOD);
    }

    /** The status of the stream this flavor shows: MJPEG through the relay, else P2P. */
    private String shownStatus() {
        return FlavorFactory.getFlavorInstance().isReplaceP2PtoRelay() ? mDevice.mMJPGCurrentStatus : mDevice.mCurrentStatus;
    }

    /**
     * Writes the shown status text and then applies the status-specific button, icon and color
     * changes from setMJPGUIStatus or setP2PUIStatus.
     */
    private void setUIStatusTextOnMainThread() {
        // The status timer posts here, and that post can run after the fragment has lost its activity.
        if (getActivity() == null) {
        	return;
        }
        // When called from the timer's main-looper post this already runs on the main thread, so
        // runOnUiThread executes the block at once.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mConnectionStatusTextView.setText(shownStatus());
                mConnectionStatusTextView.setVisibility(View.VISIBLE);

                if (FlavorFactory.getFlavorInstance().isReplaceP2PtoRelay()) {
                    LogUtils.INSTANCE.i("climax.4secure","[P2PCamerDeviceFragment][Zone " + mDevice.getDeviceData().getZone() + "] MJPG CurrentStatus = " + mDevice.mMJPGCurrentStatus);
                    setMJPGUIStatus();
                }
                else {
                    LogUtils.INSTANCE.i("climax.4secure","[P2PCamerDeviceFragment][Zone " + mDevice.getDeviceData().getZone() + "] P2P CurrentStatus = " + mDevice.mCurrentStatus);
                    setP2PUIStatus();
                }
            }
        });
    }

    /**
     * Sends PANEL_INFO with an empty panel_name; when the response passes the server check and
     * carries data.name, that name replaces the label. Errors and responses without a name leave
     * the label unchanged.
     */
    private void updateDeviceName() {
        String command = HomePortalCommands.INSTANCE.getPANEL_INFO();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("panel_name", "");
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }
        sendRESTCommand(command, GlobalInfo.INSTANCE.getSToken(), jsonObject,
                new VolleyResponseListener(this, false) {
                    @Override
                    public void onResponseExecute(JSONObject response, CommandFragment fragment) {
                        if (!CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                            return;
                        }
                        if (response.has("data")) {
                            try {
                                JSONObject dataObject = response.getJSONObject("data");
                                if (dataObject.has("name")) {
                                    String apiDeviceName = dataObject.getString("name");
                                    updateDeviceName(apiDeviceName);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                },
                new VolleyErrorListener(this, false, command) {
                    @Override
                    public void onErrorExecute(VolleyError error, CommandFragment fragment) {

                    }
                }, false, null);
    }

    /**
     * Resets the cell to the loading state: spinner running, play, settings and playback hidden.
     * An empty MJPEG status is replaced by the creation-start text, which setMJPGUIStatus maps to
     * its loading branch.
     */
    private void restoreUIToReloadStatus() {
        mCameraThumbnail.setVisibility(View.INVISIBLE);
        if (mDevice.mMJPGCurrentStatus.equals("")) {
            mDevice.mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_starts);
        }
        // Shows the MJPEG status even on P2P flavors; the setUIStatusTextOnMainThread call at the
        // end overwrites it with shownStatus.
        mConnectionStatusTextView.setText(mDevice.mMJPGCurrentStatus);

        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.startAnimation(UIHelper.INSTANCE.getRotateAnimation());
        mPlayButton.setVisibility(View.INVISIBLE);
        mSettingButton.setVisibility(View.INVISIBLE);
        mPlayBackButton.setVisibility(View.GONE);

        // Only XML version 6 refreshes the name from the panel's info call.
        if(GlobalInfo.INSTANCE.getSXML_Version() == 6 ) {
            updateDeviceName();
        }
        setUIStatusTextOnMainThread();
    }

    private boolean isConnecting() {
        return (mLoadingView.getVisibility() == View.VISIBLE);
    }

    /**
     * mMotionJPEGStreamSession must exist here, since its total session time is reset before the
     * detail screen opens.
     */
    private void playButtonPressed() {
        mDevice.mMotionJPEGStreamSession.resetMJPGTotalSessionTimeToZero();

        startNewActivity(false, IPCamDeviceDetailActivity.newIntent(MyApplication.Companion.getInstance(),
                mDevice.getDeviceData().getArea(),
                mDevice.getDeviceData().getZone(), mDevice.getP2PMACID()));
    }

    /**
     * Both channels are killed and the MJPEG status blanked, and the bad and MJPEG-initializing
     * flags are cleared so prepareSessions does not stop at those branches. The P2P status string
     * is not cleared, so a P2P usage-limit status still keeps prepareSessions from starting a new
     * session.
     */
    private void reload() {
        mDevice.killChannels();
        mDevice.killMJPEGChannel();
        mDevice.mMJPGCurrentStatus = "";

        mDevice.setP2PDeviceBad(false);
        mDevice.setMJPGInitializing(false);
        restoreUIToReloadStatus();
        prepareSessions();
    }

    /**
     * Relay flavors use MJPEG; other flavors use P2P when the app supports it; otherwise only a
     * not-supported message is shown. Within each path the checks run in order and the first match
     * wins.
     */
    private void prepareSessions() {
        if (FlavorFactory.getFlavorInstance().isReplaceP2PtoRelay()) {
            // A session that is both connected and initializing is left alone; only the log line
            // runs.
            if (mDevice.isMJPGConnected() && mDevice.isMJPGInitializing()) {
                LogUtils.INSTANCE.i("climax.4secure","[P2PCameraDeviceFragment][ZONE " + mDevice.getDeviceData().getZone() + "] MJPG connected");
            }
            else if (mDevice.mMJPGCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit))) {
                LogUtils.INSTANCE.w("climax.4secure","[P2PCameraDeviceFragment][ZONE " + mDevice.getDeviceData().getZone() + " exceeds total usage");
            }
            else {
                LogUtils.INSTANCE.i("climax.4secure","[P2PCameraDeviceFragment][ZONE " + mDevice.getDeviceData().getZone() + "] MJPG not connected");
                // Builds the MJPEG connection into the image view; progress comes back through
                // mMJPGCurrentStatus, which the timer picks up.
                mDevice.doCheckMJPGConnection(this, mImageView, mDevice);
            }
        }
        else if(Helper.isSupportP2p()) {
            // Connected, bad, initializing and session-created devices all skip starting a
            // session; a new one starts only when none of these hold and the status is not the
            // usage-limit text.
            if (mDevice.isP2PIceAllConnected()) {
                LogUtils.INSTANCE.i("climax.4secure","[P2PCameraDeviceFragment][ZONE " + mDevice.getDeviceData().getZone() + "] ice already connected");
            }
            else if (mDevice.isP2PDeviceBad()) {
                LogUtils.INSTANCE.w("climax.4secure","[P2PCameraDeviceFragment] [ZONE " + mDevice.getDeviceData().getZone() + "] P2P is BAD");
            }
            else if (mDevice.isP2PInitializing()) {
                LogUtils.INSTANCE.w("climax.4secure","[P2PCameraDeviceFragment] [ZONE " + mDevice.getDeviceData().getZone() + "] P2P is initializing");
            }
            else if (mDevice.isP2PSessionCreated()) {
                LogUtils.INSTANCE.w("climax.4secure","[P2PCameraDeviceFragment] [ZONE " + mDevice.getDeviceData().getZone() + "] P2P is session created");
            }
            else if (!mDevice.isP2PInitializing() && !mDevice.isP2PSessionCreated()) {
                if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit))) {
                    LogUtils.INSTANCE.w("climax.4secure","[P2PCameraDeviceFragment][ZONE " + mDevice.getDeviceData().getZone() + " exceeds total usage");
                }
                else {
                    LogUtils.INSTANCE.i("climax.4secure","[P2PCameraDeviceFragment][ZONE " + mDevice.getDeviceData().getZone() + " starts new p2psession, because ice not connected");
                    // The surface view is the render target; the resulting status arrives through
                    // mCurrentStatus and the timer.
                    mDevice.doCheckConnection(this, mSurfaceView, mDevice);
                }
            }
            else {
                LogUtils.INSTANCE.w("climax.4secure","[P2PCameraDeviceFragment][ZONE " + mDevice.getDeviceData().getZone() + " ELSE ELSE ELSE");
            }
        }
        else {
            mConnectionStatusTextView.setText(R.string.v2_p2p_not_supported);
        }
    }

    /**
     * Reload state: spinner stopped if running, play shows the connecting icon tagged reload,
     * settings shown without a master-user check.
     */
    private void showReloadButton() {
        if (isConnecting()) {
            UIHelper.INSTANCE.stopAnimation(mLoadingView);
            mLoadingView.setVisibility(View.INVISIBLE);
        }
        mPlayButton.setVisibility(View.VISIBLE);
        mPlayButton.setImageResource(R.drawable.icon_cam_connecting);
        mPlayButton.setTag(BUTTON_TAG_RELOAD);

        mSettingButton.setVisibility(View.VISIBLE);
    }

    /**
     * Ready state: spinner stopped, play tagged for full view, then the playback button is decided
     * from the hardware and firmware versions.
     */
    private void showPlayButton() {
        if (isConnecting()) {
            UIHelper.INSTANCE.stopAnimation(mLoadingView);
            mLoadingView.setVisibility(View.INVISIBLE);
        }
        mPlayButton.setVisibility(View.VISIBLE);
        mPlayButton.setImageResource(R.drawable.icon_full_view);
        mPlayButton.setTag(BUTTON_TAG_PLAY);

        mSettingButton.setVisibility(View.VISIBLE);

        checkToShowPlayBackButton();
    }

    /**
     * Only device_type.ipcam devices with a non-empty hardware version qualify. E.g. hardware "Z2"
     * uses the Z-series support check, any other hardware uses the R3 check with the firmware
     * version. A failed support check leaves the button's visibility as it was; only
     * non-qualifying devices are forced to GONE.
     */
    private void checkToShowPlayBackButton() {
        if (mDevice.getDeviceType().equals("device_type.ipcam") && mDevice.getDeviceData().getmHwver() != null && !mDevice.getDeviceData().getmHwver().equals("")) {

            if (mDevice.getDeviceData().getmHwver().contains(Z_SERIES_FW_PREFIX)) {
                if (Helper.isSupportZSeriesSDRecording()) {
                    mPlayBackButton.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (Helper.isSupportR3SDRecording(mDevice.getDeviceData().getmFwver())) {
                    mPlayBackButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            mPlayBackButton.setVisibility(View.GONE);
        }
    }

    /**
     * XML version 6 always gets the standalone list; otherwise the list follows mCamType, with
     * unknown types falling back to the VDP list. Each tapped item's text is compared with the
     * Constants setting strings, so the flavor arrays must hold those exact values.
     */
    private void showSettingsAlertDialog() {
        String[] arraysetting;

        if (GlobalInfo.INSTANCE.getSXML_Version() == 6) {
            arraysetting = FlavorFactory.getFlavorInstance().getStandaloneCamSettings();
        }
        else{
            switch (mCamType){
                case Constants.CAM_TYPE_VDP:
                    arraysetting = FlavorFactory.getFlavorInstance().getVDPCamSettings();
                    break;
                case Constants.CAM_TYPE_R1:
                    arraysetting = FlavorFactory.getFlavorInstance().getR1CamSettings();
                    break;
                case Constants.CAM_TYPE_R3:
                    arraysetting = FlavorFactory.getFlavorInstance().getR3CamSettings(mDevice.getDeviceData().getmFwver());
                    break;
                case Constants.CAM_TYPE_VDP3:
                    arraysetting = FlavorFactory.getFlavorInstance().getVDPCamSettings();
                    break;
                case Constants.CAM_NOT_CLIMAX:
                    arraysetting = FlavorFactory.getFlavorInstance().getNotClimaxCamSettings();
                    break;
                case Constants.CAM_TYPE_DAHUA:
                    arraysetting = FlavorFactory.getFlavorInstance().getDahuaCamSettings();
                    break;
                case Constants.CAM_TYPE_Z_SERIES:
                    arraysetting = FlavorFactory.getFlavorInstance().getZSeriesCamSettings();
                    break;
                case Constants.CAM_TYPE_HIKVISION:
                    arraysetting = FlavorFactory.getFlavorInstance().getHikvisionCamSettings();
                    break;
                case Constants.CAM_TYPE_EZVIZ:
                    arraysetting = FlavorFactory.getFlavorInstance().getEZVIZCamSettings();
                    break;
                default:
                    arraysetting = FlavorFactory.getFlavorInstance().getVDPCamSettings();
                    break;
            }
        }

        final String[] finalSettingsArray = arraysetting;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle_setting);
        final AlertDialog dialog = builder.setItems(arraysetting, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The dialog's index matches the array it was built from, so this recovers
                        // the tapped setting's text.
                        String string = finalSettingsArray[which];
                        if(string.equals(Constants.CAM_SETTING_DEVICE_NAME)) {
                            // mDevice is checked first, so the EZVIZ rename branch is reached only
                            // when no panel device is set.
                            if (mDevice != null) {
                                Intent intent = SetDeviceNameActivity.Companion.newIntent(getContext(), mDevice.getDeviceData().getArea(), mDevice.getDeviceData().getZone(), mDevice.getDeviceData().getSid(), mDevice.getDeviceData().getName());
                                startNewActivity(false, intent);
                            } else if(mEZVIZDevice != null){
                                Intent intent = new Intent();
                                intent.setClass(getContext(), SetDeviceNameActivity.class);
                                intent.putExtra("device_name", mEZVIZDevice.getDeviceName());
                                intent.putExtra("device_id", mEZVIZDevice.getDeviceSerial());
                                startNewActivity(false, intent);
                            }
                        }
                        else if (string.equals(Constants.CAM_SETTING_VIDEO_ADJUSTMENT)) {
                            Intent i = VideoAdjustmentActivity.newIntent(getContext(), mDevice.getDeviceData().getSid());
                            startNewActivity(false, i);
                        }
                        else if (string.equals(Constants.CAM_SETTING_MOTION_DETECTED)) {
                                Intent i = MotionDetectedActivity.Companion.newIntent(getContext(), mDevice.getDeviceData().getSid());
                                startNewActivity(false, i);
                        }
                        else if (string.equals(Constants.CAM_SETTING_SPEAKER_VOLUME)) {
                            Intent i = ChimeActivity.newIntent(getContext(), mDevice.getDeviceData().getSid());
                            startNewActivity(false, i);
                        }
                        else if (string.equals(Constants.CAM_SETTING_SD_CARD_RECORDING)) {
                            Intent i = PlayBackSettingActivity.Companion.newIntent(getContext(), mDevice.getDeviceData().getSid());
                            startNewActivity(false, i);
                        }
                        else if (string.equals(Constants.CAM_SETTING_DOORLOCK_BINDING)){
                            Intent i = new Intent();
                            i.setClass(getContext(), DoorLockBindingActivity.class);
                            i.putExtra("macID", mDevice.getP2PMACID());
                            startNewActivity(false, i);
                        }
                        else if (string.equals(Constants.CAM_SETTING_ROLLER_SHUTTER_BINDING)){
                            Intent i = new Intent();
                            i.setClass(getContext(), RollerShutterActivity.class);
                            i.putExtra("macID", mDevice.getP2PMACID());
                            startNewActivity(false, i);
                        }
                        else if (string.equals(Constants.CAM_SETTING_TIMEZONE)){
                            Intent i = TimeZoneActivity.Companion.newIntentFromIPCam(
                                requireContext(),
                                mDevice.getP2PMACID()
                            );
                            startNewActivity(false, i);
                        }
                        else if (string.equals(Constants.CAM_SETTING_WIFI_SETUP)) {
                            // R1 is decided from the device data before the type string; any type
                            // other than vdp or vdp3 is treated as R3.
                            if (mDevice.getDeviceData().isR1IPcam()) { //is R1
                                Intent i = WifiSetupActivity.Companion.newIntentFromEditR1(getContext());
                                startNewActivity(false, i);
                            }
                            else {
                                if (mDevice.getDeviceType().equals("device_type.vdp") ) {   //VDP
                                    Intent i = WifiSetupActivity.Companion.newIntentFromEditVDP(getContext());
                                    startNewActivity(false, i);
                                }
                                else if (mDevice.getDeviceType().equals("device_type.vdp3")) {   //VDP3
                                    Intent i = WifiSetupActivity.Companion.newIntentFromEditVDP3(getContext());
                                    startNewActivity(false, i);
                                }
                                else {   //R3
                                    Intent i = WifiSetupActivity.Companion.newIntentFromEditR3(getContext());
                                    startNewActivity(false, i);
                                }
                            }
                        }
                        else if (string.equals(Constants.CAM_SETTING_DELETE_DEVICE)) {
                            // Uses the framework AlertDialog with the shared warning layout,
                            // showing the confirm text with cancel and OK buttons and no title.
                            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(requireContext());
                            LayoutInflater inflater = requireActivity().getLayoutInflater();
                            View customAlert = inflater.inflate(R.layout.dialog_warning_message, null);
                            builder.setView(customAlert);

                            final View OK = customAlert.findViewById(R.id.ok_button);
                            final View cancel = customAlert.findViewById(R.id.cancel_button);
                            final View cancelSeparator = customAlert.findViewById(R.id.separator_cancel);
                            TextView mTitle = customAlert.findViewById(R.id.title);
                            final View separatorM = customAlert.findViewById(R.id.separator_title);
                            final TextView msg2 = customAlert.findViewById(R.id.text2);
                            mTitle.setVisibility(View.GONE);
                            separatorM.setVisibility(View.GONE);
                            msg2.setText(getResources().getText(R.string.v2_mg_confirm_remove));
                            cancel.setVisibility(View.VISIBLE);
                            cancelSeparator.setVisibility(View.VISIBLE);

                            final android.app.AlertDialog alertDialog = builder.create();
                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                }
                            });
                            OK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // EZVIZ cameras delete only their cloud registration
                                    // by serial. Every other type deletes the panel device first,
                                    // and that response chains to the cloud delete.
                                    if (mCamType == Constants.CAM_TYPE_EZVIZ) {
                                        doDeleteHikvisionDevcie(mEZVIZDevice.getDeviceSerial());
                                    } else {
                                        doDeletePanelDevice(mDevice.mDevice.getSid());
                                    }
                                    alertDialog.dismiss();
                                }
                            });

                            // Not cancelable and not closed by outside taps, so only cancel or OK
                            // close the confirmation.
                            alertDialog.setCancelable(false);
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.show();//show alert dialog with customView
                        }
                        else if (string.equals(Constants.CAM_SETTING_ALARM_MEDIA)) {

                            Intent i = AlarmMediaActivity.Companion.newIntent(requireContext(), mDevice.mDevice.getSid());
                            startNewActivity(false, i);
                        }
                    }
                }).create();

        ListView listView = dialog.getListView();
        // A 1-pixel opaque grey divider between setting items.
        listView.setDivider(new ColorDrawable(0xFF5C5C5C));// Set Color
        listView.setDividerHeight(1);

        dialog.show();
    }

    /**
     * Sends a DELETE with the session token header and the form body "device=" plus the sid on its
     * own request queue, stopped in both callbacks. On success a cloud-registered Dahua or
     * Hikvision camera goes on to its cloud delete; an unregistered device triggers the delete
     * broadcast at once. A registered camera of any other type gets no further call and no
     * broadcast.
     */
    private void doDeletePanelDevice(final String sid) {
        String userAgent = "volley/0";
        try {
            String packageName = getContext().getPackageName();
            PackageInfo info = getContext().getPackageManager().getPackageInfo(packageName, 0);
            // The user agent becomes the package name and version code; if the package lookup
            // fails it stays "volley/0".
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {}
        HttpStack httpStack = new OwnHttpClientStack(userAgent);
        final RequestQueue queue = Volley.newRequestQueue(getContext(), httpStack);

        final String command = HomePortalCommands.INSTANCE.getPANEL_DEVICE();
        String url = UIHelper.INSTANCE.getResString(R.string.base_url) + command;
        StringRequest request = new StringRequest(Request.Method.DELETE, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        clearCommandSentDialog();
                        if(mDevice.isRegisteredToCloud()) {
                            switch (mCamType){
                                case Constants.CAM_TYPE_DAHUA:
                                    doDeleteDahuaDevice();
                                    break;
                                case Constants.CAM_TYPE_HIKVISION:
                                    doDeleteHikvisionDevcie(mDevice.getHikvisionCamInfo().getDeviceSerial());
                                    break;
                            }
                        } else {
                            Intent intent = new Intent(Constants.DAHUA_DELETE_DEVICE);
                            requireContext().sendBroadcast(intent);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                clearCommandSentDialog();
                ErrorHandler.ErrorResponse errorResp = ErrorHandler.INSTANCE.getErrorResponse(error, command);
                if(errorResp != null) {
                    // Error code "008" is shown as the localized cannot-delete message; other
                    // codes show the server message. When no error response can be built nothing
                    // is shown beyond clearing the progress dialog.
                    String msg = errorResp.getCode().equals("008") ?  getString(R.string.v2_mg_device_cannot_delete) : errorResp.getMessage();
                    DialogUtils.INSTANCE.showCommonDialog(getContext(), msg);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("token", GlobalInfo.INSTANCE.getSToken());
                return parameters;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                String parameters = "device=" + sid;
                return parameters.getBytes(StandardCharsets.UTF_8);
            }
        };
        int socketTimeout = 30000;//30 seconds
        // Volley's DefaultRetryPolicy grows the timeout by timeout times the multiplier on each
        // retry, so this gives one first try of 30000 ms and one retry of 60000 ms.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        request.setRetryPolicy(policy);

        showCommandSentDialog();
        queue.add(request);
    }

    /**
     * Needs mDHDeviceID from setDaHuaDevice. A "503" code shows the mapped Dahua error; any other
     * code, including an empty one from an unparsable body, counts as success: the camera is
     * dropped from the shared Dahua list and a delete broadcast carries the id under DELETE_DAHUA.
     */
    private void doDeleteDahuaDevice(){
        String userAgent = "volley/0";
        try {
            String packageName = getContext().getPackageName();
            PackageInfo info = getContext().getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {}
        HttpStack httpStack = new OwnHttpClientStack(userAgent);
        final RequestQueue mCamDeleteQueue = Volley.newRequestQueue(getContext(), httpStack);

        String url = UIHelper.INSTANCE.getResString(R.string.base_url) + HomePortalCommands.INSTANCE.getDAHUA_DEVICE_DELETE();

        StringRequest request = new StringRequest(Request.Method.DELETE, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mCamDeleteQueue.stop();
                        clearCommandSentDialog();
                        String code = "", message = "";
                        try {
                            JSONObject json = new JSONObject(response);
                            code = json.optString("code");
                            message = json.optString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (code.equals("503")) {
                            DialogUtils.INSTANCE.showCommonDialog(requireContext(), Business.Companion.getInstance().getDahuaErrorCodeMessage(message));
                        } else {
                            ArrayList<DahuaCamInfo> dahuaCamList = DevicesCenter.getInstace().getmDahuaCams();
                            int removeIndex = -1;
                            // The loop keeps the last matching index, so with duplicate ids only
                            // that one entry is removed; no match leaves the list untouched.
                            for (int i = 0; i < dahuaCamList.size(); i++) {
                                if (mDHDeviceID.equals(dahuaCamList.get(i).getMDeviceID())) {
                                    removeIndex = i;
                                }
                            }
                            if (removeIndex >= 0){
                                dahuaCamList.remove(removeIndex);
                                DevicesCenter.getInstace().setmDahuaCams(dahuaCamList);
                            }
                            Intent intent = new Intent(Constants.DAHUA_DELETE_DEVICE);
                            intent.putExtra("DELETE_DAHUA", mDHDeviceID);
                            requireContext().sendBroadcast(intent);
                            LogUtils.INSTANCE.d("climax.4secure", response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mCamDeleteQueue.stop();
                clearCommandSentDialog();
                LogUtils.INSTANCE.d("climax.4secure", error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("token", GlobalInfo.INSTANCE.getSToken());
                return parameters;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    String parameters = "device_id=" + mDHDeviceID;
                    return parameters.getBytes("utf-8");

                } catch (UnsupportedEncodingException uee) {
                    return null;
                }
            }
        };
        int socketTimeout = 60000;//60 seconds
        // Zero retries, so the request makes a single attempt with a 60000 ms timeout.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
        request.setRetryPolicy(policy);

        showCommandSentDialog();
        mCamDeleteQueue.add(request);
    }

    /**
     * Unregisters one serial through ApiCommandSender. Success sends the EZVIZ broadcast when an
     * EZVIZ device is held; a failure with code "503" shows the server message and other failure
     * codes show nothing. After any response, success or not, the Dahua delete broadcast follows
     * 1000 ms later; a transport error only clears the progress dialog.
     */
    private void doDeleteHikvisionDevcie(String serialId) {
        ArrayList<String> deviceIds = new ArrayList<>(Collections.singletonList(serialId));
        mApiCommandSender.doDeleteCommand(HomePortalCommands.INSTANCE.getHIKVISION_REGISTER_DELETE(), deviceIds, new ApiCommandSender.OnSendCommandListener() {
            @Override
            public void onPreExecute() {
                showCommandSentDialog();
            }

            @Override
            public void onResponse(@NonNull JSONObject response, @Nullable CommandFragment fragment) {
                String code, message;
                clearCommandSentDialog();
                if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                    LogUtils.INSTANCE.d("climax.4secure", "Hikvision cam has been unregistered.");
                    // The EZVIZ broadcast is sent only when this fragment holds an EZVIZ device. A
                    // Hikvision delete reached through doDeletePanelDevice sends only the delayed
                    // broadcast.
                    if (mEZVIZDevice != null) {
                        Intent intent = new Intent(Constants.EZVIZ_DELETE_DEVICE);
                        intent.putExtra("DELETE_EZVIZ", mEZVIZDevice.getDeviceSerial());
                        requireContext().sendBroadcast(intent);
                    }
                } else {
                    code = response.optString("code");
                    message = response.optString("message");
                    switch (code) {
                        case "503":
                            DialogUtils.INSTANCE.showCommonDialog(getContext(), message);
                            break;
                    }
                }
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent alarmIntent = new Intent(Constants.DAHUA_DELETE_DEVICE);
                        requireContext().sendBroadcast(alarmIntent);
                    }
                }, 1000);
            }

            @Override
            public void onErrorResponse(@NonNull VolleyError error, @Nullable CommandFragment fragment, @Nullable String command) {
                clearCommandSentDialog();
                LogUtils.INSTANCE.e("climax.4secure", error.toString());
            }
        });
    }

    /**
     * Maps the MJPEG status onto the cell; branches are tested in order, so the privacy flag wins
     * over the busy, time-up and failure texts. Every branch except the loading and final ones
     * kills the MJPEG channel and dims the image, and any unmatched status, such as a running
     * stream, counts as playing.
     */
    private void setMJPGUIStatus() {
        if (mDevice.mMJPGCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_starts))) {
            mCameraThumbnail.setVisibility(View.INVISIBLE);
            mLoadingView.setVisibility(View.VISIBLE);
            mLoadingView.startAnimation(UIHelper.INSTANCE.getRotateAnimation());
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            if(mDevice.mBitmapCache != null) {
                // Under the spinner the last cached frame is shown, so a reconnecting cell keeps
                // its previous picture instead of a blank.
                mImageView.setImageBitmap(mDevice.getMJPGbitmapCache());
            }
            mPlayButton.setVisibility(View.INVISIBLE);
            mSettingButton.setVisibility(View.INVISIBLE);
            mPlayBackButton.setVisibility(View.GONE);
        }
        else if (mDevice.ismIsMJPGinPrivateMode()) {
            showReloadButton();
            // Privacy mode still allows SD-card playback, so the playback button is re-checked
            // after showReloadButton.
            checkToShowPlayBackButton();
            mDevice.killMJPEGChannel();
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(R.drawable.icon_cam_privacy_mode);
            mImageView.setColorFilter(getResources().getColor(R.color.cameraThumbnailBackground), PorterDuff.Mode.MULTIPLY);
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
        }
        else if (mDevice.mMJPGCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_cm_busy)) || mDevice.ismIsBusyCall()) {
            showReloadButton();
            mDevice.killMJPEGChannel();
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(R.drawable.icon_cam_oncall);
            mImageView.setColorFilter(getResources().getColor(R.color.cameraThumbnailBackground), PorterDuff.Mode.MULTIPLY);
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
        }
        else if (mDevice.mMJPGCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit))) {
            showReloadButton();
            mDevice.killMJPEGChannel();
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(R.drawable.icon_cam_timeup);
            mImageView.setColorFilter(getResources().getColor(R.color.cameraThumbnailBackground), PorterDuff.Mode.MULTIPLY);
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
        }
        else if (mDevice.mMJPGCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_fail_connected)) ||
                 mDevice.mMJPGCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_failed)) ||
                 mDevice.mMJPGCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_session_stopped))) {
            showReloadButton();
            mDevice.killMJPEGChannel();
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(R.drawable.icon_cam_error);
            mImageView.setColorFilter(getResources().getColor(R.color.cameraThumbnailBackground), PorterDuff.Mode.MULTIPLY);
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
        }
        else {
            showPlayButton();
            mImageView.clearColorFilter();
            mCameraThumbnail.setVisibility(View.INVISIBLE);
            mImageView.setBackgroundColor(Color.TRANSPARENT);
            // Once streaming, the status text is hidden; the timer keeps comparing it and re-posts
            // only when the status changes.
            mConnectionStatusTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Maps the P2P status onto the cell. Every failure or disconnect text kills the channels and
     * shows the error icon; only the fully connected text leads to the play state, and any status
     * matching no branch leaves the cell unchanged.
     */
    private void setP2PUIStatus() {
        if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_starts))) {
            mCameraThumbnail.setVisibility(View.INVISIBLE);
            mLoadingView.setVisibility(View.VISIBLE);
            mLoadingView.startAnimation(UIHelper.INSTANCE.getRotateAnimation());
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mPlayButton.setVisibility(View.INVISIBLE);
            mSettingButton.setVisibility(View.INVISIBLE);
            mPlayBackButton.setVisibility(View.GONE);
        }
        else if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_failed)) ||
                 mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_audio_disconnected)) ||
                 mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_fail_connected)) ||
                 mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_audio_fail_connected)) ||
                 mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_disconnected)) ||
                 mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_audio_disconnected)) ||
                 mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_session_stopped))) {
            showReloadButton();
            mDevice.killChannels();
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(R.drawable.icon_cam_error);
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
        }
        else if ((mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_cm_private_mode)))) {
            showReloadButton();
            checkToShowPlayBackButton();
            mDevice.killChannels();
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(R.drawable.icon_cam_privacy_mode);
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            // Privacy mode replaces the image with solid black as well as showing the privacy
            // icon.
            mImageView.setImageResource(android.R.color.black);
        }
        else if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_cm_busy))) {
            showReloadButton();
            mDevice.killChannels();
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(R.drawable.icon_cam_oncall);
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
        }
        else if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit))) {
            showReloadButton();
            mDevice.killChannels();
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(R.drawable.icon_cam_timeup);
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
        }
        else if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_audio_connected))) {
            showPlayButton();
            mCameraThumbnail.setVisibility(View.INVISIBLE);
            mSurfaceView.setBackgroundColor(Color.TRANSPARENT);
            // The surface is hidden once connected, leaving the image view as the visible picture
            // in the cell.
            mSurfaceView.setVisibility(View.INVISIBLE);
            mImageView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Used by the PANEL_INFO response to overwrite the label set from the device data.
     */
    public void updateDeviceName(String apiDeviceName) {
        mDeviceNameTextView.setText(apiDeviceName);
    }

    /**
     * The listeners are static classes that receive the fragment from the callback, so they hold
     * no implicit reference to this instance.
     */
    private void doGetDahuaSnapshot(String deviceID) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_id", deviceID);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        String url = HomePortalCommands.INSTANCE.getDAHUA_SNAPSHOT_GET();
        sendRESTCommand(url, GlobalInfo.INSTANCE.getSToken(), jsonObject,
                new DAHUA_SnapshotResponseListener(this, false),
                new DAHUA_SnapshotErrorListener(this, false),
                false, null);
    }

    /**
     * On success a non-empty picUrl is downloaded at once, unlike the delayed Dahua path; an empty
     * picUrl leaves the spinner running. A failed check or a transport error shows the error icon.
     */
    private void doGetHikvisionSnapshot(String serialCode, int channelNo) {
        String url = HomePortalCommands.INSTANCE.getHIKVISION_SNAPSHOT_GET();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceSerial", serialCode);
            jsonObject.put("channelNo", String.valueOf(channelNo));
        } catch (JSONException e) {
            e.printStackTrace();
            Helper.logExecptionStackTrace(e);
        }
        sendRESTCommand(url, GlobalInfo.INSTANCE.getSToken(), jsonObject,
                new VolleyResponseListener(this, false) {
                    @Override
                    public void onResponseExecute(JSONObject response, CommandFragment fragment) {
                        if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                            try {
                                JSONObject data = response.getJSONObject("data");
                                String picUrl = data.optString("picUrl");
                                if (!picUrl.isEmpty()) {
                                    doDownloadStreamImage(picUrl);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Helper.logExecptionStackTrace(e);
                            }
                        } else {
                            doDahuaLoadingFailed(R.drawable.icon_cam_error);
                        }
                    }
                },
                new VolleyErrorListener(this, false, url) {
                    @Override
                    public void onErrorExecute(VolleyError error, CommandFragment fragment) {
                        doDahuaLoadingFailed(R.drawable.icon_cam_error);
                    }
                }, false, null);
    }

    /**
     * Width and height of 0 make Volley decode the full-size bitmap, scaled to fit with FIT_XY.
     * Tagged with this fragment so onStop cancels it. Success clears the dim filter and stops the
     * spinner; failure shows the Dahua icon for Dahua and Hikvision alike.
     */
    private void doDownloadStreamImage(final String imageUrl) {
        ImageRequest request = new ImageRequest(imageUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        mCameraThumbnail.setVisibility(View.INVISIBLE);
                        mImageView.clearColorFilter();
                        mImageView.setImageBitmap(response);
                        UIHelper.INSTANCE.stopAnimation(mLoadingView);
                        mLoadingView.setVisibility(View.INVISIBLE);
                    }
                }, 0, 0, ImageView.ScaleType.FIT_XY, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.INSTANCE.e("climax.4secure","[Dahua][Device " + mDHDeviceID + "] doDownloadStreamImage on error " + error + ", url = " + imageUrl);
                        doDahuaLoadingFailed(R.drawable.icon_cam_dahua);
                    }
                });
        request.setTag(this);
        mVolleyClient.addToRequestQueue(request);
    }

    /**
     * Fragment.getResources throws when the fragment is no longer attached, which a late network
     * callback can hit; the catch logs that instead of crashing.
     */
    private void doDahuaLoadingFailed(int resId) {
        try {
            UIHelper.INSTANCE.stopAnimation(mLoadingView);
            mLoadingView.setVisibility(View.INVISIBLE);
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(resId);
            mImageView.setColorFilter(getResources().getColor(R.color.cameraThumbnailBackground), PorterDuff.Mode.MULTIPLY);
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
        } catch (Exception e){
            Helper.logExecptionStackTrace(e);
        }
    }

    /**
     * Casts the callback's fragment to this class, so it may only be registered by
     * P2PCameraDeviceFragment.
     */
    private static class DAHUA_SnapshotResponseListener extends VolleyResponseListener {
        private DAHUA_SnapshotResponseListener(CommandFragment fragment, boolean flag) {
            super(fragment, flag);
        }

        @Override
        public void onResponseExecute(JSONObject json, CommandFragment fragment) {
            final P2PCameraDeviceFragment p2pFragment = (P2PCameraDeviceFragment) fragment;
            boolean isSuccess = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(json);
            if (isSuccess) {
                if (json.has("data")) {
                    try {
                        JSONObject res = json.getJSONObject("data");
                        p2pFragment.mDahuaSnapshotUrl = res.optString("url");
                        // The download waits DAHUA_SNAPSHOT_DELAY, 4000 ms, after the URL arrives,
                        // reading the URL field when the delay ends.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                p2pFragment.doDownloadStreamImage(p2pFragment.mDahuaSnapshotUrl);
                            }
                        }, DAHUA_SNAPSHOT_DELAY);
                    } catch (JSONException e) {
                        Helper.logExecptionStackTrace(e);
                    }
                }
            } else {
                // A failed server check shows the Dahua icon rather than the error icon used for
                // offline cameras.
                p2pFragment.doDahuaLoadingFailed(R.drawable.icon_cam_dahua);
            }
        }
    }

    private static class DAHUA_SnapshotErrorListener extends VolleyErrorListener {
        private DAHUA_SnapshotErrorListener(CommandFragment fragment, boolean flag) {
            // The snapshot command name is passed to the base listener for its error handling.
            super(fragment, flag, HomePortalCommands.INSTANCE.getDAHUA_SNAPSHOT_GET());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
            final P2PCameraDeviceFragment p2pFragment = (P2PCameraDeviceFragment) fragment;
            p2pFragment.doDahuaLoadingFailed(R.drawable.icon_cam_dahua);
        }
    }

    private void showAlertDialog(String message)
    {
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.dialog_warning_message, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setView(alertLayout);

        final Button OK = alertLayout.findViewById(R.id.ok_button);
        final View textBlock3 = alertLayout.findViewById(R.id.text3_block);
        final TextView msg3 = alertLayout.findViewById(R.id.text3);
        final View separatorM2 = alertLayout.findViewById(R.id.separator_title);
        textBlock3.setVisibility(View.VISIBLE);
        msg3.setText(message);
        final TextView mTitle = alertLayout.findViewById(R.id.title);
        final View textBlock2 = alertLayout.findViewById(R.id.text2_block);
        textBlock2.setVisibility(View.GONE);
        mTitle.setVisibility(View.GONE);
        separatorM2.setVisibility(View.GONE);

        final AlertDialog alert2 = builder.create();
        alert2.setCancelable(false);
        alert2.setCanceledOnTouchOutside(false);
        getMDialogs().add(alert2);
        alert2.show();//show alert dialog with customView
        OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert2.dismiss();
            }
        });
    }

}
