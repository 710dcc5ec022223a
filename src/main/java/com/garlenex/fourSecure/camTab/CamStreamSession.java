package com.garlenex.fourSecure.camTab;

import android.view.View;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.climax.icemedia2.network;

/**
 * What the two stream sessions of an IPCamDevice share: opening a channel to the camera through
 * the P2P library (on a worker thread, since the library blocks while it negotiates), closing it,
 * and the per-session viewing time, which ends the stream with the usage-limit status once it
 * passes the plan's minutes per session (GlobalInfo.sIpcamViewTime).
 */
abstract class CamStreamSession {
    private static final long SECOND_MS = 1000;

    protected final IPCamDevice mDevice;
    protected final WeakReference<CommandFragment> mFragment;
    protected WeakReference<View> mRenderView;
    /** The library's channel number, -1 while none is open. */
    protected volatile int mChannelNo = -1;
    private volatile boolean mClosed = false;
    private Timer mSessionTimer;
    private int mTotalSessionSeconds = 0;

    CamStreamSession(IPCamDevice device, CommandFragment fragment, View renderView) {
        mDevice = device;
        mFragment = new WeakReference<>(fragment);
        mRenderView = new WeakReference<>(renderView);
    }

    static String status(int resId) {
        return UIHelper.INSTANCE.getResString(resId);
    }

    /** The channel kind for network.p2p_channel_open. */
    protected abstract int channelKind();

    /** Sets the status text this session reports in. */
    protected abstract void setStatus(String status);

    protected abstract void onInitializing();

    protected abstract void onChannelOpened();

    protected abstract void onChannelFailed(int error);

    void start() {
        onInitializing();
        setStatus(status(R.string.v2_p2p_channel_creation_starts));
        final String peerId = mDevice.getP2PMACID();
        final String server = UIHelper.INSTANCE.getResString(R.string.base_url);
        final String token = GlobalInfo.INSTANCE.getSToken();
        Thread worker = new Thread(() -> {
            int channel = openChannel(server, token, peerId, channelKind());
            boolean closed;
            synchronized (CamStreamSession.this) {
                closed = mClosed;
                if (!closed && channel >= 0) {
                    mChannelNo = channel;
                    startSessionTimer();
                }
            }
            if (closed) {
                if (channel >= 0) closeChannel(channel);
                return;
            }
            if (channel >= 0) {
                onChannelOpened();
            } else {
                LogUtils.INSTANCE.w("climax.4secure", "[" + getClass().getSimpleName() + "] no channel to " + peerId + " (" + channel + ")");
                onChannelFailed(channel);
            }
        }, getClass().getSimpleName() + "-" + peerId);
        worker.setDaemon(true);
        worker.start();
    }

    void setRenderView(View view) {
        mRenderView = new WeakReference<>(view);
    }

    void close() {
        int channel;
        synchronized (this) {
            mClosed = true;
            stopSessionTimer();
            channel = mChannelNo;
            mChannelNo = -1;
        }
        if (channel >= 0) closeChannel(channel);
    }

    boolean isClosed() {
        return mClosed;
    }

    /** The library sets the channel up through the portal the camera is registered with. */
    private static int openChannel(String server, String token, String peerId, int kind) {
        try {
            return network.p2p_channel_open(server, token, peerId, kind);
        } catch (UnsatisfiedLinkError e) {
            // The library is not loaded (MyApplication reports that at start): no channel at all.
            return network.ERROR_PEER_UNREACHABLE;
        }
    }

    private static void closeChannel(int channel) {
        try {
            network.p2p_channel_close(channel);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    //region viewing time
    private synchronized void startSessionTimer() {
        stopSessionTimer();
        mSessionTimer = new Timer(true);
        mSessionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onSessionSecond();
            }
        }, SECOND_MS, SECOND_MS);
    }

    synchronized void stopSessionTimer() {
        if (mSessionTimer != null) {
            mSessionTimer.cancel();
            mSessionTimer = null;
        }
    }

    synchronized void resetSessionTime() {
        mTotalSessionSeconds = 0;
    }

    private void onSessionSecond() {
        int limitSeconds;
        try {
            limitSeconds = Integer.parseInt(GlobalInfo.INSTANCE.getSIpcamViewTime()) * 60;
        } catch (NumberFormatException e) {
            limitSeconds = 0;
        }
        boolean exceeded;
        synchronized (this) {
            mTotalSessionSeconds++;
            exceeded = limitSeconds > 0 && mTotalSessionSeconds >= limitSeconds;
        }
        if (exceeded) {
            close();
            setStatus(status(R.string.v2_mg_p2p_exceeds_usage_limit));
            onChannelFailed(network.ERROR_PEER_UNREACHABLE);
        }
    }
    //endregion
}
