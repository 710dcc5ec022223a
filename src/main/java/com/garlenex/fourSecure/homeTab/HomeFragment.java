/*
 * Drives a home-screen status dashboard with three tiles (panel, door contacts, devices), each
 * made of an icon, an alert dot, a count and a tap action that opens a fault dialog. When the view
 * is created it binds the views, adds the flavor's mode-change fragment, and registers a
 * devices-center listener that asks the server for the panel fault summary after each successful
 * update. It also sends one fault request at once and starts periodic device polling. Each named
 * group in the fault reply is routed to the matching tile, and onResume refreshes the area list in
 * GlobalInfo and asks for a device data update. A full-screen loading overlay with a spinning icon
 * and a seconds countdown runs between startLoading and stopLoading, which set and clear the
 * global arm-loading flag and call back into the mode-change fragment.
 */
package com.garlenex.fourSecure.homeTab;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.PollingCommandFragment;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.DialogUtils;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.DataCenter;
import com.garlenex.fourSecure.models.Device;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.models.Panel;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on PollingCommandFragment, which provides sendRESTCommand, the devices-center listener
 * accessors, periodic polling and the dialog list returned by getMDialogs.
 */
public class HomeFragment extends PollingCommandFragment {

    /**
     * Takes no arguments and puts nothing in the fragment's arguments bundle.
     */
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * View references are null until onCreateView binds them, so no UI update method may run
     * before the view exists.
     */
    public ImageView mPanelStatusIcon;
    public View mPanelStatusDot;
    public ImageView mDCStatusIcon;
    public View mDCStatusDot;
    public ImageView mDeviceStatusIcon;
    public View mDeviceStatusDot;
    public View mDashboardPanelStatus;
    public View mDashboardDoorContact;
    public View mDashboardDeviceStatus;
    public TextView mDCStatusTextview;
    public TextView mSupervisionFailureTextview;
    public TextView mTotalDeviceCountTextview;
    public TextView mTotalDCCountTextview;
    public TextView mPanelStatusTextview;

    /**
     * Number of door contacts currently reporting open; upateDCOpenUI resets it to zero and
     * recounts it on each call.
     */
    public int mDCOpenCount = 0;
    /**
     * Raw map from a device fault status string to an Integer count. Values are unboxed with (int)
     * casts, so a key must be seeded before it is read, or the cast throws.
     */
    public HashMap mFaultToCount = new HashMap();
    /**
     * Sum of all counted device faults across every device, recomputed from zero by
     * updateDeviceStatusUI.
     */
    public int mFaultCount = 0;
    /**
     * Filled by the panel status reply and read again whenever the panel tile's dialog is opened.
     */
    public PanelStatus mPanelStatus = new PanelStatus();
    public Panel mPanel = new Panel();
    /**
     * Assigned in onCreateView. stopLoading dereferences it, so loading may only be stopped after
     * the view has been created.
     */
    private ModeChangeFragment modeChangeFragment = null;

    /**
     * Raw status codes from the panel status reply, where the string "main.normal" means no fault
     * for that item.
     */
    private class PanelStatus {
        private String mAcfail;
        private String mBattery;
        private String mTamper;
        private String mEthernetStatus;
        private String mGSMStatus;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        mPanelStatusTextview = v.findViewById(R.id.panel_status_textview);
        mDCStatusTextview = v.findViewById(R.id.dc_status_textview);
        mSupervisionFailureTextview = v.findViewById(R.id.supervision_failure_textview);
        mTotalDeviceCountTextview = v.findViewById(R.id.total_device_count_textview);
        mTotalDCCountTextview = v.findViewById(R.id.total_dc_count_textview);
        mPanelStatusIcon = v.findViewById(R.id.panel_status_icon);
        mPanelStatusDot = v.findViewById(R.id.panel_status_dot);
        mDCStatusIcon = v.findViewById(R.id.dc_status_icon);
        mDCStatusDot = v.findViewById(R.id.dc_status_dot);
        mDeviceStatusIcon = v.findViewById(R.id.device_status_icon);
        mDeviceStatusDot = v.findViewById(R.id.device_status_dot);
        mDashboardPanelStatus = v.findViewById(R.id.dashboard_pane_status);
        mDashboardDoorContact = v.findViewById(R.id.dashboard_door_contact);
        mDashboardDeviceStatus = v.findViewById(R.id.dashboard_device_status);
        if (!FlavorFactory.getFlavorInstance().isShowDeviceStatusInSecurityTab()) {

            // INVISIBLE hides the device tile but keeps its space in the layout, so the other
            // tiles do not shift.
            mDashboardDeviceStatus.setVisibility(View.INVISIBLE);
        }

        FragmentManager fm = getFragmentManager();

        modeChangeFragment = FlavorFactory.getFlavorInstance().getModeChangeFragment();
        // Gives the child fragment a reference back to this dashboard before the transaction adds
        // it.
        modeChangeFragment.m_HomeFragment = this;

        // commit() is asynchronous, so the child is attached later into the container inside this
        // fragment's layout.
        fm.beginTransaction().add(R.id.mode_change_container, modeChangeFragment).commit();

        // On every successful devices-center refresh the fault summary is fetched again, so the
        // tiles follow the polling cycle. The control and failure callbacks deliberately do
        // nothing.
        setMDevicesCenterListener(new DataCenter.OnDataCenterUpdatedListener() {
            @Override
            public void onDataUpdatedSuccessful() {

                doGetDashBoardFault();
            }

            @Override
            public void onDataUpdatedSuccessfulForControl() {

            }

            @Override
            public void onDataUpdatedFailed() {

            }
        });

        // Fetches the summary once immediately, so the tiles fill in before the first poll
        // finishes.
        doGetDashBoardFault();
        startPollingDevicesCenterPeriodically(null);


        loadingBlock = v.findViewById(R.id.loding_block);
        loadingImage = v.findViewById(R.id.countdown_img);
        loadingCountText = v.findViewById(R.id.countdown_text);
        // loadingAnimation is static, so each onCreateView replaces the instance shared by every
        // HomeFragment.
        loadingAnimation = getRotateAnimation();

        return v;
    }

    /**
     * Sends an empty parameter object with the session token to the panel status command. The
     * reply is parsed by GetPanelStatusResponseListener, and errors are shown as toasts.
     */
    private void doGetPanelStatus() {

        JSONObject params = new JSONObject();

        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_STATUS(), GlobalInfo.INSTANCE.getSToken(), params, new GetPanelStatusResponseListener(this, true),
                new GetPanelStatusErrorListener(this, true), false, null);
    }

    /**
     * Static nested class, so it gets the fragment only through the callback parameter and casts
     * it to HomeFragment.
     */
    private static class GetPanelStatusResponseListener extends VolleyResponseListener {
        public GetPanelStatusResponseListener(CommandFragment commandFragment, boolean mShowToastOnError) {
            super(commandFragment, mShowToastOnError);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {

            HomeFragment homeFragment = (HomeFragment) fragment;

            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                // A successful reply without a "data" key leaves the tile untouched.
                if (response.has("data")) {
                    try {


                        // Each getString throws on a missing key. Fields assigned before the
                        // failing key keep their new values, while later ones keep whatever they
                        // held before, which can be null on the first reply.
                        homeFragment.mPanelStatus.mAcfail = response.getJSONObject("data").getString("acfail");
                        homeFragment.mPanelStatus.mBattery = response.getJSONObject("data").getString("battery");
                        homeFragment.mPanelStatus.mTamper = response.getJSONObject("data").getString("tamper");
                        homeFragment.mPanelStatus.mEthernetStatus = response.getJSONObject("data").getString("ethernet_status");
                        homeFragment.mPanelStatus.mGSMStatus = response.getJSONObject("data").getString("gsm_status");
                    } catch (JSONException e) {
                        Helper.logExecptionStackTrace(e);
                        // Only ethernet and GSM get a default in the catch. Any value other than
                        // "main.normal" counts as a fault in the checks below.
                        if (homeFragment.mPanelStatus.mEthernetStatus == null) {
                            homeFragment.mPanelStatus.mEthernetStatus = "main.abnornal";
                        }
                        if (homeFragment.mPanelStatus.mGSMStatus == null) {
                            homeFragment.mPanelStatus.mGSMStatus = "main.abnornal";
                        }
                    }
                    // The tile shows OK only when all five codes equal "main.normal". Any null
                    // code here throws a NullPointerException.
                    if (homeFragment.mPanelStatus.mTamper.equals("main.normal") && homeFragment.mPanelStatus.mBattery.equals("main.normal") && homeFragment.mPanelStatus.mAcfail.equals("main.normal")
                            && homeFragment.mPanelStatus.mEthernetStatus.equals("main.normal") && homeFragment.mPanelStatus.mGSMStatus.equals("main.normal")) {
                        homeFragment.mPanelStatusIcon.setImageResource(R.drawable.icon_status_ok);
                        homeFragment.mPanelStatusDot.setVisibility(View.INVISIBLE);
                        homeFragment.mDashboardPanelStatus.setOnClickListener(null);
                    } else {
                        homeFragment.mPanelStatusIcon.setImageResource(R.drawable.icon_status_fault);
                        homeFragment.mPanelStatusDot.setVisibility(View.VISIBLE);
                        // i counts the non-normal codes among tamper, battery, AC and ethernet.
                        // For example, battery "main.deadbattery", ethernet "main.abnornal" and
                        // the rest normal gives i = 2, so the text shows "2".
                        int i = 0;

                        if (!homeFragment.mPanelStatus.mTamper.equals("main.normal"))
                            i += 1;
                        if (!homeFragment.mPanelStatus.mBattery.equals("main.normal"))
                            i += 1;
                        if (!homeFragment.mPanelStatus.mAcfail.equals("main.normal"))
                            i += 1;
                        if (!homeFragment.mPanelStatus.mEthernetStatus.equals("main.normal"))
                            i += 1;

                        homeFragment.mPanelStatusTextview.setText(String.valueOf(i));

                        // The listener reads mPanelStatus when it is clicked, so the dialog
                        // reflects the latest reply rather than the one that installed the
                        // listener. isAdded guards against a detached fragment with no context or
                        // activity.
                        homeFragment.mDashboardPanelStatus.setOnClickListener(view -> {
                            if (homeFragment.isAdded()) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(homeFragment.getContext());
                                View dialogView = homeFragment.getActivity().getLayoutInflater().inflate(R.layout.dialog_panel_fault_alert, null);
                                View acFault = dialogView.findViewById(R.id.ac_fault);
                                TextView lbFault = dialogView.findViewById(R.id.lb_fault);
                                View tamperFault = dialogView.findViewById(R.id.tamper_fault);
                                View ethernetFault = dialogView.findViewById(R.id.ethernet_fault);
                                View gsmFault = dialogView.findViewById(R.id.gsm_fault);

                                if (!homeFragment.mPanelStatus.mTamper.equals("main.normal")) {
                                    tamperFault.setVisibility(View.VISIBLE);
                                }
                                if (!homeFragment.mPanelStatus.mBattery.equals("main.normal")) {
                                    lbFault.setVisibility(View.VISIBLE);
                                    // A dead battery replaces the low-battery row's text with the
                                    // no-battery string. Other non-normal battery codes keep the
                                    // layout's default text.
                                    if (homeFragment.mPanelStatus.mBattery.equals("main.deadbattery"))
                                        lbFault.setText(UIHelper.INSTANCE.getResString(R.string.v2_panel_battery_no));

                                }
                                if (!homeFragment.mPanelStatus.mAcfail.equals("main.normal")) {
                                    acFault.setVisibility(View.VISIBLE);
                                }
                                if (!homeFragment.mPanelStatus.mEthernetStatus.equals("main.normal")) {
                                    ethernetFault.setVisibility(View.VISIBLE);
                                }
                                builder.setView(dialogView);
                                AlertDialog alertDialog = builder.create();
                                alertDialog.setCancelable(true);
                                alertDialog.setCanceledOnTouchOutside(true);
                                // The dialog is added to the inherited dialog list before it is
                                // shown.
                                homeFragment.getMDialogs().add(alertDialog);
                                alertDialog.show();
                            }
                        });
                    }
                }
            } else {

                // If the response check fails, the panel count text shows this error string
                // instead of a number.
                homeFragment.mPanelStatusTextview.setText(R.string.v2_mg_panel_error_gsm);
            }
        }
    }

    /**
     * Beyond what the base error listener does with the toast flag and the command, no extra
     * handling is done.
     */
    private static class GetPanelStatusErrorListener extends VolleyErrorListener {
        public GetPanelStatusErrorListener(CommandFragment fragment, boolean mShowToastOnError) {
            super(fragment, mShowToastOnError, HomePortalCommands.INSTANCE.getPANEL_STATUS());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
        }
    }


    /**
     * Called from onCreateView and from the devices-center listener. The reply is split into
     * groups by GetPanelFaultResponseListener.
     */
    private void doGetDashBoardFault() {

        JSONObject params = new JSONObject();
        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_FAULT(), GlobalInfo.INSTANCE.getSToken(), params, new GetPanelFaultResponseListener(this, true),
                new GetPanelFaultErrorListener(this, true), false, null);
    }

    /**
     * Inner (non-static) class, so it can call updateDashboardUI on the enclosing fragment
     * directly.
     */
    private class GetPanelFaultResponseListener extends VolleyResponseListener {

        private GetPanelFaultResponseListener(CommandFragment commandFragment, boolean mShowToastOnError) {
            super(commandFragment, mShowToastOnError);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {

            HomeFragment homeFragment = (HomeFragment) fragment;
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                if (response.has("data")) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        // names() returns null for an empty object, which the loop condition
                        // guards. Data such as {"panel":{...},"device":{...},"dc":{...}} leads to
                        // three updateDashboardUI calls.
                        JSONArray faultNames = data.names();
                        for (int i = 0; faultNames != null && i < faultNames.length(); i += 1) {
                            // If a group value is not a JSON object, the exception is thrown here,
                            // it is logged, and the remaining groups are skipped.
                            JSONObject faultGroup = data.getJSONObject(faultNames.optString(i));
                            updateDashboardUI(faultGroup, faultNames.optString(i));
                        }

                    } catch (JSONException e) {
                        Helper.logExecptionStackTrace(e);
                    }
                }
            }
        }
    }

    private class GetPanelFaultErrorListener extends VolleyErrorListener {
        private GetPanelFaultErrorListener(CommandFragment fragment, boolean mShowToastOnError) {
            super(fragment, mShowToastOnError, HomePortalCommands.INSTANCE.getPANEL_FAULT());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {

        }
    }

    /**
     * Reads fault_quantity (optString yields "" when it is absent), total (only when present,
     * otherwise ""), and the detail array. It joins the details into a dialog message and updates
     * the tile chosen by the group name. Unknown names change nothing.
     */
    private void updateDashboardUI(JSONObject faultGroup, String name) {
        try {
            String faultCount = faultGroup.optString("fault_quantity");
            String total = "";
            if (faultGroup.has("total")) {
                total = faultGroup.optString("total");
            }
            JSONArray details = faultGroup.optJSONArray("detail");
            StringBuilder dialogMessage = new StringBuilder();

            switch (name) {
                case "panel":
                    // A missing or empty detail array marks the tile OK even if fault_quantity is
                    // nonzero. The count text is left as it was.
                    if (details == null || details.length() == 0) {
                        mPanelStatusIcon.setImageResource(R.drawable.icon_status_ok);
                        mPanelStatusDot.setVisibility(View.INVISIBLE);
                        mDashboardPanelStatus.setOnClickListener(null);
                    } else {

                        mPanelStatusIcon.setImageResource(R.drawable.icon_status_fault);
                        mPanelStatusDot.setVisibility(View.VISIBLE);
                        // The count shown comes from the server's fault_quantity string, not from
                        // the number of detail entries.
                        mPanelStatusTextview.setText(faultCount);


                        // Each entry is converted with toString and followed by a newline, so
                        // ["Zone 1","Zone 2"] becomes "Zone 1\nZone 2\n".
                        for (int i = 0; i < details.length(); i += 1) {
                            dialogMessage.append(details.get(i).toString());
                            dialogMessage.append("\n");
                        }

                        // The listener captures this reply's message. A later reply for the same
                        // group replaces or clears it.
                        mDashboardPanelStatus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                DialogUtils.INSTANCE.showFaultsDialog(HomeFragment.this.getContext(),
                                        getResources().getString(R.string.v2_status_panel),
                                        dialogMessage.toString());
                            }
                        });
                    }
                    break;
                case "device":
                    // The total is set before the detail check, so it refreshes even when there
                    // are no faults, and it becomes "" when the reply has no total.
                    mTotalDeviceCountTextview.setText(total);
                    if (details == null || details.length() == 0) {
                        mDeviceStatusIcon.setImageResource(R.drawable.icon_status_ok);
                        mDeviceStatusDot.setVisibility(View.INVISIBLE);
                        mDashboardDeviceStatus.setOnClickListener(null);
                    } else {

                        mDeviceStatusIcon.setImageResource(R.drawable.icon_status_fault);
                        mDeviceStatusDot.setVisibility(View.VISIBLE);
                        mSupervisionFailureTextview.setText(faultCount);

                        for (int i = 0; i < details.length(); i += 1) {
                            dialogMessage.append(details.get(i).toString());
                            dialogMessage.append("\n");
                        }

                        mDashboardDeviceStatus.setOnClickListener(view -> {
                            DialogUtils.INSTANCE.showFaultsDialog(HomeFragment.this.getContext(),
                                    getResources().getString(R.string.v2_status_device),
                                    dialogMessage.toString());
                        });
                    }
                    break;
                case "dc":
                    // Same flow as the device group, applied to the door-contact tile and its
                    // open-contact dialog title.
                    mTotalDCCountTextview.setText(total);
                    if (details == null || details.length() == 0) {
                        mDCStatusIcon.setImageResource(R.drawable.icon_status_ok);
                        mDCStatusDot.setVisibility(View.INVISIBLE);
                        mDashboardDoorContact.setOnClickListener(null);
                    } else {

                        mDCStatusIcon.setImageResource(R.drawable.icon_status_fault);
                        mDCStatusDot.setVisibility(View.VISIBLE);
                        mDCStatusTextview.setText(faultCount);

                        for (int i = 0; i < details.length(); i += 1) {
                            dialogMessage.append(details.get(i).toString());
                            dialogMessage.append("\n");
                        }

                        mDashboardDoorContact.setOnClickListener(view -> {
                            DialogUtils.INSTANCE.showFaultsDialog(HomeFragment.this.getContext(),
                                    getResources().getString(R.string.v2_de_status_dc_open),
                                    dialogMessage.toString());
                        });
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }
    }


    /**
     * On every resume, fetches the panel's area list into GlobalInfo and then requests a
     * devices-center update. On success, that update triggers another fault summary fetch through
     * the listener set in onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();

        JSONObject params = new JSONObject();
        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_AREA(), GlobalInfo.INSTANCE.getSToken(), params, new VolleyResponseListener(this, false) {
            @Override
            public void onResponseExecute(JSONObject response, CommandFragment fragment) {

                if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                    try {
                        // "data" must be an array here. Otherwise the exception is logged and the
                        // stored area info stays as it was.
                        JSONArray arealist = response.getJSONArray("data");
                        GlobalInfo.INSTANCE.setSAreaInfo(arealist);

                    } catch (JSONException e) {
                        Helper.logExecptionStackTrace(e);
                    }
                }
            }
        },new VolleyErrorListener(this, false, HomePortalCommands.INSTANCE.getPANEL_AREA()) {
            @Override
            public void onErrorExecute(VolleyError error, CommandFragment fragment) {
                // Errors for the area request are only logged, and the toast flag is off.
                Log.d("Z1HomeFragment", "onErrorExecute: ");

            }
        }, false, null);

        DevicesCenter.getInstace().requestDataUpdate(null, this, getMDevicesCenterListener(), false);
    }

    /**
     * Computes the door-contact tile from the local device list instead of the server summary. It
     * counts door contacts and open ones and builds one label per open contact.
     */
    private void upateDCOpenUI() {
        ArrayList<Device> devices = DevicesCenter.getInstace().getDevices();

        mDCOpenCount = 0;
        int doorContactCount = 0;
        ArrayList<String> openDCList = new ArrayList<>();
        for (Device device : devices) {
            if (device.getType().equals("device_type.door_contact")) {
                doorContactCount += 1;
                if (device.getStatusOpen().equals("device_status.dc_open")) {
                    mDCOpenCount += 1;
                    // Unnamed open contacts get a location label instead. With area 1, zone 5 and
                    // an XML version other than 2, the result is the localized "area 1 / zone 5",
                    // while version 2 gives only the zone part.
                    if (device.getName() != null && !device.getName().equals("")) {
                        openDCList.add(device.getName());
                    } else {
                        StringBuilder builder = new StringBuilder();
                        if (GlobalInfo.INSTANCE.getSXML_Version() != 2) {
                            builder.append(getString(R.string.v2_area)).append(" ").append(device.getArea()).append(" / ");
                        }
                        builder.append(getString(R.string.v2_zone)).append(" ").append(device.getZone());
                        openDCList.add(builder.toString());
                    }
                }
            }
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (String openDCName : openDCList) {
            // Each label ends with the platform line separator, so the dialog lists one contact
            // per line.
            stringBuilder.append(openDCName).append(System.getProperty("line.separator"));
        }

        String msg = stringBuilder.toString();

        mTotalDCCountTextview.setText(String.valueOf(doorContactCount));
        mDCStatusTextview.setText(String.valueOf(mDCOpenCount));

        // With no open contacts the tile shows OK and tapping it does nothing.
        if (mDCOpenCount == 0) {
            mDCStatusIcon.setImageResource(R.drawable.icon_status_ok);
            mDCStatusDot.setVisibility(View.INVISIBLE);
            mDashboardDoorContact.setOnClickListener(null);

        } else {
            mDCStatusIcon.setImageResource(R.drawable.icon_status_fault);
            mDCStatusDot.setVisibility(View.VISIBLE);

            // The listener captures msg as built by this call. The list only changes when this
            // method runs again.
            mDashboardDoorContact.setOnClickListener(view -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_dc_open_alert, null);
                TextView dcOpenCountTextview = dialogView.findViewById(R.id.dc_open_count);
                dcOpenCountTextview.setText(msg);
                builder.setView(dialogView);

                AlertDialog alertDialog = builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(true);
                getMDialogs().add(alertDialog);
                alertDialog.show();

            });
        }
    }

    /**
     * Computes the device tile from the local device list by counting five known fault status
     * strings. Any other status string is ignored.
     */
    private void updateDeviceStatusUI() {
        ArrayList<Device> devices = DevicesCenter.getInstace().getDevices();

        // Re-seeding every key with 0 on each call keeps counts from adding up across calls and
        // makes the later (int) casts safe.
        mFaultToCount.put("device_status.supervision_error", 0);
        mFaultToCount.put("device_status.tamper_open", 0);
        mFaultToCount.put("device_status.low_battery", 0);
        mFaultToCount.put("device_status.control_error", 0);
        mFaultToCount.put("device_status.ac_fail",0);

        mFaultCount = 0;

        for (Device device : devices) {
            for (String fault : device.getStatusFault()) {
                if (mFaultToCount.containsKey(fault)) {
                    int count = (int) mFaultToCount.get(fault);
                    mFaultToCount.put(fault, count + 1);
                    // Each matching fault adds one, so a device listing both low battery and
                    // tamper open adds 2 to mFaultCount.
                    mFaultCount += 1;
                }
            }
        }

        // The total counts every device, not only those with faults.
        mTotalDeviceCountTextview.setText(String.valueOf(devices.size()));

        if (mFaultCount == 0) {
            mDeviceStatusIcon.setImageResource(R.drawable.icon_status_ok);
            mDeviceStatusDot.setVisibility(View.INVISIBLE);
            mDashboardDeviceStatus.setOnClickListener(null);

        } else {
            mDeviceStatusIcon.setImageResource(R.drawable.icon_status_fault);
            mDeviceStatusDot.setVisibility(View.VISIBLE);
            mSupervisionFailureTextview.setText(String.valueOf(mFaultCount));

            mDashboardDeviceStatus.setOnClickListener(view -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_device_fault_alert, null);
                TextView sfTextview = dialogView.findViewById(R.id.supervision_fault);
                TextView tamperTextview = dialogView.findViewById(R.id.tamper_fault);
                TextView lbTextview = dialogView.findViewById(R.id.lb_fault);
                TextView cfTextview = dialogView.findViewById(R.id.control_fault);
                TextView acfailTextview = dialogView.findViewById(R.id.ac_fault);
                // Only nonzero categories overwrite their dialog text. Zero categories keep the
                // layout's default text.
                if (((int) mFaultToCount.get("device_status.supervision_error")) > 0) {
                    sfTextview.setText(String.valueOf(mFaultToCount.get("device_status.supervision_error")));
                }
                if (((int) mFaultToCount.get("device_status.tamper_open")) > 0) {
                    tamperTextview.setText(String.valueOf(mFaultToCount.get("device_status.tamper_open")));
                }
                if (((int) mFaultToCount.get("device_status.low_battery")) > 0) {
                    lbTextview.setText(String.valueOf(mFaultToCount.get("device_status.low_battery")));
                }
                if (((int) mFaultToCount.get("device_status.control_error")) > 0) {
                    cfTextview.setText(String.valueOf(mFaultToCount.get("device_status.control_error")));
                }
                if (((int) mFaultToCount.get("device_status.ac_fail")) > 0) {
                    acfailTextview.setText(String.valueOf(mFaultToCount.get("device_status.ac_fail")));
                }
                builder.setView(dialogView);

                AlertDialog alertDialog = builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(true);
                getMDialogs().add(alertDialog);
                alertDialog.show();
            });
        }
    }

    /**
     * Half a second is added before the integer division by 1000, so the countdown rounds to the
     * nearest second instead of truncating.
     */
    private static final int ANIMATION_MOVING = 500;

    private RelativeLayout loadingBlock;
    private ImageView loadingImage;
    private TextView loadingCountText;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, and
     * LoadingProcess reposts itself on it.
     */
    private Handler loadingTimerHandler = new Handler();
    /**
     * Static, so every instance shares the one animation that onCreateView most recently created.
     */
    private static RotateAnimation loadingAnimation;

    /**
     * Needs the loading views from onCreateView. Making the overlay clickable and focusable lets
     * it take touches meant for the views underneath while it is shown. The countdown runnable is
     * posted with no delay.
     */
    public void startLoading(int delayInSeconds) {

        loadingBlock.setVisibility(View.VISIBLE);
        loadingBlock.setClickable(true);
        loadingBlock.setFocusable(true);
        loadingImage.setImageResource(R.drawable.icon_countdown);
        loadingImage.setAnimation(loadingAnimation);
        loadingAnimation.start();
        loadingTimerHandler.postDelayed(new LoadingProcess(delayInSeconds), 0);

        GlobalInfo.INSTANCE.setSArmLoading(true);
    }

    /**
     * Hides the overlay, lets the mode-change fragment react, and clears the global arm-loading
     * flag.
     */
    public void stopLoading() {
        loadingBlock.setVisibility(View.GONE);
        modeChangeFragment.afterLoading();
        GlobalInfo.INSTANCE.setSArmLoading(false);
    }

    /**
     * Returns a new animation on each call that spins the view about its own centre, one turn per
     * 3000 ms, repeating until stopped.
     */
    public static RotateAnimation getRotateAnimation() {
        // 建立一個 RotateAnimation，後面分別代表 起點角度、終點角度、中心點X類型、中心點X數值、中心點Y類型、中心點Y數值。
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator lin = new LinearInterpolator(); //設定為線性（等速）旋轉
        rotateAnimation.setInterpolator(lin);
        rotateAnimation.setDuration(3000); //設定動畫時間
        rotateAnimation.setRepeatCount(Animation.INFINITE); //設定重複次數
        return rotateAnimation;
    }

    // 是指timer
    public class LoadingProcess implements Runnable {

        /**
         * Start time in milliseconds, fixed in the constructor and used to measure elapsed time on
         * each tick.
         */
        private long tmStart = 0;
        private int delayMS = 1 * 1000;
        /**
         * Starts at 100 so the first run always takes the counting branch rather than stopping at
         * once.
         */
        private long countdown = 100;
        private String nowStatus;

        // delay 為秒數，timer接收進來是毫秒數，所以*1000
        public LoadingProcess(int delay) {
            // With a delay of 0 the value is 0 and is raised to 1000 below, so the overlay still
            // shows for about a second.
            delayMS = delay * 1000;
            // timer下限值為1秒
            if (delayMS < 1000) {
                delayMS = 1000;
            }
            tmStart = System.currentTimeMillis();
            // Clears any leftover digit until the first tick writes the real value.
            loadingCountText.setText("");
        }

        /**
         * Ticks every 100 ms. For a delay of 3 s it shows 3 at start, and at 2600 ms elapsed (3000
         * - 2600 + 500) / 1000 = 0 shows "0". The next tick sees countdown <= 0 and stops, so the
         * overlay closes about 2.7 s after the start.
         */
        @Override
        public void run() {
            // 給定值比0還小那就解掉
            if (countdown <= 0) {

                stopLoading();
                // This branch does not repost, so removing pending callbacks ends the chain of
                // ticks.
                loadingTimerHandler.removeCallbacks(this);

            } else {
                // countdown 為：（delayMS - (現在時間 - tmStart) + 500）/ 1000
                countdown = (delayMS - (System.currentTimeMillis() - tmStart) +
                        ANIMATION_MOVING) / 1000;

                // Java long division truncates toward zero, so small negative remainders still
                // yield 0. The guard keeps any negative value off the screen.
                if (countdown >= 0) {
                    loadingCountText.setText(String.format("%d", countdown));
                }
                loadingTimerHandler.postDelayed(this, 100);
            }
        }
    }

}
