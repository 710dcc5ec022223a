// Stand-in for org.linphone.core.ProxyConfig (linphone SDK; not served): the SIP identity a call
// goes out with.
package org.linphone.core;

public class ProxyConfig {
    private final String mIdentity;
    private final TransportType mTransport;

    ProxyConfig(String identity, TransportType transport) {
        mIdentity = identity;
        mTransport = transport;
    }

    public String getIdentityAddress() {
        return mIdentity;
    }

    public TransportType getTransport() {
        return mTransport;
    }
}
