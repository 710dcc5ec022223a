package com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB;

/**
 * The geofence kept on the phone for one user: the panel it belongs to, the fence centre and
 * radius, whether geofencing is switched on (1) or off (0), the geofencing method (1 to 3) and
 * the last reported transition status (0 when none).
 */
public class GeoFencingData {
    private String mUserId;
    private String mPanelMac;
    private String mUserName;
    private float mLat;
    private float mLong;
    private float mRadius;
    private int mEnable;
    private int mMethod;
    private int mStatus;

    public GeoFencingData(String userId, String panelMac, String userName, float lat, float lng,
                          float radius, int enable, int method, int status) {
        mUserId = userId;
        mPanelMac = panelMac;
        mUserName = userName;
        mLat = lat;
        mLong = lng;
        mRadius = radius;
        mEnable = enable;
        mMethod = method;
        mStatus = status;
    }

    public String getUserId() { return mUserId; }

    public String getPanelMac() { return mPanelMac; }

    public String getUserName() { return mUserName; }

    public float getLat() { return mLat; }

    public void setLat(float lat) { mLat = lat; }

    public float getLong() { return mLong; }

    public void setLong(float lng) { mLong = lng; }

    public float getRadius() { return mRadius; }

    public void setRadius(float radius) { mRadius = radius; }

    public int isEnable() { return mEnable; }

    public void setEnable(int enable) { mEnable = enable; }

    public int getMethod() { return mMethod; }

    public void setMethod(int method) { mMethod = method; }

    public int getStatus() { return mStatus; }

    public void setStatus(int status) { mStatus = status; }
}
