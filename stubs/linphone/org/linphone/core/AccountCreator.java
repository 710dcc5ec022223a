// Stand-in for org.linphone.core.AccountCreator (linphone SDK; not served). Only the members the
// app calls: it holds the SIP identity and builds the proxy configuration from it.
package org.linphone.core;

public class AccountCreator {
    private String mUsername;
    private String mPassword;
    private String mDomain;
    private TransportType mTransport = TransportType.Udp;

    AccountCreator() {
    }

    public String getUsername() { return mUsername; }
    public void setUsername(String username) { mUsername = username; }
    public String getPassword() { return mPassword; }
    public void setPassword(String password) { mPassword = password; }
    public String getDomain() { return mDomain; }
    public void setDomain(String domain) { mDomain = domain; }
    public TransportType getTransport() { return mTransport; }
    public void setTransport(TransportType transport) { mTransport = transport; }

    public ProxyConfig createProxyConfig() {
        return new ProxyConfig("sip:" + mUsername + "@" + mDomain, mTransport);
    }
}
