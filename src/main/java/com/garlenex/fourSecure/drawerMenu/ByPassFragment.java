/*
 * Shows a list of panel zones in one of two modes, picked by the launching intent. If the intent
 * carries a "fault_array" extra, each fault becomes a row with a checkbox, and pressing the
 * confirm button returns RESULT_OK to the caller. Otherwise the fragment fetches the panel device
 * list, and each row's checkbox posts that zone's bypass value. A successful post is followed by a
 * PUT command, and a failed one rolls the cached row back. The adapter picks its mode by whether
 * mBypassList is non-null, so fault mode relies on that list staying null.
 */
package com.garlenex.fourSecure.drawerMenu;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorELFlavor;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.flavor.FlavorMyZenoFlavor;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.Device;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.models.PanelCenter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ByPassFragment extends CommandFragment{
    /**
     * Fault rows keyed by their index in the intent's fault array, 0 to n-1, so the adapter can
     * look them up directly by position.
     */
    private SparseArray<Faults> mFaultsMap;
    /**
     * Rows from the PANEL_DEVICES response's "data" array, changed in place by doPostByPassDevice.
     * It stays null in fault mode, and becoming non-null switches the adapter into bypass mode.
     */
    private JSONArray mBypassList;

    private RecyclerView mRecyclerView;
    private ByPassAdapter mAdapter;

    /**
     * Captured when the fragment is constructed. setDeviceStatusAppearance and getFaultText index
     * into it by the adapter position.
     */
    final ArrayList<Device> devices = DevicesCenter.getInstace().getDevices();

    /**
     * Number of fault rows currently checked, compared with mFaultsMap.size() to decide whether
     * the confirm button is enabled.
     */
    private int mFautCheckCount = 0;
    private Button mButtonBypass;

    /**
     * Index of the row whose bypass change is in flight, or -1 when there is nothing to restore.
     * Only one pending change is held, so a second tap before the first reply replaces the saved
     * position and value.
     */
    private int mPendingBypassPosition = -1;
    /**
     * The row's "bypass" string as it was before the optimistic write, put back by
     * restorePendingBypass.
     */
    private String mPendingBypassValue;

    public static ByPassFragment newInstance(){
        return new ByPassFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bypass, container, false);

        mRecyclerView = rootView.findViewById(com.sicureasypoint.homeportal.sep.R.id.recycler_view);
        mAdapter = new ByPassAdapter();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // The extra's presence alone picks the mode, so even an empty list enters fault mode, with
        // zero rows.
        ArrayList faults = requireActivity().getIntent().getParcelableArrayListExtra("fault_array");

        if(faults != null){
            LinearLayout layout = rootView.findViewById(R.id.fault_block);
            Button buttonBack = rootView.findViewById(R.id.cancel_button);
            mButtonBypass = rootView.findViewById(R.id.bypass_button);
            layout.setVisibility(View.VISIBLE);

            // These two flavors label the confirm button OK instead of Bypass. The click action is
            // the same either way.
            if(FlavorFactory.getFlavorInstance() instanceof FlavorELFlavor || FlavorFactory.getFlavorInstance() instanceof FlavorMyZenoFlavor) {
                mButtonBypass.setText(R.string.v2_ok);
            }else{
                mButtonBypass.setText(R.string.v2_bypass);
            }

            mFaultsMap = new SparseArray<>();
            try {
                // The parcelable list is wrapped as a JSON array and element i is stored under key
                // i. If element i fails to parse, the loop stops, and the map keeps only keys 0 to
                // i-1.
                JSONArray array = new JSONArray(faults);
                for(int i=0; i<array.length(); i++){
                    Faults fault = new Faults(array.getJSONObject(i));
                    mFaultsMap.put(i, fault);
                }
            }catch (JSONException e){
                Helper.logExecptionStackTrace(e);
            }

            // The adapter is attached only after mFaultsMap is filled, because getItemCount reads
            // its size.
            mRecyclerView.setAdapter(mAdapter);

            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishCurrentActivity();
                }
            });

            mButtonBypass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result is set only while the button is enabled, which happens once every
                    // fault row is checked.
                    if(mButtonBypass.isEnabled()) {
                        getActivity().setResult(Activity.RESULT_OK);
                        finishCurrentActivity();
                    }
                }
            });
        }else{
            // In bypass mode no adapter is attached until the device list arrives.
            doGetByPassDevice();
        }
        return rootView;
    }

    /**
     * Posts an empty body to PANEL_DEVICES. On a successful response it stores "data" and attaches
     * the adapter, so rows render only from then on. The error listener adds nothing to its base
     * class.
     */
    private void doGetByPassDevice(){
        JSONObject rootJsonObject = new JSONObject();

        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_DEVICES(), GlobalInfo.INSTANCE.getSToken(), rootJsonObject,
                new VolleyResponseListener(this, true) {
                    @Override
                    public void onResponseExecute(JSONObject response, CommandFragment fragment) {
                        if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                            try {
                                ByPassFragment bypassFrag = (ByPassFragment)fragment;
                                // Replaces any earlier list. Rows are bound straight from these
                                // JSON objects, not from copies.
                                mBypassList = response.getJSONArray("data");
                                mRecyclerView.setAdapter(mAdapter);
                            }catch (JSONException e){
                                Helper.logExecptionStackTrace(e);
                            }
                        }
                    }
                },
                new VolleyErrorListener(this, true, HomePortalCommands.INSTANCE.getPANEL_DEVICES()){
                    @Override
                    public void onErrorExecute(VolleyError error, CommandFragment fragment) {

                    }
                }, true, null);
    }

    /**
     * Sends one zone's bypass state. It also writes the new value into the cached row before the
     * request goes out, and restores the earlier value if the request fails.
     */
    private void doPostByPassDevice(final BypassTagInfo deviceInfo, String isBypass){
        JSONObject rootJsonObj = new JSONObject();

        try{
            rootJsonObj.put("area", deviceInfo.mArea);
            rootJsonObj.put("zone", deviceInfo.mZone);
            rootJsonObj.put("device_sid", deviceInfo.mDeviceId);
            //1:bypass   0:unbypass
            rootJsonObj.put("bypass", isBypass);

            // Optimistic update: the cached row changes before sending, so a rebind already shows
            // the new state, and the old value is kept for rollback.
            JSONObject row = (JSONObject)mBypassList.get(deviceInfo.mPosition);
            mPendingBypassValue = row.optString("bypass");
            mPendingBypassPosition = deviceInfo.mPosition;
            row.put("bypass", isBypass);

        } catch (JSONException e){
            Helper.logExecptionStackTrace(e);
        }

        // The reply and any error go to the static listener classes below, which call back into
        // the fragment they are given.
        sendRESTCommand(HomePortalCommands.INSTANCE.getSET_DEVICES_POST(), GlobalInfo.INSTANCE.getSToken(), rootJsonObj,
                new PostBypassResponseListener(this, true),
                new PostBypassErrorListener(this, true),
                true, null);
    }

    /**
     * Rolls back the single pending change. It writes the saved value back, rebinds that row so
     * its checkbox matches, then clears the marker so a repeated call does nothing.
     */
    private void restorePendingBypass(){
        if(mPendingBypassPosition < 0) return;
        try{
            ((JSONObject)mBypassList.get(mPendingBypassPosition)).put("bypass", mPendingBypassValue);
        } catch (JSONException e){
            Helper.logExecptionStackTrace(e);
        }
        mAdapter.notifyItemChanged(mPendingBypassPosition);
        mPendingBypassPosition = -1;
    }

    /**
     * Called after a successful bypass POST. It sends an empty body to PANEL_DEVICE_PUT and only
     * checks the reply for a server error toast.
     */
    private void doPutByPassDevice(){
        JSONObject rootJsonObject = new JSONObject();

        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_DEVICE_PUT(), GlobalInfo.INSTANCE.getSToken(), rootJsonObject,
                new VolleyResponseListener(this, true) {
                    @Override
                    public void onResponseExecute(JSONObject response, CommandFragment fragment) {
                        CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
                    }
                },
                new VolleyErrorListener(this, true, HomePortalCommands.INSTANCE.getPANEL_DEVICE_PUT()){
                    @Override
                    public void onErrorExecute(VolleyError error, CommandFragment fragment) {

                    }
                }, false, null);
    }

    /**
     * Builds a row label: a non-empty "name" wins; otherwise the zone number "no" is used,
     * prefixed with the area only when the panel's area count is not 1. For example, name "", area
     * "2" and no "5" on a two-area panel give the area string + "2 " + the zone string + "5".
     * Returns null if a key it needs is missing.
     */
    private String getStrNameOrAreaZone(JSONObject obj){
        String resultStr = null;
        try {
            String name = obj.getString("name");
            if(name != null && !name.equals("")){
                resultStr = name;
            }else{
                if(PanelCenter.Companion.getInstace().getPanel().getMNumberOfAreas() != 1){
                    String areaStr = obj.getString("area");
                    String zoneStr = obj.getString("no");
                    resultStr = getResources().getString(R.string.v2_area) + areaStr + " " +
                            getResources().getString(R.string.v2_zone) + zoneStr;
                }else{
                    String zoneStr = obj.getString("no");
                    resultStr = getResources().getString(R.string.v2_zone) + zoneStr;
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return resultStr;
    }

    public class ByPassAdapter extends RecyclerView.Adapter<ByPassAdapter.ViewHolder>{

        /**
         * Positions of checked fault rows, so a recycled holder is bound with the right check
         * state.
         */
        private ArrayList<Integer> mSelectedIndexList = new ArrayList<>();

        public class ViewHolder extends RecyclerView.ViewHolder{
            private TextView mDeviceName, mDeviceFault, mDevice;
            private CheckBox mCheckBox;
            private LinearLayout mFaultColor;

            public ViewHolder(View itemView) {
                super(itemView);

                mDeviceName = (TextView)itemView.findViewById(R.id.device_name);
                mDeviceFault = (TextView)itemView.findViewById(R.id.device_fault);
                mCheckBox = itemView.findViewById(R.id.check_bypass);
                mFaultColor = itemView.findViewById(R.id.fault_color);
                mDevice = (TextView)itemView.findViewById(R.id.device_name_center);
            }
        }

        @Override
        public ByPassAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.bypass_list_row, parent, false);
            ByPassAdapter.ViewHolder viewHolder = new ByPassAdapter.ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Mode switch: bypass rows once the device list has loaded, fault rows otherwise.
            if(mBypassList != null){
                // Empty defaults keep the tag and checkbox code running when a key is missing. A
                // missing "bypass" shows as unchecked.
                String areaTag = "", zoneTag = "", deviceIdTag = "", bypassStatus = "";
                try {
                    holder.mDeviceName.setText(getStrNameOrAreaZone((JSONObject)mBypassList.get(position)));
                    holder.mDevice.setText(getStrNameOrAreaZone((JSONObject)mBypassList.get(position)));
                    areaTag = ((JSONObject)mBypassList.get(position)).getString("area");
                    zoneTag = ((JSONObject)mBypassList.get(position)).getString("no");
                    deviceIdTag = ((JSONObject)mBypassList.get(position)).getString("device_id");
                    bypassStatus = ((JSONObject)mBypassList.get(position)).getString("bypass");
                }catch (JSONException e){
                    e.printStackTrace();
                }

                // Only the exact string "1" counts as bypassed. Any other value, including "",
                // shows unchecked.
                if(bypassStatus.equals("1")){
                    holder.mCheckBox.setChecked(true);
                }else{
                    holder.mCheckBox.setChecked(false);
                }

                setDeviceStatusAppearance(holder, position);

                // The tag carries the row's position and ids to the click handler. It is reset on
                // every bind, so a recycled holder posts for its current row.
                holder.mCheckBox.setTag(new BypassTagInfo(position, areaTag, zoneTag, deviceIdTag));
                holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // By the time onClick runs, the click has already toggled the box, so
                        // checked means request bypass "1" and unchecked means "0".
                        Boolean checked = ((CheckBox)v).isChecked();

                        BypassTagInfo deviceInfo = (BypassTagInfo)holder.mCheckBox.getTag();
                        if(checked){
                            doPostByPassDevice(deviceInfo, "1");
                        }else{
                            doPostByPassDevice(deviceInfo, "0");
                        }
                    }
                });
            }else{
                // Visibility is reset first because holders are recycled from rows that may have
                // shown the two-line layout.
                initViewHolder(holder);
                final Faults fault = mFaultsMap.get(position);

                holder.mFaultColor.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.outOfOrderListRowBackgoundColor));
                // Faults without a "type" key show only their fault text in the centred view.
                // Device faults show a name, or "zone" plus the zone number, with the fault text
                // on a second line.
                if(!fault.isDeviceFault()){
                    holder.mDevice.setText(fault.mFault);
                    holder.mDevice.setTextColor(ContextCompat.getColor(getContext(), R.color.outOfOrderColorDeviceNameColor));
                }else{
                    holder.mDevice.setVisibility(View.GONE);
                    holder.mDeviceName.setVisibility(View.VISIBLE);
                    holder.mDeviceFault.setVisibility(View.VISIBLE);
                    holder.mDeviceName.setTextColor(ContextCompat.getColor(getContext(), R.color.outOfOrderColorDeviceNameColor));
                    holder.mDeviceFault.setTextColor(ContextCompat.getColor(getContext(), R.color.outOfOrderColorDeviceNameColor));
                    if(!fault.mName.equals("")){
                        holder.mDeviceName.setText(fault.mName);
                    }else{
                        String resStr = UIHelper.INSTANCE.getResString(R.string.v2_zone) + " " + fault.mZone;
                        holder.mDeviceName.setText(resStr);
                    }

                    holder.mDeviceFault.setText(fault.mFault);
                }

                holder.mCheckBox.setOnClickListener((v) -> {
                    if(((CheckBox)v).isChecked()){
                        mSelectedIndexList.add(position);
                        mFautCheckCount ++;
                        // The button turns on only when every fault row is checked; for example,
                        // three faults need three checks. Unchecking any row turns it off again.
                        if(mFautCheckCount == mFaultsMap.size()){
                            mButtonBypass.setEnabled(true);
                        }
                    }else{
                        mSelectedIndexList.remove(Integer.valueOf(position));
                        mFautCheckCount --;
                        if(mFautCheckCount != mFaultsMap.size()){
                            mButtonBypass.setEnabled(false);
                        }
                    }
                });
                // setChecked does not fire the click listener, so restoring the check state leaves
                // mFautCheckCount unchanged.
                holder.mCheckBox.setChecked(mSelectedIndexList.contains(position));
            }
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            // Uses the same mode switch as onBindViewHolder.
            int size = 0;
            if(mBypassList != null){
                size = mBypassList.length();
            }else{
                size = mFaultsMap.size();
            }
            return size;
        }

        private void initViewHolder(ViewHolder viewHolder){
            viewHolder.mDevice.setVisibility(View.VISIBLE);
            viewHolder.mDeviceName.setVisibility(View.GONE);
            viewHolder.mDeviceFault.setVisibility(View.GONE);
        }
    }

    /**
     * Colours a bypass row from the DevicesCenter entry at the same index. Any status fault gives
     * the fault background and the two-line layout with the fault list; no faults give the plain
     * background and a single centred label. All styling is skipped when the flavor hides faults
     * and the service plan level is "0".
     */
    private void setDeviceStatusAppearance(final ByPassAdapter.ViewHolder holder, int position){
        final ArrayList<String> faultArray = devices.get(position).getStatusFault();
        if(!(FlavorFactory.getFlavorInstance().hideFaultAccordingToServicePlan() && GlobalInfo.INSTANCE.getSServicePlanLevel().equals("0"))) {
            if (faultArray.size() != 0) {
                holder.mFaultColor.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.outOfOrderListRowBackgoundColor));
                holder.mDeviceName.setTextColor(ContextCompat.getColor(getContext(), R.color.outOfOrderColorDeviceNameColor));
                holder.mDeviceFault.setTextColor(ContextCompat.getColor(getContext(), R.color.outOfOrderColorDeviceNameColor));

                holder.mDeviceName.setVisibility(View.VISIBLE);
                holder.mDeviceFault.setVisibility(View.VISIBLE);
                holder.mDevice.setVisibility(View.GONE);

                holder.mDeviceFault.setText(getFaultText(position));
            } else {
                holder.mFaultColor.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.listRowBackgoundColor));

                holder.mDevice.setVisibility(View.VISIBLE);
                holder.mDeviceName.setVisibility(View.GONE);
                holder.mDeviceFault.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps known status-fault keys to localised strings and joins them with " , ", dropping
     * unknown keys. For example, low_battery plus ac_fail give those two strings joined, while an
     * empty or all-unknown list gives "".
     */
    private String getFaultText(int position){
        String faultText = "";
        if(devices != null) {
            final ArrayList<String> faultItemNames = new ArrayList<>();
            for (int i = 0; i < devices.get(position).getStatusFault().size(); i++) {
                String faultName = devices.get(position).getStatusFault().get(i);
                switch (faultName) {
                    case "device_status.tamper_open":
                        faultItemNames.add(getResources().getString(R.string.v2_de_fault_tamper_open));
                        break;

                    case "device_status.supervision_error":
                        faultItemNames.add(getResources().getString(R.string.v2_de_fault_supervision_error));
                        break;

                    case "device_status.low_battery":
                        faultItemNames.add(getResources().getString(R.string.v2_de_fault_low_battery));
                        break;

                    case "device_status.control_error":
                        faultItemNames.add(getResources().getString(R.string.v2_de_fault_control_error));
                        break;

                    case "device_status.ac_fail":
                        faultItemNames.add(getResources().getString(R.string.v2_de_fault_ac_failure));
                        break;

                    default:
                        break;
                }
            }
            faultText = TextUtils.join(" , ", faultItemNames);
        }

        return faultText;
    }

    /**
     * Snapshot of one bypass row taken at bind time and read back when that row's checkbox is
     * clicked.
     */
    private class BypassTagInfo{
        public String mArea, mZone;
        private String mDeviceId;
        private int mPosition;

        private BypassTagInfo(int position, String area, String zone, String deviceId){
            this.mArea = area;
            this.mZone = zone;
            this.mDeviceId = deviceId;
            this.mPosition = position;
        }
    }


    /**
     * One entry from the fault_array extra.
     */
    private class Faults{
        private String mArea, mZone, mDeviceID;
        private String mName, mFault;
        private String mType, mTypeNo;

        private Faults(JSONObject data){
            try {
                // A one-key object is treated as a general fault carrying only "fault". Larger
                // objects also read area, zone, device id, name and type number, and optString
                // yields "" for any that are missing.
                if(data.length()>1) {
                    mFault = data.getString("fault");
                    mArea = data.optString("area");
                    mZone = data.optString("zone");
                    mDeviceID = data.optString("device_id");
                    mName = data.optString("name");
                    if (data.has("type")) {
                        mType = data.getString("type");
                    }
                    mTypeNo = data.optString("type_no");
                }else{
                    mFault = data.getString("fault");
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        private boolean isDeviceFault(){
            // A fault counts as a device fault exactly when its data had a "type" key.
            return mType == null ? false:true;
        }
    }


    /**
     * Static, so it holds no implicit reference to the outer fragment; the fragment arrives as the
     * callback argument instead.
     */
    private static class PostBypassResponseListener extends VolleyResponseListener{

        private PostBypassResponseListener(CommandFragment fragment, boolean showPleaseWaitDialog) {
            super(fragment, showPleaseWaitDialog);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            boolean success = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
            ByPassFragment bypassFrag = (ByPassFragment)fragment;
            // Success chains the PUT command, and a server error reply restores the optimistic
            // value.
            if (success) {
                bypassFrag.doPutByPassDevice();
            } else {
                bypassFrag.restorePendingBypass();
            }
        }
    }

    /**
     * Request failures also roll back the pending row, so the checkbox returns to its earlier
     * state.
     */
    private static class PostBypassErrorListener extends VolleyErrorListener{

        private PostBypassErrorListener(CommandFragment fragment, boolean showPleaseWaitDialog) {
            super(fragment, showPleaseWaitDialog, HomePortalCommands.INSTANCE.getSET_DEVICES_POST());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
            ((ByPassFragment)fragment).restorePendingBypass();
        }
    }
}
