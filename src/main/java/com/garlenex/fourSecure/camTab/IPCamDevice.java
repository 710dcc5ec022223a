package com.garlenex.fourSecure.camTab;

import com.garlenex.fourSecure.models.Device;

/**
 * An IP camera of the device list, as DevicesCenter keeps it across refreshes. This is the part
 * the start of the app uses (logout waits for cameras whose stream sessions are still up); the
 * stream sessions themselves (P2P and MJPEG, set by the camera screens) come with camTab, and until
 * a session runs every session flag stays false.
 */
public class IPCamDevice {
    public Device mDevice;

    protected boolean mP2PIceAudioConnected = false;
    protected boolean mP2PIceVideoConnected = false;
    protected boolean mP2PSessionCreated = false;
    protected boolean mP2PInitializing = false;

    public IPCamDevice(Device device) {
        mDevice = device;
    }

    public Device getDeviceData() {
        return mDevice;
    }

    public boolean isP2PIceAudioConnected() {
        return mP2PIceAudioConnected;
    }

    public boolean isP2PIceVideoConnected() {
        return mP2PIceVideoConnected;
    }

    public boolean isP2PSessionCreated() {
        return mP2PSessionCreated;
    }

    public boolean isP2PInitializing() {
        return mP2PInitializing;
    }
}
