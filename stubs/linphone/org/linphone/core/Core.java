// Stand-in for org.linphone.core.Core (linphone SDK, the VoIP engine; not served from Maven Central).
// Only the members the app calls. It keeps the account and proxy it is given and the calls it is
// asked to place; no SIP traffic is sent: a placed call rings (OutgoingRinging) until it is
// terminated, and every state change is reported to the added listeners.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class Core {
    private final List<CoreListenerStub> mListeners = new ArrayList<>();
    private final List<Call> mCalls = new ArrayList<>();
    private ProxyConfig mDefaultProxyConfig;

    Core() {
    }

    public int getCallsNb() {
        return mCalls.size();
    }

    public Call getCurrentCall() {
        return mCalls.isEmpty() ? null : mCalls.get(mCalls.size() - 1);
    }

    /** A SIP address "sip:user@domain" or "user@domain"; anything else gives null. */
    public Address interpretUrl(String url) {
        if (url == null) return null;
        String u = url.trim();
        if (u.startsWith("sip:")) u = u.substring(4);
        if (u.isEmpty() || u.contains(" ")) return null;
        return new Address(u);
    }

    public CallParams createCallParams(Call call) {
        return new CallParams();
    }

    public Call inviteAddressWithParams(Address address, CallParams params) {
        Call call = new Call(this, address);
        mCalls.add(call);
        notifyState(call, Call.State.OutgoingInit, "Starting outgoing call");
        notifyState(call, Call.State.OutgoingRinging, "Remote ringing");
        return call;
    }

    public void addListener(CoreListenerStub listener) {
        if (listener != null && !mListeners.contains(listener)) mListeners.add(listener);
    }

    public void removeListener(CoreListenerStub listener) {
        mListeners.remove(listener);
    }

    public AccountCreator createAccountCreator(String xmlrpcUrl) {
        return new AccountCreator();
    }

    public ProxyConfig getDefaultProxyConfig() {
        return mDefaultProxyConfig;
    }

    public void setDefaultProxyConfig(ProxyConfig config) {
        mDefaultProxyConfig = config;
    }

    void notifyState(Call call, Call.State state, String message) {
        call.setState(state);
        if (state == Call.State.Released) mCalls.remove(call);
        for (CoreListenerStub l : new ArrayList<>(mListeners)) l.onCallStateChanged(this, call, state, message);
    }
}
