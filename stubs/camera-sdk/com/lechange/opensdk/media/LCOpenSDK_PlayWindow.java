// Stand-in for the LeChange (Dahua) SDK's video window, com.lechange.opensdk.media.LCOpenSDK_PlayWindow
// (not served on Maven Central). The real window decodes the camera's RTSP stream through the
// cloud relay. This stand-in has no decoder: it adds an empty view into the given container, and a
// play request with the account's token for a camera bound to it (LeChangeLan) begins playing (a
// stream that carries no picture); any other reports a network failure (type 99), as the real
// window does when the stream can't be reached.
package com.lechange.opensdk.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.lechange.opensdk.LeChangeLan;
import com.lechange.opensdk.listener.LCOpenSDK_EventListener;

public class LCOpenSDK_PlayWindow {
    private LCOpenSDK_EventListener mListener;
    private int mWinIndex;
    private boolean mPlaying;
    private boolean mAudio;

    public LCOpenSDK_PlayWindow() {
    }

    public void initPlayWindow(Context context, ViewGroup container, int winIndex) {
        mWinIndex = winIndex;
        SurfaceView surface = new SurfaceView(context);
        container.addView(surface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setWindowListener(LCOpenSDK_EventListener listener) {
        mListener = listener;
    }

    public int playRtspReal(String token, String deviceId, String key, int channel, int mode) {
        mPlaying = true;
        LeChangeLan.Camera camera = LeChangeLan.bySerial(deviceId);
        final boolean reachable = token != null && !token.isEmpty() && camera != null && camera.isBound();
        final LCOpenSDK_EventListener listener = mListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!mPlaying) return;
                if (reachable) {
                    listener.onPlayBegan(mWinIndex);
                } else {
                    mPlaying = false;
                    listener.onPlayerResult(mWinIndex, "-1", 99);
                }
            });
        }
        return 0;
    }

    public int stopRtspReal() {
        mPlaying = false;
        mAudio = false;
        return 0;
    }

    public int playAudio() {
        mAudio = true;
        return 0;
    }

    public int stopAudio() {
        mAudio = false;
        return 0;
    }
}
