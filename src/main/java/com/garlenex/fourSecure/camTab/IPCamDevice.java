package com.garlenex.fourSecure.camTab;

import android.graphics.Bitmap;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.models.DahuaCamInfo;
import com.garlenex.fourSecure.models.Device;
import com.garlenex.fourSecure.models.HikvisionCamInfo;

/**
 * An IP camera of the device list, as DevicesCenter keeps it across refreshes, with its two
 * stream sessions: the P2P session (ICE video and audio, mSession) and the relayed MJPEG preview
 * (mMotionJPEGStreamSession). The screens read the sessions' state through the status texts
 * mCurrentStatus (P2P) and mMJPGCurrentStatus (MJPEG), which the sessions set to the localized
 * v2_p2p_channel_* / v2_cm_* strings the screens compare with, and through the flags below.
 * A Java class, because Kotlin callers use its getters both as properties and as methods.
 */
public class IPCamDevice {
    public Device mDevice;

    /** P2P session status text; "" when no session has run. */
    public volatile String mCurrentStatus = "";
    /** MJPEG session status text; "" when no session has run. */
    public volatile String mMJPGCurrentStatus = "";

    public P2PSession mSession;
    public MotionJPEGStreamSession mMotionJPEGStreamSession;
    /** The last MJPEG frame, shown behind the spinner while reconnecting. */
    public Bitmap mBitmapCache;

    protected volatile boolean mP2PIceAudioConnected = false;
    protected volatile boolean mP2PIceVideoConnected = false;
    protected volatile boolean mP2PSessionCreated = false;
    protected volatile boolean mP2PInitializing = false;
    protected volatile boolean mP2PDeviceBad = false;

    protected volatile boolean mMJPGConnected = false;
    protected volatile boolean mMJPGInitializing = false;
    protected volatile boolean mIsMJPGinPrivateMode = false;
    protected volatile boolean mIsBusyCall = false;

    private boolean mEnterFullView = false;
    private boolean mTurnOnAudio = false;
    private boolean mMicOn = false;

    public IPCamDevice(Device device) {
        mDevice = device;
    }

    //region device data
    public Device getDeviceData() {
        return mDevice;
    }

    /** The device type, e.g. "device_type.ipcam", "device_type.vdp", "device_type.vdp3". */
    public String getDeviceType() {
        return mDevice.getType();
    }

    /**
     * The camera's id for the P2P library and the ipcam commands (ipcam_mac): its sid, which is
     * the camera's MAC (DoorLockBindingFragment looks the camera up by it as a sid).
     */
    public String getP2PMACID() {
        return mDevice.getSid();
    }

    /** The id of the relayed MJPEG stream, which is the camera's MAC as well. */
    public String getMJPEGStreamingMACID() {
        return getP2PMACID();
    }

    public boolean isRegisteredToCloud() {
        return mDevice.isRegisteredToCloud();
    }

    public DahuaCamInfo getDahuaCamInfo() {
        return mDevice.getDahuaCamInfo();
    }

    public HikvisionCamInfo getHikvisionCamInfo() {
        return mDevice.getHikvisionCamInfo();
    }

    public Bitmap getMJPGbitmapCache() {
        return mBitmapCache;
    }
    //endregion

    //region state flags
    public boolean isMJPGConnected() {
        return mMJPGConnected;
    }

    public boolean isMJPGInitializing() {
        return mMJPGInitializing;
    }

    public void setMJPGInitializing(boolean initializing) {
        mMJPGInitializing = initializing;
    }

    public boolean isP2PIceAllConnected() {
        return mP2PIceVideoConnected && mP2PIceAudioConnected;
    }

    public boolean isP2PIceVideoConnected() {
        return mP2PIceVideoConnected;
    }

    public boolean isP2PIceAudioConnected() {
        return mP2PIceAudioConnected;
    }

    public boolean isP2PDeviceBad() {
        return mP2PDeviceBad;
    }

    public void setP2PDeviceBad(boolean bad) {
        mP2PDeviceBad = bad;
    }

    public boolean isP2PSessionCreated() {
        return mP2PSessionCreated;
    }

    public boolean isP2PInitializing() {
        return mP2PInitializing;
    }

    public boolean ismIsMJPGinPrivateMode() {
        return mIsMJPGinPrivateMode;
    }

    public boolean ismIsBusyCall() {
        return mIsBusyCall;
    }

    public boolean isEnterFullView() {
        return mEnterFullView;
    }

    public boolean isTurnOnAudio() {
        return mTurnOnAudio;
    }

    public boolean isMicOn() {
        return mMicOn;
    }
    //endregion

    //region actions
    /** Closes the P2P session and clears its flags (the status text is left to the caller). */
    public void killChannels() {
        P2PSession session = mSession;
        mSession = null;
        if (session != null) {
            session.close();
        }
        mP2PIceVideoConnected = false;
        mP2PIceAudioConnected = false;
        mP2PSessionCreated = false;
        mP2PInitializing = false;
    }

    /** Closes the MJPEG channel; the session object stays for its time counters. */
    public void killMJPEGChannel() {
        MotionJPEGStreamSession session = mMotionJPEGStreamSession;
        if (session != null) {
            session.close();
        }
        mMJPGConnected = false;
        mIsMJPGinPrivateMode = false;
        mIsBusyCall = false;
    }

    public void setEnterFullView(boolean enterFullView) {
        mEnterFullView = enterFullView;
    }

    /** Whether the P2P session plays the camera's audio. */
    public void setTurnOnAudio(boolean turnOn) {
        mTurnOnAudio = turnOn;
    }

    /** Whether the P2P session sends the phone's microphone to the camera. */
    public void switchMicOnOff(boolean on) {
        mMicOn = on;
    }

    public void setMJPEGStreamRenderImageView(ImageView imageView) {
        MotionJPEGStreamSession session = mMotionJPEGStreamSession;
        if (session != null) {
            session.setRenderView(imageView);
        }
    }

    public void setP2PRenderSurfaceview(SurfaceView surfaceView) {
        P2PSession session = mSession;
        if (session != null) {
            session.setRenderView(surfaceView);
        }
    }
    //endregion

    //region session start
    /**
     * Starts the relayed MJPEG preview into imageView. The session sets mMJPGCurrentStatus as it
     * goes; the caller polls it.
     */
    public void createNewMotionJPEGStreamSessionWithoutListener(CommandFragment fragment, ImageView imageView, IPCamDevice device) {
        if (device.mMotionJPEGStreamSession != null) {
            device.mMotionJPEGStreamSession.close();
        }
        device.mMotionJPEGStreamSession = new MotionJPEGStreamSession(device, fragment, imageView);
        device.mMotionJPEGStreamSession.start();
    }

    /**
     * Starts the P2P session (ICE video and audio) rendering into surfaceView. The session sets
     * mCurrentStatus as it goes; the caller polls it.
     */
    public void createNewP2PSessionWithoutListener(CommandFragment fragment, SurfaceView surfaceView, IPCamDevice device) {
        device.killChannels();
        device.mSession = new P2PSession(device, fragment, surfaceView);
        device.mSession.start();
    }

    /** Starts a P2P session unless one is already being set up or running. */
    public void doCheckConnection(CommandFragment fragment, SurfaceView surfaceView, IPCamDevice device) {
        if (device.isP2PInitializing() || device.isP2PSessionCreated() || device.isP2PIceAllConnected()) {
            return;
        }
        createNewP2PSessionWithoutListener(fragment, surfaceView, device);
    }

    /** Starts an MJPEG session unless one is already being set up or connected. */
    public void doCheckMJPGConnection(CommandFragment fragment, ImageView imageView, IPCamDevice device) {
        if (device.isMJPGInitializing() || device.isMJPGConnected()) {
            return;
        }
        createNewMotionJPEGStreamSessionWithoutListener(fragment, imageView, device);
    }
    //endregion

    //region session flags, set by the sessions
    void onP2PInitializing() {
        mP2PInitializing = true;
        mP2PSessionCreated = false;
    }

    void onP2PSessionCreated() {
        mP2PInitializing = false;
        mP2PSessionCreated = true;
    }

    void onP2PIceConnected() {
        onP2PSessionCreated();
        mP2PIceVideoConnected = true;
        mP2PIceAudioConnected = true;
    }

    void onP2PFailed() {
        mP2PInitializing = false;
        mP2PSessionCreated = false;
        mP2PIceVideoConnected = false;
        mP2PIceAudioConnected = false;
        mP2PDeviceBad = true;
    }

    void onMJPGInitializing() {
        mMJPGInitializing = true;
        mMJPGConnected = false;
    }

    void onMJPGConnected() {
        mMJPGConnected = true;
    }

    void onMJPGFailed() {
        mMJPGInitializing = false;
        mMJPGConnected = false;
    }
    //endregion
}
