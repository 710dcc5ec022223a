/*
 * Overrides FlavorBase settings for one product flavor. Registration before login goes through a
 * panel, and the main screen comes from MainFragment's companion factory. The encoding type is
 * MD5, and features such as VDP, QR-code setup, motion detection and SD recording are switched on.
 * The installer login, mode change and arming reminder are switched off. Most values are fixed,
 * but account-list hiding is derived from the inherited single-panel setting.
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.mainfragment.MainFragment;
import com.garlenex.fourSecure.models.EncodeType;
import com.garlenex.fourSecure.register.RegisterUserActivity;

public class FlavorGXFlavor extends FlavorBase {

    @Override
    public RegisterUserActivity.RegisterType registerTypeBeforeLogin() {
        return RegisterUserActivity.RegisterType.PANEL;
    }

    @Override
    public MainFragment getMainFragment() {
        return MainFragment.Companion.newInstance();
    }

    @Override
    public boolean isShowVDP() {
        return true;
    }

    @Override
    public boolean isShowInstallerLogin() {
        return false;
    }

    @Override
    public EncodeType getEncodeType() {
        return EncodeType.MD5;
    }

    @Override
    public boolean isShowQRcodeSetup() {
        return true;
    }

    @Override
    public boolean isShowNewUser() {
        return true;
    }

    @Override
    public boolean isSupportModeChange() {
        return false;
    }

    @Override
    public boolean doGetTagGroupData() {
        return false;
    }

    @Override
    public boolean isShowArmingReminder() {
        return false;
    }

    @Override
    public boolean isEnableMotionDetected() {
        return true;
    }

    @Override
    public boolean isShowAreaType() { return false; }

    @Override
    public boolean isEnableR3SDRecord() {
        return  true;
    }

    @Override
    public boolean isEnableZSeriesSDRecord() {
        return true;
    }

    /**
     * Not fixed: the account list is hidden exactly when isEnableSinglePanel from FlavorBase is
     * false, so changing that setting also flips this one.
     */
    @Override
    public boolean isHideAccountList() {
        return !isEnableSinglePanel();
    }

    @Override
    public boolean isSupportImeiRegistration() {
        return true;
    }

    @Override
    public boolean isAddBRPDTimeZone() {
        return true;
    }

    /**
     * Returns 4 as the new-user digit count in place of whatever FlavorBase gives.
     */
    @Override
    public int newUserDigits() {
        return 4;
    }

    @Override
    public boolean isUsingDefaultMacPrefix() {
        return false;
    }

    @Override
    public boolean isReplaceIPtoDomain() { return true; }

    @Override
    public boolean isWaitForVDP3() {return true;}
}
