package com.garlenex.fourSecure.camTab;

import android.widget.ImageView;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;

import tw.com.climax.icemedia2.network;

/**
 * The relayed MJPEG preview of an IPCamDevice (frames into an ImageView). It reports through the
 * device's mMJPGCurrentStatus and MJPG flags. When the camera can't be reached the status becomes
 * "channel creation failed" and no frame is drawn.
 */
public class MotionJPEGStreamSession extends CamStreamSession {

    MotionJPEGStreamSession(IPCamDevice device, CommandFragment fragment, ImageView imageView) {
        super(device, fragment, imageView);
    }

    public void stopMJPGtimer() {
        stopSessionTimer();
    }

    public void resetMJPGTotalSessionTimeToZero() {
        resetSessionTime();
    }

    @Override
    protected int channelKind() {
        return network.CHANNEL_RELAY_MJPEG;
    }

    @Override
    protected void setStatus(String status) {
        mDevice.mMJPGCurrentStatus = status;
    }

    @Override
    protected void onInitializing() {
        mDevice.onMJPGInitializing();
    }

    @Override
    protected void onChannelOpened() {
        mDevice.onMJPGConnected();
        setStatus(status(R.string.v2_p2p_channel_ice_video_connected));
    }

    @Override
    protected void onChannelFailed(int error) {
        mDevice.onMJPGFailed();
        if (!mDevice.mMJPGCurrentStatus.equals(status(R.string.v2_mg_p2p_exceeds_usage_limit))) {
            setStatus(status(R.string.v2_p2p_channel_creation_failed));
        }
    }
}
