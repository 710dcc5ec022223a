// Stand-in for org.linphone.core.CallParams (linphone SDK; not served). Only the members the app calls.
package org.linphone.core;

public class CallParams {
    private boolean mVideoEnabled = true;

    public void enableVideo(boolean enabled) {
        mVideoEnabled = enabled;
    }

    public boolean videoEnabled() {
        return mVideoEnabled;
    }
}
