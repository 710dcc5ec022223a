package com.garlenex.fourSecure.camTab;

import android.view.SurfaceView;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;

import tw.com.climax.icemedia2.network;

/**
 * The P2P session of an IPCamDevice (ICE video and audio into a SurfaceView). It reports through
 * the device's mCurrentStatus and P2P flags; mChannel is the channel number the ipcam commands
 * send as p2p_channel. When the camera can't be reached the status becomes "channel creation
 * failed", the device is marked bad, and a full view showing it is told the session stopped.
 */
public class P2PSession extends CamStreamSession {
    /** A screen that must know when the session ends (the full view shows it and leaves). */
    public interface OnSessionStoppedListener {
        void onSessionStopped(IPCamDevice device);
    }

    /** The channel number as the ipcam commands send it ("" while none is open). */
    public volatile String mChannel = "";

    P2PSession(IPCamDevice device, CommandFragment fragment, SurfaceView surfaceView) {
        super(device, fragment, surfaceView);
    }

    public void resetTotalSessionTimeToZero() {
        resetSessionTime();
    }

    @Override
    protected int channelKind() {
        return network.CHANNEL_P2P;
    }

    @Override
    protected void setStatus(String status) {
        mDevice.mCurrentStatus = status;
    }

    @Override
    protected void onInitializing() {
        mDevice.onP2PInitializing();
    }

    @Override
    protected void onChannelOpened() {
        mChannel = String.valueOf(mChannelNo);
        // The library negotiates ICE while it opens the channel: video and audio are up with it.
        mDevice.onP2PIceConnected();
        setStatus(status(R.string.v2_p2p_channel_ice_video_audio_connected));
    }

    @Override
    protected void onChannelFailed(int error) {
        mChannel = "";
        mDevice.onP2PFailed();
        if (!mDevice.mCurrentStatus.equals(status(R.string.v2_mg_p2p_exceeds_usage_limit))) {
            setStatus(status(R.string.v2_p2p_channel_creation_failed));
        }
        CommandFragment fragment = mFragment.get();
        if (fragment instanceof OnSessionStoppedListener) {
            ((OnSessionStoppedListener) fragment).onSessionStopped(mDevice);
        }
    }
}
