// Stand-in for org.linphone.core.ErrorInfo (linphone SDK; not served). Only the members the app calls.
package org.linphone.core;

public class ErrorInfo {
    private Reason mReason = Reason.None;

    public Reason getReason() {
        return mReason;
    }

    public void setReason(Reason reason) {
        mReason = reason;
    }
}
