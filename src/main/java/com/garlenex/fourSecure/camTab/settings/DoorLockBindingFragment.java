/*
 * Lets the user pick which lock-type devices the camera named by the "macID" intent extra is bound
 * to, shown as a checkbox list. onCreateView builds mDeviceList from DevicesCenter and, for a
 * relay-capable vdp3 panel, puts a synthetic relay entry first. Each onResume fetches the camera's
 * current door_lock_list, and setBindingList turns it into mBindingList before the adapter is
 * refreshed. Checkbox clicks add or remove SIDs in mBindingList, the state shared by the adapter,
 * the listeners and the submit step. Submit posts that list as one comma-joined string; the
 * activity closes when the server reports success, and a failed request shows a toast.
 */
package com.garlenex.fourSecure.camTab.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.Device;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.models.PanelCenter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoorLockBindingFragment extends CommandFragment {
    /**
     * Rows in display order, where the index is the adapter position; when isSupportRelay is true
     * the relay entry sits at index 0.
     */
    private ArrayList<Device> mDeviceList;
    private RecyclerView mRecyclerView;
    private DoorlockAdapter mAdapter;

    private String mMacID;
    private String mBinding;
    /**
     * SIDs that are currently checked; submit sends them in this order.
     */
    private ArrayList<String> mBindingList;
    private String BINDING_DEVICE = "1";
    private String UNBINDING_DEVICE = "0";
    /**
     * Set only when the relay row was inserted, so the adapter knows that position 0 is that row.
     */
    private boolean isSupportRelay;

    /**
     * Snapshot of one row's position, area, zone and SID, attached to its checkbox as the tag.
     */
    private class DoorLockTagInfo {
        public String mArea;
        public String mZone;
        public String mDeviceId;
        public int mPosition;

        public DoorLockTagInfo(int position,String area , String zone,String deviceId) {
            this.mArea = area;
            this.mZone = zone;
            this.mDeviceId = deviceId;
            mPosition = position;
        }
    }

    public DoorLockBindingFragment() {
        super();
        mDeviceList = new ArrayList<>();
        mBindingList = new ArrayList<>();
        isSupportRelay = false;


    }

    public static DoorLockBindingFragment newInstance() {
        return new DoorLockBindingFragment();
    }




    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_doorlockbinding, container, false);

        mRecyclerView = view.findViewById(R.id.recycler_view);

        mAdapter = new DoorlockAdapter(getActivity());
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        Intent intent = getActivity().getIntent();
        // The camera MAC serves both as the SID for the panel lookup below and as ipcam_mac in
        // both requests.
        mMacID = intent.getStringExtra("macID");

        Button submitButton = view.findViewById(R.id.submit_button);
        Button cancelButton = view.findViewById(R.id.cancel_button);

        ArrayList<Device> devices = DevicesCenter.getInstace().getDevices();

        // Because && binds tighter than ||, the DIO52 mode check applies only to dio52_do: a
        // dio52_do in mode "3" is skipped, while dido50 and both door-lock types are taken in any
        // mode.
        for (int i = 0; i < devices.size(); i++){
            Device device = devices.get(i);
            if (device.getType().equals("device_type.dido50") || device.getType().equals("device_type.door_lock") || device.getType().equals("device_type.door_lock_secure") ||
                    device.getType().equals("device_type.dio52_do") && !device.getDIO52Mode().equals("3")){
                mDeviceList.add(device);
            }
        }

        Device panel = DevicesCenter.getInstace().getDeviceBySID(mMacID);

        if (panel.getSupportHwRelay() && panel.getType().equals("device_type.vdp3") ){
            isSupportRelay = true;
            // The relay entry starts from an empty JSON object and is then filled in; its SID is
            // the camera MAC itself, so checking it puts the camera's own MAC into door_lock_list.
            Device device = new Device(new JSONObject());
            device.setArea("0");
            device.setZone("0");
            device.setSid(mMacID);
            device.setName("VDP3 relay");
            device.setType("device_type.vdp3");
            // Both branches leave the relay entry at index 0, which onBindViewHolder depends on
            // when it checks position == 0.
            if (mDeviceList.size() == 0 )
                mDeviceList.add(device);
            else
                mDeviceList.add(0,device);
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPostIPCamSetting();

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCurrentActivity();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching here reloads the checked state each time the screen resumes; setBindingList
        // clears mBindingList first, so any unsent checkbox changes are replaced by the server's
        // list.
        doGetIPCAM_Setting();
    }


    /**
     * Uses the device name, or a label built from area and zone when the name is null or empty.
     * For example, area "2" and zone "5" give the v2_area text + "2 " + the v2_zone text + "5"
     * when the panel has several areas, or just the v2_zone text + "5" when it has one.
     */
    private String getStrNameOrAreaZone(Device device) {
        String strNameOrAreaZone = device.getName();
        if (strNameOrAreaZone == null || strNameOrAreaZone.equals("")) {
            int number_of_area = PanelCenter.Companion.getInstace().getPanel().getMNumberOfAreas();
            // Any area count other than 1, including 0, takes the branch that shows the area.
            if (number_of_area != 1) {
                String area = device.getArea();
                String zone = device.getZone();


                strNameOrAreaZone = getResources().getString(R.string.v2_area) + area + " "
                        + getResources().getString(R.string.v2_zone) + zone;
            } else {
                String zone = device.getZone();
                strNameOrAreaZone = getResources().getString(R.string.v2_zone) + zone;
            }
        }

        return strNameOrAreaZone;
    }

    private void doPostIPCamSetting() {
        JSONObject param = new JSONObject();
        String doorlockList = "";

        // The last SID gets no trailing comma, so ["A","B","C"] becomes "A,B,C"; an empty list
        // sends "", which unbinds everything.
        if (mBindingList.size() != 0){
            for(int i = 0; i < mBindingList.size(); i++){
                if ( i != mBindingList.size() -1){
                    doorlockList += mBindingList.get(i) + ",";
                }else {
                    doorlockList += mBindingList.get(i) ;
                }
            }
        }

        try {
            param.put("ipcam_mac", mMacID);
            param.put("door_lock_list", doorlockList);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        // On success the response listener closes the activity; on a failed request the error
        // listener shows a toast.
        sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_SETTING(),
                GlobalInfo.INSTANCE.getSToken(),
                param,
                new PostDoorLockResponseListener(this,true),
                new PostDoorLockErrorListener(this,true),
                true, null);
    }



    private void doGetIPCAM_Setting() {
        JSONObject param = new JSONObject();
        try {
            param.put("ipcam_mac", mMacID);
        } catch (JSONException e) {
            LogUtils.INSTANCE.d("climax.4secure", e.getMessage());
        }

        // The response listener fills mBindingList and redraws the rows; the error listener adds
        // no handling of its own.
        sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_DEVICE(),
                GlobalInfo.INSTANCE.getSToken(),
                param,
                new IPCAM_DEVICEResponseListener(this,true),
                new IPCAM_DEVICEErrorListener(this,true),
                true, null);
    }

    /**
     * The bound SIDs of the listed devices, from door_lock_list text like "[a,b]" or "a,b", so
     * that locks in rows never scrolled into view stay bound on Submit.
     */
    private void setBindingList(String binding) {
        mBindingList.clear();
        // Removing the brackets and trimming each piece turns "[A, B]" into "A" and "B".
        for (String item : binding.replace("[", "").replace("]", "").split(",")) {
            String sid = item.trim();
            // Empty pieces, as from "" or "[]", are skipped. Duplicates are skipped too, because
            // ArrayList.remove in the checkbox listener drops only the first match, and a second
            // copy would keep an unchecked SID in the list.
            if (sid.isEmpty() || mBindingList.contains(sid)) continue;
            // SIDs that match no listed device are dropped, so the next submit will not send them
            // back.
            for (Device device : mDeviceList) {
                if (sid.equals(device.getSid())) {
                    mBindingList.add(sid);
                    break;
                }
            }
        }
    }

    /**
     * One row per mDeviceList entry, each with a checkbox that reads and writes mBindingList.
     */
    public class DoorlockAdapter extends RecyclerView.Adapter<DoorlockAdapter.ViewHolder> {
        private Context mContext;


        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        public DoorlockAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public DoorlockAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new view.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.device_list_row_multi, parent, false);
            return new DoorlockAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final DoorlockAdapter.ViewHolder holder, final int position) {

            // Holders are recycled, so text colours are reset before each bind.
            resetViewHolder(holder);
            if (mDeviceList != null) {
                int typeIconResourceID = UIHelper.INSTANCE.mapTypeToDeviceIconResourceID(mDeviceList.get(position));

                holder.mImage.setImageResource(typeIconResourceID);
                // Set device icon image




                String area , zone , sid;
                // The relay row shows its raw name and hides the area text and icon block. Other
                // rows set both back to visible, because a recycled holder may last have shown the
                // relay row.
                if (isSupportRelay && position == 0){
                    holder.mDeviceName.setText(mDeviceList.get(position).getName());
                    area = mDeviceList.get(position).getArea();
                    zone = mDeviceList.get(position).getZone();
                    sid = mDeviceList.get(position).getSid();
                    // Relay row: hide area and icon block
                    holder.mAreaType.setVisibility(View.GONE);
                    holder.mIconBlock.setVisibility(View.GONE);
                }
                else{
                    // Set device name
                    holder.mDeviceName.setText(UIHelper.INSTANCE.getDeviceNameOrZone(mDeviceList.get(position)));
                    area = mDeviceList.get(position).getArea();
                    zone = mDeviceList.get(position).getZone();
                    sid = mDeviceList.get(position).getSid();

                    // Get device type
                    String deviceType = UIHelper.INSTANCE.getDeviceTypeString(mDeviceList.get(position));

                    // Find device
                    Device device = DevicesCenter.getInstace().getDeviceBySID(sid);
                    // Area and type text are set only when the SID resolves to a device in
                    // DevicesCenter.
                    if (device != null) {
                        holder.mAreaType.setText(UIHelper.INSTANCE.getAreaName(device));
                        holder.mDeviceType.setText(deviceType);
                    }
                    holder.mAreaType.setVisibility(View.VISIBLE);
                    holder.mIconBlock.setVisibility(View.VISIBLE);
                }


                // Set binding: mBindingList holds the bound SIDs, filled from the server's list
                holder.mCheckBox.setChecked(mBindingList.contains(sid));

                // Assign tag to checkbox
                holder.mCheckBox.setTag(new DoorLockBindingFragment.DoorLockTagInfo(position ,area, zone,sid));

                // A new listener is set on every bind, capturing this bind's position, so a click
                // always updates the SID of the row currently shown.
                holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean checked = ((CheckBox) v).isChecked();

                        DoorLockTagInfo tag = (DoorLockTagInfo) holder.mCheckBox.getTag();

                        if (checked)
                            mBindingList.add(mDeviceList.get(position).getSid());
                        else
                            mBindingList.remove(mDeviceList.get(position).getSid());

                    }

                });
            }
        }

        private void resetViewHolder(final DoorlockAdapter.ViewHolder holder) {
            int normalColor = ContextCompat.getColor(mContext, R.color.generalTextColor);
            holder.mDeviceName.setTextColor(normalColor);
            holder.mAreaType.setTextColor(normalColor);
        }


        // Return the size of your mDeviceList (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // A null list shows no rows.
            return (mDeviceList != null) ? mDeviceList.size() : 0;
        }

        // Provide a reference to the views for each data item
        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView mDeviceName;
            private TextView mAreaType;
            private TextView mDeviceFault;
            private TextView mDeviceType;
            private ImageView mImage;
            private LinearLayout mFaultColor;
            private CheckBox mCheckBox;
            private View mIconBlock;

            public ViewHolder(View v) {
                super(v);
                mDeviceName = v.findViewById(R.id.name_text_view);
                mCheckBox = v.findViewById(R.id.checkbox);
                mAreaType = v.findViewById(R.id.area_type_text_view);
                mIconBlock = v.findViewById(R.id.icon_block);
                mImage = v.findViewById(R.id.icon_image_view);
                mDeviceType = v.findViewById(R.id.device_type_text_view);
            }
        }


    }

    /**
     * Handles the IPCAM_DEVICE reply and applies the server's door_lock_list only when the command
     * check reports success.
     */
    private static class IPCAM_DEVICEResponseListener extends VolleyResponseListener {

        public IPCAM_DEVICEResponseListener(CommandFragment fragment, boolean cancel) {
            super(fragment, cancel);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            boolean success = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
            DoorLockBindingFragment df = (DoorLockBindingFragment) fragment;
            if(success) {
                try {
                    JSONArray  data = response.getJSONArray("data");
                    // Only the first element of data is read; a missing or empty array throws, is
                    // logged by the catch below, and leaves mBindingList as it was.
                    JSONObject  obj = data.getJSONObject(0);
                    df.mBinding = obj.optString("door_lock_list");
                    df.setBindingList(df.mBinding);
                    // Redraws every row so the checkboxes pick up the new mBindingList.
                    df.mAdapter.notifyDataSetChanged();


                } catch (Exception e) {
                    Helper.logExecptionStackTrace(e);
                }
            }
        }
    }


    /**
     * A failed fetch leaves the checkboxes in their current state; nothing beyond the base
     * listener runs.
     */
    private static class IPCAM_DEVICEErrorListener extends VolleyErrorListener {

        public IPCAM_DEVICEErrorListener(CommandFragment fragment, boolean cancel) {
            super(fragment, cancel, HomePortalCommands.INSTANCE.getIPCAM_DEVICE());
        }
        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {

        }
    }

    /**
     * Closes the screen once the server accepts the new door_lock_list; a rejected command leaves
     * it open.
     */
    private static class PostDoorLockResponseListener extends VolleyResponseListener {

        public PostDoorLockResponseListener(CommandFragment fragment, boolean cancel) {
            super(fragment, cancel);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {

            boolean success = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response);
            DoorLockBindingFragment df = (DoorLockBindingFragment) fragment;
            if(success) {
                df.finishCurrentActivity();
            }
        }
    }

    /**
     * Reports a failed IPCAM_SETTING request with a long toast and keeps the screen open so the
     * user can retry.
     */
    private static class PostDoorLockErrorListener extends VolleyErrorListener {

        public PostDoorLockErrorListener(CommandFragment fragment, boolean cancel) {
            super(fragment, cancel, HomePortalCommands.INSTANCE.getIPCAM_SETTING());
        }
        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {

            DoorLockBindingFragment df = (DoorLockBindingFragment) fragment;
            Toast.makeText(df.getContext(), df.getResources().getString(R.string.v2_mg_command_error_control_failed),
                    Toast.LENGTH_LONG).show();
        }
    }

}
