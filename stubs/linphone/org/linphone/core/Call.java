// Stand-in for org.linphone.core.Call (linphone SDK; not served). Only the members the app calls.
package org.linphone.core;

public class Call {
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected,
        StreamsRunning, Paused, Error, End, Released
    }

    private final Core mCore;
    private final Address mRemoteAddress;
    private final ErrorInfo mErrorInfo = new ErrorInfo();
    private State mState = State.Idle;

    Call(Core core, Address remoteAddress) {
        mCore = core;
        mRemoteAddress = remoteAddress;
    }

    public State getState() {
        return mState;
    }

    void setState(State state) {
        mState = state;
    }

    public Address getRemoteAddress() {
        return mRemoteAddress;
    }

    public ErrorInfo getErrorInfo() {
        return mErrorInfo;
    }

    /** Ends the call: End, then Released. */
    public int terminate() {
        // Unlike the linphone SDK, which sends a SIP BYE or CANCEL, this stub only reports the two
        // states.
        if (mState == State.End || mState == State.Released) return -1;
        mCore.notifyState(this, State.End, "Call terminated");
        mCore.notifyState(this, State.Released, "Call released");
        return 0;
    }
}
