// Stand-in for the LeChange (Dahua) SDK's Wi-Fi provisioning, com.lechange.opensdk.configwifi.LCOpenSDK_ConfigWifi
// (not served on Maven Central). The real SDK broadcasts the SSID and password (smart config / sound
// wave) for a camera in pairing mode to pick up. This stand-in has no radio to send with: it only
// records that a broadcast is running and for which device; the cameras a LAN search finds are
// those of LeChangeLan.
package com.lechange.opensdk.configwifi;

import com.lechange.common.configwifi.LCSmartConfig;

public class LCOpenSDK_ConfigWifi {
    private static volatile String sDeviceSn;
    private static volatile String sSsid;

    /** Returns 0 when the broadcast was started. */
    public static int configWifiStart(String deviceSn, String ssid, String password, String security,
                                      LCSmartConfig.ConfigType type, boolean isSC, int frequency, int voiceFreq) {
        sDeviceSn = deviceSn;
        sSsid = ssid;
        return 0;
    }

    public static void configWifiStop() {
        sDeviceSn = null;
        sSsid = null;
    }
}
