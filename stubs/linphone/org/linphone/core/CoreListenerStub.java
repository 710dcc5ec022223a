// Stand-in for org.linphone.core.CoreListenerStub (linphone SDK; not served): the call-state
// callback the app overrides.
package org.linphone.core;

public class CoreListenerStub {
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }
}
