// Stand-in for the EZVIZ (Hikvision) cloud SDK entry point, com.videogo.openapi.EZGlobalSDK (not served
// on Maven Central). Only the members the app calls: library start, access token and server area,
// and creating a live player (see EZPlayer: it plays once the access token is set).
package com.videogo.openapi;

import android.app.Application;

public class EZGlobalSDK {
    private static EZGlobalSDK sInstance;
    private static boolean sShowLog;
    private static boolean sP2P;
    private static String sAppKey;

    private String mAccessToken;
    private String mApiUrl;
    private String mAuthUrl;

    private EZGlobalSDK() {
    }

    public static synchronized EZGlobalSDK getInstance() {
        if (sInstance == null) sInstance = new EZGlobalSDK();
        return sInstance;
    }

    public static void showSDKLog(boolean show) {
        sShowLog = show;
    }

    public static void enableP2P(boolean enable) {
        sP2P = enable;
    }

    public static boolean initLib(Application application, String appKey) {
        sAppKey = appKey;
        getInstance();
        return true;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    boolean hasAccessToken() {
        return mAccessToken != null && !mAccessToken.isEmpty();
    }

    public void setServerUrl(String apiUrl, String authUrl) {
        mApiUrl = apiUrl;
        mAuthUrl = authUrl;
    }

    public EZPlayer createPlayer(String deviceSerial, int cameraNo) {
        return new EZPlayer(deviceSerial, cameraNo);
    }
}
