package com.garlenex.fourSecure.drawerMenu.code;

import java.io.Serializable;

/**
 * One PIN code slot of the panel as PANEL_PIN_CODE lists it: area, slot number, user name, code
 * and latch flag, all kept as the server's strings. Serializable, so lists of it travel as intent
 * extras to the remove screen.
 */
public class PincodeSettings implements Serializable {
    private String mArea = "";
    private String mNo = "";
    private String mUserName = "";
    private String mUserCode = "";
    private String mLatch = "";

    public String getArea() { return mArea; }
    public void setArea(String area) { mArea = area; }
    public String getNo() { return mNo; }
    public void setNo(String no) { mNo = no; }
    public String getUserName() { return mUserName; }
    public void setUserName(String userName) { mUserName = userName; }
    public String getUserCode() { return mUserCode; }
    public void setUserCode(String userCode) { mUserCode = userCode; }
    public String getLatch() { return mLatch; }
    public void setLatch(String latch) { mLatch = latch; }
}
