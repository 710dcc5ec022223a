// Stand-in for the LeChange (Dahua) camera SDK's smart-config types,
// com.lechange.common.configwifi.LCSmartConfig (not served on Maven Central).
// Only the enum the app names when it starts a Wi-Fi broadcast.
package com.lechange.common.configwifi;

public class LCSmartConfig {
    public enum ConfigType {
        LCConfigWifi_Type_ALL
    }
}
