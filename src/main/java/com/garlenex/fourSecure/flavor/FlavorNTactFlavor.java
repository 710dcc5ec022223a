/*
 * Configures a flavor with panel registration, a country list locked to the USA, device changes
 * limited to master users, and three voucher levels. Several answers depend on others.
 * isGotCountriesByApi reads getLockCountryCode. The add, edit and exclude device switches read
 * GlobalInfo's master-user flag on each call, so they follow whoever is logged in. Every list
 * method builds a new ArrayList per call, so a caller can change the result without affecting
 * later calls.
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.models.wifi_setup_item;
import com.garlenex.fourSecure.register.CountryCode;
import com.garlenex.fourSecure.register.RegisterUserActivity;

import java.util.ArrayList;

public class FlavorNTactFlavor extends FlavorBase {

    @Override
    public RegisterUserActivity.RegisterType registerTypeBeforeLogin() {
        return RegisterUserActivity.RegisterType.PANEL;
    }

    @Override
    public boolean isShowQRcodeSetup() {
        return false;
    }

    @Override
    public boolean isShowNewUser() {
        return  true;
    }

    @Override
    public boolean isShowChangePlanButton() { return true;}

    @Override
    public boolean isShowTimeZone() { return true; }

    @Override
    public boolean  isReplaceIPtoDomain() { return true; };

    @Override
    public boolean isShowLoginAppTitle(){return true;}

    @Override
    public ArrayList<wifi_setup_item> getWifiSetupItems() {
        // Builds a one-item wifi setup list whose only item has type 0.
        ArrayList<wifi_setup_item> list = new ArrayList<>();
        wifi_setup_item item = new wifi_setup_item();
        item.setNType(0);
        list.add(item);
        return list;
    }

    @Override
    public CountryCode getLockCountryCode() {
        return CountryCode.USA;
    }

    @Override
    public boolean isGotCountriesByApi() {
        // Since getLockCountryCode returns USA, this yields false and countries are not fetched by
        // API; making the lock method return null would turn the fetch on.
        return (getLockCountryCode() == null);
    }

    @Override
    public ArrayList<Integer> getRequireCheckingResId() {
        // Collects the resource IDs of nine registration inputs that this flavor marks as
        // required: names, phone number, time zone, address, city, state, zip code and account
        // number.
        ArrayList<Integer> list = new ArrayList<>();
        list.add(R.id.first_name_text_field);
        list.add(R.id.last_name_text_field);
        list.add(R.id.phone_number_text_field);
        list.add(R.id.time_zone_spinner);
        list.add(R.id.address_text_field);
        list.add(R.id.city_text_field);
        list.add(R.id.state_spinner);
        list.add(R.id.zip_code_text_field);
        list.add(R.id.account_no_editText);
        return list;
    }

    @Override
    public boolean isAllowArmToHome() { return true; }

    @Override
    public boolean isEnableUserAccountLimit() { return true; }

    /**
     * Read at every call, so the result tracks the current master-user flag in GlobalInfo rather
     * than a value fixed at startup.
     */
    @Override
    public boolean isEnableAddDevice() { return GlobalInfo.INSTANCE.getSIsMasterUser(); }

    @Override
    public boolean isEnableEditDevice() { return GlobalInfo.INSTANCE.getSIsMasterUser();}

    @Override
    public boolean isEnableExcludeDevice() {return GlobalInfo.INSTANCE.getSIsMasterUser(); }

    @Override
    public boolean isShowPanelLocation() { return true; }

    @Override
    public boolean isEnableNightModeForVDP() {return true;}

    @Override
    public boolean isShowFullName() {return true;}

    @Override
    public boolean isShowPhoneNumber_ntact() {return true;}

    @Override
    public boolean isEnableDeleteEvents() {return true;}

    @Override
    public boolean isEnableServicePlanLevel() {return true;}

    @Override
    public ArrayList<Integer> getVoucherLevel(){
        ArrayList<Integer> array = new ArrayList<>();
        array.add(1);
        array.add(2);
        array.add(3);
        return array;
    }

    @Override
    public int mapVoucherLevelToCustomizeLevel(int subscriptType){
        // Values 0 to 3 map to themselves; any other value, such as 5 or -1, falls back to level
        // 1.
        switch (subscriptType){
            case 0: return 0;
            case 1: return 1;
            case 2: return 2;
            case 3: return 3;
            default: return 1;
        }
    }

    public boolean isShowServiceAndPayment() {return true;}

    @Override
    public boolean isHideIPIRCamSelectType() {return true;}

    @Override
    public boolean isShowWifiWizard() {return true;}
}
