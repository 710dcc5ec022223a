// Stand-in for the LeChange (Dahua) SDK's search result, com.lechange.opensdk.media.DeviceInitInfo
// (not served on Maven Central): what a LAN search reports about one camera.
// mStatus: 1 = the device still needs initialising, 0 or 2 = it has a password to verify.
package com.lechange.opensdk.media;

public class DeviceInitInfo {
    public String mMac;
    public String mIp;
    public int mPort;
    public int mStatus;
}
