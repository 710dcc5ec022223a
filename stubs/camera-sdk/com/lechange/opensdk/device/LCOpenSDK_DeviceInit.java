// Stand-in for the LeChange (Dahua) SDK's LAN device setup, com.lechange.opensdk.device.LCOpenSDK_DeviceInit
// (not served on Maven Central): searching the local network for a camera by its serial, and
// initialising it (setting its device password) or checking that password. Its LAN is a small
// state of its own (LeChangeLan): a camera there is found; a factory-new one (status 1) takes
// the password it is initialised with; an initialised one (status 2) refuses a wrong password.
package com.lechange.opensdk.device;

import com.lechange.opensdk.LeChangeLan;
import com.lechange.opensdk.media.DeviceInitInfo;

public class LCOpenSDK_DeviceInit {
    private static final LCOpenSDK_DeviceInit sInstance = new LCOpenSDK_DeviceInit();
    private static final long POLL_MS = 200;

    /** Bumped by stopSearchDevice, which ends the searches started before it. */
    private volatile int mSearchGeneration;

    public static LCOpenSDK_DeviceInit getInstance() {
        return sInstance;
    }

    /**
     * Looks for the camera on the LAN until it answers or timeoutMs passes (or the search is
     * stopped); blocks meanwhile. Answers what the camera reports, or null.
     */
    public DeviceInitInfo searchDeviceInitInfo(String deviceId, int timeoutMs) {
        int generation = mSearchGeneration;
        long end = System.currentTimeMillis() + timeoutMs;
        while (generation == mSearchGeneration) {
            LeChangeLan.Camera camera = LeChangeLan.bySerial(deviceId);
            if (camera != null) return camera.initInfo();
            if (System.currentTimeMillis() >= end) return null;
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    public void stopSearchDevice() {
        mSearchGeneration++;
    }

    /** Initialises the factory-new camera with this MAC: 0, or -1 when there is none to initialise. */
    public int initDevice(String mac, String password) {
        LeChangeLan.Camera camera = LeChangeLan.byMac(mac);
        return camera != null && camera.initialise(password) ? 0 : -1;
    }

    /** As initDevice, addressed by IP as well (unicast). */
    public int initDeviceByIP(String mac, String ip, String password) {
        LeChangeLan.Camera camera = LeChangeLan.byMac(mac);
        return camera != null && camera.ip.equals(ip) && camera.initialise(password) ? 0 : -1;
    }

    /** 0 when the camera at ip:port with this serial takes the password, -1 otherwise. */
    public int checkPwdValidity(String deviceId, String ip, int port, String password) {
        LeChangeLan.Camera camera = LeChangeLan.bySerial(deviceId);
        return camera != null && camera.ip.equals(ip) && camera.port == port && camera.takes(password) ? 0 : -1;
    }
}
