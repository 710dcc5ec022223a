package com.garlenex.fourSecure.models;

import com.garlenex.fourSecure.haTab.scene.ActionResult;

import java.io.Serializable;

/**
 * One action of a scene while it is edited: the raw action string and the values the edit screens
 * fill in. An empty action (mEmptyAction) stands for the "add action" row. Written in Java because
 * callers use both the fields and the getters.
 */
public class SceneAction implements Serializable {
    public boolean mEmptyAction;
    public ActionResult mActionResult = new ActionResult();
    public String mRawActionString = "";
    public String mArea = "";
    public String mZone = "";
    public String mType = "";
    public String mName = "";
    public String mGroupID = "";
    public String mHueValue = "";
    public String mSaturationValue = "";
    public String mTaiseiaPower = null;
    public String mTaiseiaMode = "";
    public String mTaiseiaFanspeed = "";
    public String mTaiseiaSetpoint = "";
    public String mThermoMode = "";
    public String mThermoHeatTemp = "";
    public String mThermoCoolTemp = "";
    public String mThermoSchedule = "";
    public String mThermoFanMode = "";
    public String mThermoOffset = "";
    public boolean mThermoPower = false;

    public SceneAction() {
        this(false);
    }

    public SceneAction(boolean emptyAction) {
        mEmptyAction = emptyAction;
    }

    public boolean getMEmptyAction() {
        return mEmptyAction;
    }

    public ActionResult getMActionResult() {
        return mActionResult;
    }
}
