// Stand-in for org.linphone.core.Address (linphone SDK; not served): a SIP address "user@domain".
package org.linphone.core;

public class Address {
    private final String mAddress;

    Address(String address) {
        mAddress = address;
    }

    public String asStringUriOnly() {
        return "sip:" + mAddress;
    }

    @Override
    public String toString() {
        return asStringUriOnly();
    }
}
