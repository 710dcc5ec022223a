/*
 * Builds the shutter choice list once per view from DevicesCenter, then on every resume asks the
 * server for the camera's current binding and ticks the matching row. mDeviceList and mSelectedSid
 * are shared by the adapter, which edits the choice, and by the static response listeners, which
 * reach them through the fragment cast. Submit sends mSelectedSid as it stands, and only a
 * response that passes the server check closes the screen. A network failure while posting shows a
 * toast and leaves the screen open.
 */
package com.garlenex.fourSecure.camTab.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.Device;
import com.garlenex.fourSecure.models.DevicesCenter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lets the user pick the one roller shutter that the camera's full view controls (its up, stop
 * and down buttons). The camera's MAC arrives as the "macID" intent extra; the current choice is
 * the camera's rolling_door_list (IPCAM_DEVICE) and the new one is posted the same way
 * (IPCAM_SETTING), "" for none. Built like DoorLockBindingFragment, with single choice.
 */
public class RollerShutterFragment extends CommandFragment {
    private final ArrayList<Device> mDeviceList = new ArrayList<>();
    private ShutterAdapter mAdapter;
    private String mMacID;
    /** The SID of the chosen shutter, "" for none. */
    private String mSelectedSid = "";

    public static RollerShutterFragment newInstance() {
        return new RollerShutterFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_doorlockbinding, container, false);
        // Both requests send this MAC as ipcam_mac.
        mMacID = requireActivity().getIntent().getStringExtra("macID");

        // Cleared first because onCreateView runs again whenever the view is recreated; without it
        // each shutter would be listed once more every time.
        mDeviceList.clear();
        for (Device device : DevicesCenter.getInstace().getDevices()) {
            // Shutters and window coverings both count as choices; the rows keep the order in
            // which DevicesCenter returns the devices.
            if (Device.TYPE_SHUTTER.equals(device.getType()) || Device.TYPE_WINDOW_COVERING.equals(device.getType())) {
                mDeviceList.add(device);
            }
        }

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new ShutterAdapter();
        recyclerView.setAdapter(mAdapter);

        Button submitButton = view.findViewById(R.id.submit_button);
        Button cancelButton = view.findViewById(R.id.cancel_button);
        // Posts whatever is ticked at the moment, even if the current setting has not yet arrived
        // from the server.
        submitButton.setOnClickListener(v -> doPostIPCamSetting());
        // Cancel closes the screen without posting anything.
        cancelButton.setOnClickListener(v -> finishCurrentActivity());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so coming back to the screen reloads the server's choice and
        // replaces any tick that was not submitted.
        doGetIPCamSetting();
    }

    private void doGetIPCamSetting() {
        JSONObject param = new JSONObject();
        try {
            // A JSONException is only logged; the request is still sent with whatever fields were
            // put.
            param.put("ipcam_mac", mMacID);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }
        sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_DEVICE(), GlobalInfo.INSTANCE.getSToken(), param,
                new IPCamDeviceResponseListener(this), new IPCamDeviceErrorListener(this), true, null);
    }

    private void doPostIPCamSetting() {
        JSONObject param = new JSONObject();
        try {
            param.put("ipcam_mac", mMacID);
            // A sid binds that one shutter; "" clears the binding, e.g. after the user unticks the
            // only ticked row.
            param.put("rolling_door_list", mSelectedSid);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }
        sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_SETTING(), GlobalInfo.INSTANCE.getSToken(), param,
                new PostShutterResponseListener(this), new PostShutterErrorListener(this), true, null);
    }

    /**
     * An inner (non-static) class because every bind reads the fragment's mDeviceList and
     * mSelectedSid.
     */
    private class ShutterAdapter extends RecyclerView.Adapter<ShutterAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_row_multi, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
            final Device device = mDeviceList.get(position);
            holder.mImage.setImageResource(UIHelper.INSTANCE.mapTypeToDeviceIconResourceID(device));
            holder.mDeviceName.setText(UIHelper.INSTANCE.getDeviceNameOrZone(device));
            holder.mAreaType.setText(UIHelper.INSTANCE.getAreaName(device));
            holder.mDeviceType.setText(UIHelper.INSTANCE.getDeviceTypeString(device));
            holder.mIconBlock.setVisibility(View.VISIBLE);
            // The tick is derived from mSelectedSid on every bind, so a recycled holder never
            // keeps the tick of the row it showed before.
            holder.mCheckBox.setChecked(device.getSid().equals(mSelectedSid));
            holder.mCheckBox.setOnClickListener(v -> {
                // One shutter at most: ticking one unticks the others, unticking leaves none.
                mSelectedSid = ((CheckBox) v).isChecked() ? device.getSid() : "";
                // The whole list is rebound so the row that was ticked before clears too; e.g.
                // with A selected, ticking B sets mSelectedSid to B's sid and A redraws unticked.
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return mDeviceList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView mDeviceName;
            final TextView mAreaType;
            final TextView mDeviceType;
            final ImageView mImage;
            final CheckBox mCheckBox;
            final View mIconBlock;

            ViewHolder(View v) {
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

    /** Reads rolling_door_list of the first "data" element; a shutter no longer listed is dropped. */
    private static class IPCamDeviceResponseListener extends VolleyResponseListener {
        IPCamDeviceResponseListener(CommandFragment fragment) {
            super(fragment, true);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            // When the check fails, the method stops here and the previous choice stays as it was.
            if (!CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) return;
            RollerShutterFragment f = (RollerShutterFragment) fragment;
            JSONArray data = response.optJSONArray("data");
            JSONObject obj = data == null ? null : data.optJSONObject(0);
            // A missing or empty data array also leaves the current choice unchanged.
            if (obj == null) return;
            // optString yields "" when the key is absent; trimming lets a value padded with spaces
            // still match a sid.
            String sid = obj.optString("rolling_door_list").trim();
            // Reset first, then kept only if some listed device has that sid; e.g. a server value
            // of a device that is not a shutter leaves "", and the next submit would send "" for
            // the binding.
            f.mSelectedSid = "";
            for (Device device : f.mDeviceList) {
                if (device.getSid().equals(sid)) f.mSelectedSid = sid;
            }
            f.mAdapter.notifyDataSetChanged();
        }
    }

    private static class IPCamDeviceErrorListener extends VolleyErrorListener {
        IPCamDeviceErrorListener(CommandFragment fragment) {
            super(fragment, true, HomePortalCommands.INSTANCE.getIPCAM_DEVICE());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
        }
    }

    private static class PostShutterResponseListener extends VolleyResponseListener {
        PostShutterResponseListener(CommandFragment fragment) {
            super(fragment, true);
        }

        @Override
        public void onResponseExecute(JSONObject response, CommandFragment fragment) {
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                // The screen closes only after the server accepts the new binding.
                fragment.finishCurrentActivity();
            }
        }
    }

    private static class PostShutterErrorListener extends VolleyErrorListener {
        PostShutterErrorListener(CommandFragment fragment) {
            super(fragment, true, HomePortalCommands.INSTANCE.getIPCAM_SETTING());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
            // On a network failure the screen stays open with the same tick, so the user can press
            // submit again.
            Toast.makeText(fragment.getContext(), fragment.getString(R.string.v2_mg_command_error_control_failed),
                    Toast.LENGTH_LONG).show();
        }
    }
}
