/*
 * Flavor settings that show QR-code setup, enable motion detection, support R1 IP cameras,
 * one-time bypass, IP-to-domain replacement and rule-triggered alarms, and set the scene limit to
 * 60. Registration type before login is not overridden, so it comes from FlavorBase. The IP camera
 * setup list reads isSupportR1IPCam to decide its middle entry.
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.models.wifi_setup_item;

import java.util.ArrayList;

public class FlavorSSAMFlavor extends FlavorBase {

    @Override
    public boolean isShowQRcodeSetup() {
        return true;
    }

    @Override
    public boolean isEnableMotionDetected() { return true; }

    @Override
    public ArrayList<wifi_setup_item> getIPCAMSetupItems() {
        ArrayList<wifi_setup_item> list = new ArrayList<>();
        wifi_setup_item item = new wifi_setup_item();
        item.setNType(Constants.WIFI_SETUP_ITEM_VDP_A1);
        list.add(item);

        // R1 is added only when isSupportR1IPCam is true, which it is here, giving VDP A1, R1, R3;
        // a subclass returning false would get just VDP A1 then R3.
        if (isSupportR1IPCam()){
            // A new item is created for each entry, since reusing the earlier one would put the
            // same object in the list twice and the type change would alter both.
            item = new wifi_setup_item();
            item.setNType(Constants.WIFI_SETUP_ITEM_R1);
            list.add(item);
        }
        item = new wifi_setup_item();
        item.setNType(Constants.WIFI_SETUP_ITEM_R3);
        list.add(item);
        return list;
    }

    @Override
    public int getSceneMaxCount() { return 60;}

    @Override
    public boolean isRuleTriggerAlarm_SSAM() {
        return true;
    }

    @Override
    public  boolean  isSupportR1IPCam() {return true;}

    @Override
    public boolean  isReplaceIPtoDomain() { return true; };

    @Override
    public boolean isSupportOneTimeBypass()  { return true; };
}
