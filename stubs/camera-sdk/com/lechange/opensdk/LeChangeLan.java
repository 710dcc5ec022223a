// The state behind the LeChange (Dahua) SDK stand-ins (LCOpenSDK_DeviceInit, LCOpenSDK_Api): the
// Dahua cameras on the phone's local network and in the LeChange cloud. Two cameras, those of the
// portal stand-in's camera panel: the yard camera (initialised, bound to the caller's account)
// and the gate camera (factory-new, bound to no account).
package com.lechange.opensdk;

import com.lechange.opensdk.media.DeviceInitInfo;

import java.util.Arrays;
import java.util.List;

public final class LeChangeLan {
    /** Status of DeviceInitInfo: the camera waits for its first password. */
    public static final int STATUS_NEW = 1;
    /** Status of DeviceInitInfo: the camera has a password. */
    public static final int STATUS_INITIALISED = 2;

    public static final class Camera {
        public final String serial;
        public final String mac;
        public final String ip;
        public final int port;
        private int status;
        private String password;
        private final boolean bound;

        Camera(String serial, String mac, String ip, int port, String password, boolean bound) {
            this.serial = serial;
            this.mac = mac;
            this.ip = ip;
            this.port = port;
            this.password = password;
            this.status = password == null ? STATUS_NEW : STATUS_INITIALISED;
            this.bound = bound;
        }

        public synchronized DeviceInitInfo initInfo() {
            DeviceInitInfo info = new DeviceInitInfo();
            info.mMac = mac;
            info.mIp = ip;
            info.mPort = port;
            info.mStatus = status;
            return info;
        }

        /** Sets the first password; an initialised camera refuses. */
        public synchronized boolean initialise(String newPassword) {
            if (status != STATUS_NEW || newPassword == null || newPassword.isEmpty()) return false;
            password = newPassword;
            status = STATUS_INITIALISED;
            return true;
        }

        public synchronized boolean takes(String candidate) {
            return status == STATUS_INITIALISED && password.equals(candidate);
        }

        public boolean isBound() {
            return bound;
        }
    }

    private static final List<Camera> CAMERAS = Arrays.asList(
            new Camera("5K0A1B2C", "3C:EF:8C:0A:1B:2C", "127.0.0.1", 37777, "Yard2024", true),
            new Camera("5K0A1B2D", "3C:EF:8C:0A:1B:2D", "127.0.0.1", 37778, null, false));

    private LeChangeLan() {
    }

    public static Camera bySerial(String serial) {
        for (Camera c : CAMERAS) if (c.serial.equals(serial)) return c;
        return null;
    }

    public static Camera byMac(String mac) {
        for (Camera c : CAMERAS) if (c.mac.equalsIgnoreCase(mac)) return c;
        return null;
    }
}
