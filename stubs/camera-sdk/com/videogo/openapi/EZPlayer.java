// Stand-in for the EZVIZ (Hikvision) SDK's live player, com.videogo.openapi.EZPlayer (not served on
// Maven Central). The real player pulls the camera's stream through the EZVIZ cloud. This stand-in
// has no decoder: startRealPlay reports "play success" (message 102, a stream that carries no
// picture) once the SDK holds the account's access token and the camera's verify code is set,
// else "play failed" (message 103 with an ErrorInfo), as the real player does when the cloud
// refuses the stream.
package com.videogo.openapi;

import android.os.Handler;
import android.view.SurfaceHolder;

import com.videogo.errorlayer.ErrorInfo;

public class EZPlayer {
    private static final int MSG_REALPLAY_PLAY_SUCCESS = 102;
    private static final int MSG_REALPLAY_PLAY_FAIL = 103;

    private final String mDeviceSerial;
    private final int mCameraNo;
    private Handler mHandler;
    private String mVerifyCode;
    private SurfaceHolder mHolder;
    private boolean mReleased;

    EZPlayer(String deviceSerial, int cameraNo) {
        mDeviceSerial = deviceSerial;
        mCameraNo = cameraNo;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setPlayVerifyCode(String verifyCode) {
        mVerifyCode = verifyCode;
    }

    public void setSurfaceHold(SurfaceHolder holder) {
        mHolder = holder;
    }

    public boolean startRealPlay() {
        Handler handler = mHandler;
        boolean allowed = EZGlobalSDK.getInstance().hasAccessToken() && mVerifyCode != null && !mVerifyCode.isEmpty();
        if (handler != null && !mReleased) {
            if (allowed) handler.obtainMessage(MSG_REALPLAY_PLAY_SUCCESS).sendToTarget();
            else handler.obtainMessage(MSG_REALPLAY_PLAY_FAIL,
                    new ErrorInfo(-1, "no stream for " + mDeviceSerial + " channel " + mCameraNo)).sendToTarget();
        }
        return allowed;
    }

    public boolean stopRealPlay() {
        return true;
    }

    public boolean release() {
        mReleased = true;
        mHandler = null;
        mHolder = null;
        return true;
    }
}
