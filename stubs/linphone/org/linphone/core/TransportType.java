// Stand-in for org.linphone.core.TransportType (linphone SDK; not served).
package org.linphone.core;

public enum TransportType {
    Udp, Tcp, Tls, Dtls
}
