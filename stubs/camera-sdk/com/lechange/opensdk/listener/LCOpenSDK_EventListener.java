// Stand-in for the LeChange (Dahua) SDK's player callbacks, com.lechange.opensdk.listener.LCOpenSDK_EventListener
// (not served on Maven Central). The app subclasses it and overrides the two callbacks below.
package com.lechange.opensdk.listener;

public class LCOpenSDK_EventListener {
    /** A play result: index of the window, result code text, and result type (0 RTSP, 5 HLS, 99 network). */
    public void onPlayerResult(int winIndex, String code, int type) {
    }

    /** The first frame was rendered in window winIndex. */
    public void onPlayBegan(int winIndex) {
    }
}
