/*
 * Supplies the default answers a build flavor gives the app: feature switches, layout resource
 * IDs, limits, ordered camera-setting lists, Wi-Fi and IP-camera setup items, service-plan
 * fragments and voucher-level mapping. The class has no fields. Most defaults are constants, while
 * the rest read session state from GlobalInfo.INSTANCE at each call: login identity, XML version,
 * firmware string, master-user flag, panel maximum and the nested feature plan. The camera-setting
 * builders ask FlavorFactory.getFlavorInstance() for several flags, so they follow the active
 * flavor. getWifiSetupItems, isShowPanelNameAtSettings, isHideAccountList,
 * loginFragmentLayoutResourceID and disconnetTimeOut call this object's own methods, so a subclass
 * override of those flags changes them directly.
 */
package com.garlenex.fourSecure.flavor;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.billing.ServiceManager;
import com.garlenex.fourSecure.drawerMenu.service.basic.ServiceBasicDefaultFragment;
import com.garlenex.fourSecure.drawerMenu.service.premium.ServicePremiumDefaultFragment;
import com.garlenex.fourSecure.drawerMenu.service.premiumPlus.ServicePremiumPlusDefaultFragment;
import com.garlenex.fourSecure.haTab.device.deviceDetail.WssDetailFragment;
import com.garlenex.fourSecure.helpers.AppType;
import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.helpers.ExtensionsKt;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.homeTab.ModeChangeFragment;
import com.garlenex.fourSecure.mainfragment.FourDoorClimaxMainFragment;
import com.garlenex.fourSecure.mainfragment.MainFragment;
import com.garlenex.fourSecure.models.EncodeType;
import com.garlenex.fourSecure.models.wifi_setup_item;
import com.garlenex.fourSecure.register.CountryCode;
import com.garlenex.fourSecure.register.RegisterUserActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A subclass overrides only the members it needs and inherits the rest; flag methods that read
 * GlobalInfo.INSTANCE give a fresh answer on each call, so they follow login and plan changes
 * without any caching here.
 */
public class FlavorBase {
    //region Login
    public CountryCode getLockCountryCode() { return null; }
    public boolean isGotCountriesByApi() { return true; }
    public boolean isHideRegisterPanelName() { return false; }
    public boolean isHideRegisterPhone() { return false; }
    public boolean isShowInstallerLogin() { return false; }
    public boolean isSupportZXRegistration() { return false; }
    public boolean shouldShowLanScanFragment() { return false; }
    public boolean isShowPanelLocation() { return false; }
    public RegisterUserActivity.RegisterType registerTypeBeforeLogin() { return RegisterUserActivity.RegisterType.PANEL; }
    /**
     * The installer layout is chosen only when isShowInstallerLogin is true; since that returns
     * false here, a subclass that overrides just that flag also switches this layout.
     */
    public int loginFragmentLayoutResourceID() {
        if (isShowInstallerLogin()) return R.layout.fragment_login_with_installer;
        return R.layout.fragment_login;
    }
    /**
     * Both conditions must hold for the longer value. For example, installer login shown and
     * identity equal to LOGIN_IDENTITY_INSTALLER gives 1800000; a normal identity, or the flag
     * left false as in this class, gives 180000.
     */
    public int disconnetTimeOut() {
        if (isShowInstallerLogin() && GlobalInfo.INSTANCE.getSLoginIdentity() == Constants.LOGIN_IDENTITY_INSTALLER) {
            return 1800000;
        }
        return 180000;
    }
    //endregion

    //region User
    public boolean isShowChangePlanButton() {
        return false;
    }
    public boolean isShowInstallerPasscode() { return false; }
    //endregion

    //region About
    public int aboutFragmentLayoutResourceID() { return R.layout.fragment_about; }
    //endregion
    //region Start up
    public boolean shouldShowAlarmEventSegment() {
        return true;
    }
    public boolean isReplaceP2PtoRelay() { return true; }
    public boolean isShowCCTV_Sp() { return false; }
    public String getTOSLink() {
        return UIHelper.INSTANCE.getResString(R.string.tos_link);
    }

    public boolean isEnableInAppPurchase() {return false;}
    //endregion
    //region Settings
    public boolean isShowPanelNameAtSettings() {
        // Inverse of isEnableSinglePanel. A panel maximum of "1" hides the name, and "2" or an
        // unparseable value shows it.
        return !isEnableSinglePanel();
    }
    public boolean isReplacePasscodeToMasterCode() {
        return true;
    }
    public boolean isEnableUserAccountLimit() {
        return true;
    }
    public boolean isReplaceInchInQRcode() { return false; }
    public boolean isShowQRcodeSetup() { return false; }
    public boolean isShowArmingReminder() { return true; }
    public boolean isUsingDefaultMacPrefix() { return true; }
    public boolean isShowGSMInfoInHomeTab() { return false; }
    public boolean isSupportIRAlert() { return false;  }
    public boolean isReplaceIPtoDomain() {
        return false;
    }
    //endregion
    //region Security Tab
    public boolean isShowDeviceStatusInSecurityTab() {return true;}
    public boolean isAllowArmToHome() { return false; }
    public boolean isEnableFeaturePlan() {
        return true;
    }


    /**
     * True only when the session XML version equals 3; any other version hides area types.
     */
    public boolean isShowAreaType() {
        return GlobalInfo.INSTANCE.getSXML_Version() == 3;
    }
    public boolean isSupportOneTimeBypass() { return true; }
    public boolean isHideLockinAutomation() { return false; }
    public boolean isSupportExportRecordVideo() { return true; }
    public boolean isSupportFlipVideo() { return true; }
    public boolean doGetTagGroupData() { return true; }
    public boolean isShowByPassColor() { return false; }
    public boolean isShowNewUser() { return true; }

    // Tag groups need firmware "0.3.1H" or later; the version sits between the first '.' and the first ','
    public boolean isShowTagGroup() {
        // The firmware string must be non-null, and its first '.' must not come after its first
        // ',', or the substring call throws.
        String sFMVersionString = GlobalInfo.INSTANCE.getSFMVersion();
        // If the firmware string has no ',' the slice runs to the end; if it has no
        // '.', the slice starts at index 0.
        int aindex = sFMVersionString.indexOf(',');
        if (aindex < 0) aindex = sFMVersionString.length();
        int dotIndex = sFMVersionString.indexOf('.');
        // For a firmware string such as "X.0.3.2H,Y", the slice is "0.3.2H".
        String fxml4Version = sFMVersionString.substring(dotIndex + 1, aindex);
        // The comparison is lexicographic, not numeric. "0.3.2H" passes because '2' > '1', but
        // "0.3.10" fails because '0' sorts before 'H' at the sixth character.
        return fxml4Version.compareTo("0.3.1H") >= 0;
    }

    // multiple home
    public boolean isSupportMultiHome() { return false; }

    //endregion
    //region Cam
    public float getCamStreamViewMaxZoomScale() {
        // The stream view zoom runs from 1.0 (min, below) to 8.0; keep min no greater than max
        // when overriding either one.
        return 8.0f;
    }
    public float getCamStreamViewMinZoomScale() {
        return 1.0f;
    }
    public boolean isEnableMotionDetected() { return false; }

    public boolean isShowDoorLock() {
        return true;
    }
    public boolean isShowTimeZone() {
        return false;
    }
    public boolean isShowRollerControl() {
        return false;
    }
    public boolean isUsingAlarmNotifySound() { return true; }
    public boolean isShowWifiWizard() { return false; }
    public boolean isHideIPIRCamSelectType() { return false; }
    public boolean isSecomUPIC() { return false; }
    public boolean isRuleTriggerAlarm_Secom() { return false; }

    public boolean isEnableR3SDRecord() { return false; }
    public boolean isEnableZSeriesSDRecord() { return false; }

    /**
     * Builds a new detail fragment for the given device id on every call; nothing is reused
     * between calls.
     */
    public Fragment getWSSDetailFragment(String deviceId) {
        return WssDetailFragment.Companion.newInstance(deviceId);
    }

    /**
     * Builds the title from two string resources joined by " / ", so the resources of the context
     * passed in decide the language of both halves.
     */
    public void onPost_IPCamDeviceFragment_onCreateView_setTitle(TextView titleView, Context context) {
        String title = context.getResources().getString(R.string.v2_de_type_ipcam) + " / ";
        titleView.setText(title + context.getResources().getString(R.string.v2_de_type_vdp));
    }

    /**
     * Order matters to the settings screen: device name (master user only), video adjustment,
     * speaker volume, then time zone. A non-master user with default flags gets just two entries.
     */
    public String[] getStandaloneCamSettings() {
        var list = new ArrayList<String>();
        if (GlobalInfo.INSTANCE.getSIsMasterUser()) list.add(Constants.CAM_SETTING_DEVICE_NAME);
        list.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);
        list.add(Constants.CAM_SETTING_SPEAKER_VOLUME);
        // Reads the flag from the active flavor, not from this object, so an override on the
        // active subclass takes effect even when this method is inherited.
        if (FlavorFactory.getFlavorInstance().isShowTimeZone() && GlobalInfo.INSTANCE.getSIsMasterUser()) {
            list.add(Constants.CAM_SETTING_TIMEZONE);
        }
        return list.toArray(new String[0]);
    }

    /**
     * Unlike the VDP, R1 and R3 lists, door-lock binding is added unconditionally here, and
     * roller-shutter binding depends on isShowRollerControl. With master user and default flags
     * the list is device name, video adjustment, speaker volume, optional SD recording, door-lock
     * binding.
     */
    public String[] getZSeriesCamSettings() {
        var list = new ArrayList<String>();
        if (GlobalInfo.INSTANCE.getSIsMasterUser()) list.add(Constants.CAM_SETTING_DEVICE_NAME);
        list.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);
        if (FlavorFactory.getFlavorInstance().isEnableMotionDetected() && GlobalInfo.INSTANCE.getSIsMasterUser()) {
            list.add(Constants.CAM_SETTING_MOTION_DETECTED);
        }
        list.add(Constants.CAM_SETTING_SPEAKER_VOLUME);
        // The SD-card entry depends only on Helper.isSupportZSeriesSDRecording, not on the
        // isEnableZSeriesSDRecord flag of this class.
        if (Helper.isSupportZSeriesSDRecording()) list.add(Constants.CAM_SETTING_SD_CARD_RECORDING);

        list.add(Constants.CAM_SETTING_DOORLOCK_BINDING);
        if (FlavorFactory.getFlavorInstance().isShowRollerControl()) {
            list.add(Constants.CAM_SETTING_ROLLER_SHUTTER_BINDING);
        }
        if (FlavorFactory.getFlavorInstance().isShowTimeZone() && GlobalInfo.INSTANCE.getSIsMasterUser()) {
            list.add(Constants.CAM_SETTING_TIMEZONE);
        }
        return list.toArray(new String[0]);
    }

    /**
     * Wi-Fi setup is always the last entry. For a master user with default flags (door lock shown,
     * time zone hidden): device name, video adjustment, speaker volume, door-lock binding, Wi-Fi
     * setup.
     */
    public String[] getVDPCamSettings() {
        var list = new ArrayList<String>();
        if (GlobalInfo.INSTANCE.getSIsMasterUser()) list.add(Constants.CAM_SETTING_DEVICE_NAME);
        list.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);
        list.add(Constants.CAM_SETTING_SPEAKER_VOLUME);

        if (FlavorFactory.getFlavorInstance().isShowDoorLock()) {
            list.add(Constants.CAM_SETTING_DOORLOCK_BINDING);
        }
        if (FlavorFactory.getFlavorInstance().isShowTimeZone() && GlobalInfo.INSTANCE.getSIsMasterUser()) {
            list.add(Constants.CAM_SETTING_TIMEZONE);
        }
        list.add(Constants.CAM_SETTING_WIFI_SETUP);
        return list.toArray(new String[0]);
    }

    /**
     * Same order as the VDP list with an optional motion-detection entry after video adjustment,
     * which needs both the active flavor's isEnableMotionDetected and a master user.
     */
    public String[] getR1CamSettings() {
        var list = new ArrayList<String>();
        if (GlobalInfo.INSTANCE.getSIsMasterUser()) list.add(Constants.CAM_SETTING_DEVICE_NAME);
        list.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);
        if (FlavorFactory.getFlavorInstance().isEnableMotionDetected() && GlobalInfo.INSTANCE.getSIsMasterUser()) {
            list.add(Constants.CAM_SETTING_MOTION_DETECTED);
        }
        list.add(Constants.CAM_SETTING_SPEAKER_VOLUME);
        if (FlavorFactory.getFlavorInstance().isShowDoorLock()) {
            list.add(Constants.CAM_SETTING_DOORLOCK_BINDING);
        }
        if (FlavorFactory.getFlavorInstance().isShowTimeZone() && GlobalInfo.INSTANCE.getSIsMasterUser()) {
            list.add(Constants.CAM_SETTING_TIMEZONE);
        }
        list.add(Constants.CAM_SETTING_WIFI_SETUP);
        return list.toArray(new String[0]);
    }

    /**
     * The device model is passed to Helper.isSupportR3SDRecording, so the SD-card entry depends on
     * the model as well as on the app state; it sits between speaker volume and door-lock binding.
     */
    public String[] getR3CamSettings(String deviceModel) {
        var list = new ArrayList<String>();
        if (GlobalInfo.INSTANCE.getSIsMasterUser()) list.add(Constants.CAM_SETTING_DEVICE_NAME);
        list.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);
        if (FlavorFactory.getFlavorInstance().isEnableMotionDetected() && GlobalInfo.INSTANCE.getSIsMasterUser()) {
            list.add(Constants.CAM_SETTING_MOTION_DETECTED);
            }
            list.add(Constants.CAM_SETTING_SPEAKER_VOLUME);
        if (Helper.isSupportR3SDRecording(deviceModel)) list.add(Constants.CAM_SETTING_SD_CARD_RECORDING);
        if (FlavorFactory.getFlavorInstance().isShowDoorLock()) {
            list.add(Constants.CAM_SETTING_DOORLOCK_BINDING);
        }
        if (FlavorFactory.getFlavorInstance().isShowTimeZone() && GlobalInfo.INSTANCE.getSIsMasterUser()) {
            list.add(Constants.CAM_SETTING_TIMEZONE);
        }
        list.add(Constants.CAM_SETTING_WIFI_SETUP);
        return list.toArray(new String[0]);
    }

    /**
     * Fixed three-entry list with no master-user check: device name, alarm media and delete
     * device.
     */
    public String[] getDahuaCamSettings() {
        var list = new ArrayList<String>();
        list.add(Constants.CAM_SETTING_DEVICE_NAME);
        list.add(Constants.CAM_SETTING_ALARM_MEDIA);

        list.add(Constants.CAM_SETTING_DELETE_DEVICE);
        return list.toArray(new String[0]);
    }

    /**
     * Same three entries as the Dahua list; change both if the third-party camera options must
     * stay aligned.
     */
    public String[] getHikvisionCamSettings() {
        var list = new ArrayList<String>();
        list.add(Constants.CAM_SETTING_DEVICE_NAME);
        list.add(Constants.CAM_SETTING_ALARM_MEDIA);

        list.add(Constants.CAM_SETTING_DELETE_DEVICE);
        return list.toArray(new String[0]);
    }

    /**
     * Only two entries; unlike Dahua and Hikvision there is no alarm-media entry.
     */
    public String[] getEZVIZCamSettings() {
        var list = new ArrayList<String>();
        list.add(Constants.CAM_SETTING_DEVICE_NAME);
        list.add(Constants.CAM_SETTING_DELETE_DEVICE);
        return list.toArray(new String[0]);
    }

    /**
     * Only the two binding entries, with no flag or user checks.
     */
    public String[] getNotClimaxCamSettings() {
        var list = new ArrayList<String>();
        list.add(Constants.CAM_SETTING_DOORLOCK_BINDING);
        list.add(Constants.CAM_SETTING_ROLLER_SHUTTER_BINDING);
        return list.toArray(new String[0]);
    }

    //endregion
    //region AQS
    // Shows the PM2.5 icon for levels "1" to "6"; other levels keep the current image
    public void onPost_DeviceListAdapterDelegate_setDeviceDynamicControl_AQS(View view, String level, Context context,
            boolean flag) {
        // The view must contain R.id.aqs_img. The image is made visible before the switch, so an
        // unmatched level leaves the previous image showing. A null level throws, because switch
        // on a String dereferences it.
        ImageView aqsImage = view.findViewById(R.id.aqs_img);
        aqsImage.setVisibility(View.VISIBLE);
        switch (level) {
            case "1" :
                aqsImage.setImageResource(R.drawable.sensor_pm_25_icon_pm_25_1);
                break;
            case "2" :
                aqsImage.setImageResource(R.drawable.sensor_pm_25_icon_pm_25_2);
                break;
            case "3" :
                aqsImage.setImageResource(R.drawable.sensor_pm_25_icon_pm_25_3);
                break;
            case "4" :
                aqsImage.setImageResource(R.drawable.sensor_pm_25_icon_pm_25_4);
                break;
            case "5" :
                aqsImage.setImageResource(R.drawable.sensor_pm_25_icon_pm_25_5);
                break;
            case "6" :
                aqsImage.setImageResource(R.drawable.sensor_pm_25_icon_pm_25_6);
                break;
            default :
                break;
        }
    }

    /**
     * Repeats the level-to-icon mapping of the device-list method above; a changed or added level
     * must be updated in both switches to keep list and detail views consistent.
     */
    public void onPost_AQSDetailFragment_updateViews(View view, String level, Context context) {
        ImageView aqsImage = view.findViewById(R.id.aqs_img);
        aqsImage.setVisibility(View.VISIBLE);
        switch (level) {
            case "1" :
                aqsImage.setImageResource(R.drawable.sensor_pm_25_icon_pm_25_1);
                break;
            case "2" :
                aqsImage.setImageResource(R.drawable.sensor_pm_25_icon_pm_25_2);
                break;
            case "3" :
                aqsImage.setImageResource(R.drawable.sensor_pm_25_icon_pm_25_3);
                break;
            case "4" :
                aqsImage.setImageResource(R.drawable.sensor_pm_25_icon_pm_25_4);
                break;
            case "5" :
                aqsImage.setImageResource(R.drawable.sensor_pm_25_icon_pm_25_5);
                break;
            case "6" :
                aqsImage.setImageResource(R.drawable.sensor_pm_25_icon_pm_25_6);
                break;
            default :
                break;
        }
    }
    //endregion
    //region Scene
    public String[] getSceneButtonPressedArray(Context context) {
        // Produces four labels by appending " 1" to " 4" to the same string resource, so the count
        // is fixed at four regardless of the context.
        var list = new ArrayList<String>();
        list.add(context.getString(R.string.v2_ha_upic_button)+" 1");
        list.add(context.getString(R.string.v2_ha_upic_button) +" 2");
        list.add(context.getString(R.string.v2_ha_upic_button) +" 3");
        list.add(context.getString(R.string.v2_ha_upic_button) +" 4");
        return list.toArray(new String[0]);
    }
    //endregion
    //region Automation
    public boolean isShowExtraDescription() { return true; }
    /**
     * Maps "0" to disarm, "1" to away and "2" to home; any other code, such as "3", gives an empty
     * string, and a null code throws at the switch.
     */
    public String toModeString(Context context, String sModeType) {
        String deviceModeString;
        switch (sModeType) {
            case "0" :
                deviceModeString = context.getString(R.string.v2_security_mode_disarm);
                break;
            case "1" :
                deviceModeString = context.getString(R.string.v2_security_mode_away);
                break;
            case "2" :
                deviceModeString = context.getString(R.string.v2_security_mode_home);
                break;
            default :
                deviceModeString = "";
                break;
        }
        return deviceModeString;
    }
    public boolean isShowCode() {
        // Passes the plan's code value through ExtensionsKt.toCheckEnable. The other plan-based
        // switches below follow the same pattern with different plan fields.
        return ExtensionsKt.toCheckEnable(GlobalInfo.INSTANCE.getSFeaturePlan().getCode());
    }
    //endregion

    //region Biometric
    public boolean isShowFingerprint() {
        return ExtensionsKt.toCheckEnable(GlobalInfo.INSTANCE.getSFeaturePlan().getBios());
    }
    //endregion
    //region Notification
    public boolean isShowSMS() {
        // Reads the SMS entry of the notification sub-plan, so the switch follows the plan
        // currently stored in GlobalInfo.
        return ExtensionsKt.toCheckEnable(GlobalInfo.INSTANCE.getSFeaturePlan().getNotificationSub().getSms());
    }
    public boolean isSupportGeofencing() {
        return ExtensionsKt.toCheckEnable(GlobalInfo.INSTANCE.getSFeaturePlan().getSmartAlertSub().getGeofencing());
    }
    public boolean isHideModeChangeText() { return false; }
    public boolean isShowAllModeChangeText() { return false; }
    public boolean isShowPhoneNumber_ntact() { return false; }
    public boolean isHideR3QRcode() { return false; }
    public boolean isStopNotifyInForeground() { return false; }
    public boolean isSupportDaHuaDevices() {
        // The Dahua, Hikvision and Ezviz switches read the same IP-camera sub-plan entries that
        // getIPCAMSetupItems uses for its DH, HV and EZ items, so device support and setup items
        // stay in step.
        return ExtensionsKt.toCheckEnable(GlobalInfo.INSTANCE.getSFeaturePlan().getCamSub().getIpcamSub().getDahua());
    }
    public boolean isSupportHikvisionDevices() {
        return ExtensionsKt.toCheckEnable(GlobalInfo.INSTANCE.getSFeaturePlan().getCamSub().getIpcamSub().getHikvision());
    }
    public boolean isSupportEzvizDevices() {
        return ExtensionsKt.toCheckEnable(GlobalInfo.INSTANCE.getSFeaturePlan().getCamSub().getIpcamSub().getEzviz());
    }
    public boolean isSupportFCM() { return true; }

    //endregion

    //region Main Model
    public MainFragment getMainFragment() {
        return MainFragment.Companion.newInstance();
    }
    public MainFragment getMainFragment_vdp() {
        // Returns a FourDoorClimaxMainFragment through the MainFragment type, so callers of either
        // method can treat the result the same way.
        return FourDoorClimaxMainFragment.Companion.newInstance();
    }
    public ModeChangeFragment getModeChangeFragment() {
        return ModeChangeFragment.newInstance();
    }
    /**
     * Fixed limits: at most 20 rooms here and 10 scenes in the next method.
     */
    public int getRoomMaxCount() { return 20; }
    public int getSceneMaxCount() { return 10; }
    public ArrayList<wifi_setup_item> getWifiSetupItems() {
        var list = new ArrayList<wifi_setup_item>();
        // Each entry gets its own wifi_setup_item, so setting the type of a later entry cannot
        // change an earlier one already in the list.
        wifi_setup_item _item = new wifi_setup_item();
        _item.setNType(Constants.WIFI_SETUP_ITEM_HPGW);
        list.add(_item);
        _item = new wifi_setup_item();
        _item.setNType(Constants.WIFI_SETUP_ITEM_Z1);
        list.add(_item);

        // Reads this.isShowVDP(), not the factory instance. HPGW and Z1 are always present; VDP3 is
        // added third when VDP is shown.
        if (isShowVDP()) {
            _item = new wifi_setup_item();
            _item.setNType(Constants.WIFI_SETUP_ITEM_VDP3);
            list.add(_item);
        }


        return list;
    }
    /**
     * Each enabled camera plan flag adds one item, in the order VDP3, VDP_A1, R1, R3, DH, HV, EZ.
     * With no flag enabled the list is empty.
     */
    public ArrayList<wifi_setup_item> getIPCAMSetupItems() {
        var list = new ArrayList<wifi_setup_item>();
        // This first object is used only for the VDP3 entry; every later branch allocates a new
        // item after its flag passes, so an earlier entry is never overwritten by a reused object.
        wifi_setup_item _item = new wifi_setup_item();
        if (ExtensionsKt.toCheckEnable(GlobalInfo.INSTANCE.getSFeaturePlan().getCamSub().getIpcamSub().getVdp3())) {
            _item.setNType(Constants.WIFI_SETUP_ITEM_VDP3);
            list.add(_item);
        }
        if (ExtensionsKt.toCheckEnable(GlobalInfo.INSTANCE.getSFeaturePlan().getCamSub().getIpcamSub().getVdp_a1())) {
            _item = new wifi_setup_item();
            _item.setNType(Constants.WIFI_SETUP_ITEM_VDP_A1);
            list.add(_item);
        }
        if (ExtensionsKt.toCheckEnable(GlobalInfo.INSTANCE.getSFeaturePlan().getCamSub().getIpcamSub().getR1())) {
            _item = new wifi_setup_item();
            _item.setNType(Constants.WIFI_SETUP_ITEM_R1);
            list.add(_item);
        }
        if (ExtensionsKt.toCheckEnable(GlobalInfo.INSTANCE.getSFeaturePlan().getCamSub().getIpcamSub().getR3())) {
            _item = new wifi_setup_item();
            _item.setNType(Constants.WIFI_SETUP_ITEM_R3);
            list.add(_item);
        }

        // The DH, HV and EZ entries depend on the same plan values as isSupportDaHuaDevices,
        // isSupportHikvisionDevices and isSupportEzvizDevices.
        if (ExtensionsKt.toCheckEnable(GlobalInfo.INSTANCE.getSFeaturePlan().getCamSub().getIpcamSub().getDahua())) {
            _item = new wifi_setup_item();
            _item.setNType(Constants.WIFI_SETUP_ITEM_DH);
            list.add(_item);
        }

        if (ExtensionsKt.toCheckEnable(GlobalInfo.INSTANCE.getSFeaturePlan().getCamSub().getIpcamSub().getHikvision())) {
            _item = new wifi_setup_item();
            _item.setNType(Constants.WIFI_SETUP_ITEM_HV);
                list.add(_item);
            }
        if (ExtensionsKt.toCheckEnable(GlobalInfo.INSTANCE.getSFeaturePlan().getCamSub().getIpcamSub().getEzviz())) {
            _item = new wifi_setup_item();
            _item.setNType(Constants.WIFI_SETUP_ITEM_EZ);
            list.add(_item);
        }

        return list;
    }
    public boolean isShowInstallerLogin_Secom() {
        return false;
    }
    public boolean isShowAnnouncement_Secom() {
        return false;
    }
    public boolean isRuleTriggerAlarm_SSAM() {
        return false;
    }
    public boolean isFilterBlaupunktMotionDevice() {
        return false;
    }
    public boolean isShowBlaupunktFirstTimeRegistration() {
        return false;
    }
    public boolean isShowTabText() {
        return false;
    }
    public boolean isEnableNightModeForVDP() { return false; }
    public boolean isShowToolbarSubLogo() {
        return false;
    }
    public boolean isShowToolbarTitle() {
        return true;
    }
    public boolean isEnableEditDevice() { return false; }
    public boolean isEnableAddDevice() { return false; }
    public boolean isEnablePushManagement() { return true; }
    public boolean isShowPanelManagement() { return true; }
    public boolean isShowShutterControlWarning() { return false; }
    public boolean isEnableExcludeDevice() { return false; }
    public boolean isHideIPCamAddButton_el() { return false; }
    public boolean isShowFullName() { return false; }
    public boolean isShowAlldeviceInStartup() { return true; }


    public boolean isShowConfirmEmail() { return false; }
    public boolean isSupportImeiRegistration() { return false; }

    public boolean isDefaultIPCamTab() { return true; }

    public boolean isShowBlaupunktMasterCode() {
        return false;
    }

    public boolean isSupportVDPTrigger() {return true;}
    public boolean isSupportVDPA1() {return false;}
    public boolean isSupportAlarmsOrFailsForNotifications() { return false; }
    public boolean isShowingAreaByLearned() { return false; }

    public boolean isSupportModeChange() { return true; }
    public boolean isSupportDCOpenForWhile() { return true; }
    public boolean isShowingLuxForLuxMeter() { return true; }
    /**
     * True only when the running app type is AppType._GX.
     */
    public boolean isSupportBRPD() { return AppType.Companion.getCurrent() == AppType._GX; }
    public boolean isAddBRPDTimeZone() { return false; }

    public boolean isVDPShowOtherSSID_Secom() { return false; }
    public boolean isCam_Full_View_CheckR1R3() { return false; }
    public boolean isSupportR1IPCam() { return false; }
    public boolean isShowLogoutToast() { return true; }
    public boolean isEnableDeleteEvents() { return false; }

    public boolean showRadiatorAndThermostat() { return true; }
    public boolean isWaitForVDP3() { return false; }
    public boolean isCachingEnabledInPrivateSettingWebView() { return true; }

    //endregion
    //region Main Model Advanced
    public boolean isShowDateFormat() { return true; }
    public boolean isShowSOSButton() {
        return ExtensionsKt.toCheckEnable(GlobalInfo.INSTANCE.getSFeaturePlan().getSos_button());
    }
    public boolean isShowPanicButton() {
        return ExtensionsKt.toCheckEnable(GlobalInfo.INSTANCE.getSFeaturePlan().getSiren_button());
    }
    public boolean isShowDeviceBypass() {
        return ExtensionsKt.toCheckEnable(GlobalInfo.INSTANCE.getSFeaturePlan().getDeviceBypass());
    }
    public boolean hideFaultAccordingToServicePlan() { return false; }
    /**
     * Parses the panel maximum: "1" gives true and "2" gives false. Empty, non-numeric or padded
     * text such as " 1" throws NumberFormatException, as does null in Integer.parseInt, and each
     * of those gives false.
     */
    public boolean isEnableSinglePanel() {
        try {
            return Integer.parseInt(GlobalInfo.INSTANCE.getSPanelMaximum()) == 1;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }
    public boolean isShowDeviceSelectedMode() { return false; }
    public boolean isCheckNonClimaxCam() { return false; }
    /**
     * Same test as isShowPanelNameAtSettings: the account list is hidden unless the panel maximum
     * parses to exactly 1.
     */
    public boolean isHideAccountList(){
        return !isEnableSinglePanel();
    }
    public boolean isEnableAddIPCam(){
        // Only a master user may add IP cameras; the answer follows the session flag at each call.
        return GlobalInfo.INSTANCE.getSIsMasterUser();
    }
    public EncodeType getEncodeType(){
        return EncodeType.None;
    };

    public boolean isEnableServicePlanLevel(){return false;}
    //endregion

    //custumize service plan
    public Fragment getServiceBasicFragment(){ return ServiceBasicDefaultFragment.Companion.newInstance(); }
    public Fragment getServicePremiumFragment(){ return ServicePremiumDefaultFragment.Companion.newInstance(); }
    public Fragment getServicePremiumPlusFragment(){ return ServicePremiumPlusDefaultFragment.Companion.newInstance(); }
    /**
     * Collections.emptyList is immutable, so callers must copy it before adding tip indexes; the
     * same holds for the two lists below.
     */
    public List<Integer> getSkipBasicTipList() { return Collections.emptyList(); }
    public List<Integer> getSkipPremiumTipList() { return Collections.emptyList(); }
    public List<Integer> getSkipPremiumPlusTipList() { return Collections.emptyList(); }
    /**
     * Default tip counts are 8 for basic and 6 each for premium and premium plus.
     */
    public int getBasicTipCount() { return 8; }
    public int getPremiumTipCount() { return 6; }
    public int getPremiumPlusTipCount() { return 6; }
    /**
     * Each call returns a new ServiceManager.Service, so changes a caller makes are not seen by
     * later calls.
     */
    public ServiceManager.Service getBasicService() { return new ServiceManager.Service(); }
    public ServiceManager.Service getPremiumService() { return new ServiceManager.Service(); }
    public ServiceManager.Service getPremiumPlusService() { return new ServiceManager.Service(); }
    /**
     * Returns null rather than an empty list, so callers must check for null before iterating.
     */
    public ArrayList<Integer> getRequireCheckingResId(){ return null; }
    public ArrayList<Integer> getVoucherLevel(){
        // Default voucher levels are 1 and 2; mapVoucherLevelToCustomizeLevel turns them into 2
        // and 3.
        var voucherLevelList = new ArrayList<Integer>();
        voucherLevelList.add(1);
        voucherLevelList.add(2);
        return voucherLevelList;
    }
    public int mapVoucherLevelToCustomizeLevel(int voucherLevel){
        // Voucher level 1 maps to 2 and 2 maps to 3. Level 0 and any other value, such as -1 or 5,
        // fall to 1.
        switch (voucherLevel) {
        case 1:
            return 2;
        case 2:
            return 3;
        case 0:
        default:
            return 1;
        }
    }
    public boolean isSendingUserInformationToCrashlytics(){return true;}

    public boolean isShowReportingSetting(){
        return ExtensionsKt.toCheckEnable(GlobalInfo.INSTANCE.getSFeaturePlan().getReporting());
    }


    public int newUserDigits() {
        return 0;
    }

    /**
     * These pin-code defaults belong together: check type 1, layout fragment_pin_code_1 and 4
     * digits; a flavor that changes one may need to change the others.
     */
    public int pinCodeCheckType() {return 1;}

    public int pinCodeLayoutResourceID() {
        return R.layout.fragment_pin_code_1;
    }

    public int pincodeDigits() {
        return 4;
    }

    public int eventDetailFragmentLayoutResourceID() {
        return R.layout.fragment_event_detail;
    }

    public boolean hasCallButtonOnLoginFragment() {
        return false;
    }

    /**
     * Because getWifiSetupItems calls this on its own object, the default false leaves only the
     * HPGW and Z1 setup items unless a subclass overrides it.
     */
    public boolean isShowVDP() {
       return false;
    }

    public boolean isCheckContainsSpecialCharException() { return false; }

    public boolean isShowLoginSettingButton() { return false; }
    public boolean isShowScheduleHourly() { return true; }

    public boolean isShowLoginAppTitle() { return false; }

}
