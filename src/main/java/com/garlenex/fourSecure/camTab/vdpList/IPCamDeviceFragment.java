/*
 * Shows two camera tabs: a list of devices matched by DevicesCenter.IRCAMPredicate, and a stack of
 * up to eight embedded P2PCameraDeviceFragment slots (cam1..cam8, each with a separator line) for
 * IP cameras and for the cameras in mEZVIZDevices. onResume registers a broadcast receiver and
 * requests a DevicesCenter update. On each successful update the listener refreshes the list,
 * hides every slot, fills slots with IP cameras first and then with the mEZVIZDevices cameras from
 * offset mDahuaStartCount, and finally picks which tab is shown. mFragments, mDahuaStartCount and
 * mDHCamsList are shared by the slot loaders, the removal path and the add-button limit check. The
 * menu code uses views found in onCreateView, so it relies on the view having been created first.
 */
package com.garlenex.fourSecure.camTab.vdpList;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.IPCamDevice;
import com.garlenex.fourSecure.camTab.P2PCameraDeviceFragment;
import com.garlenex.fourSecure.command.PollingCommandFragment;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.haTab.device.DeviceListAdapter;
import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.helpers.DialogUtils;
import com.garlenex.fourSecure.helpers.ExtensionsKt;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.DahuaCamInfo;
import com.garlenex.fourSecure.models.DataCenter;
import com.garlenex.fourSecure.models.Device;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.models.HikvisionCamInfo;
import com.garlenex.fourSecure.wifiSetup.WifiSetupActivity;

import java.util.ArrayList;

import kotlin.Unit;

/**
 * Extends PollingCommandFragment, which holds the DevicesCenter listener used here through
 * setMDevicesCenterListener and getMDevicesCenterListener.
 */
public class IPCamDeviceFragment extends PollingCommandFragment {
    private String AREA1 = "1";
    private String AREA2 = "2";
    private View mTypeView;
    private TextView mIRCamsTextview;

    private TextView mIPCamsTextview;

    private View mListEmptyView;

    private MenuItem mMenuItemAddButton;

    private View mRoot;
    /**
     * Sets the size of mFragments: one entry per cam slot in the layout, with index 0 for cam1 and
     * index 7 for cam8.
     */
    private final int MAX_IPCAM_SIZE = 8;
    private final int MAX_DAHUA_IPCAM_SIZE = 6;

    private RecyclerView mIRCamsRecyclerView;
    private DeviceListAdapter mIRCamListAdapter;

    /**
     * Entries are filled only when a slot is loaded, by looking up the child fragment by its
     * container id. An entry can hold an IP camera in one refresh and an mEZVIZDevices camera in
     * another.
     */
    private final P2PCameraDeviceFragment[] mFragments = new P2PCameraDeviceFragment[MAX_IPCAM_SIZE];

    private ArrayList<DahuaCamInfo> mDahuaDevices;

    /**
     * Serials of the mEZVIZDevices cameras that were placed in a slot, with no duplicates. A
     * serial's position in this list, plus mDahuaStartCount, gives its slot in
     * clearEzvizDeviceFragment. The list size also counts toward the add-button limit.
     */
    private final ArrayList<String> mDHCamsList = new ArrayList<String>();
    /**
     * Index of the first slot given to mEZVIZDevices cameras. It is reset to 0 on every update and
     * raised by loadVideoFragments.
     */
    private int mDahuaStartCount = 0;
    /**
     * Set from DevicesCenter on each update when the flavor supports these cameras.
     * clearEzvizDeviceFragment removes entries from it in place.
     */
    private ArrayList<HikvisionCamInfo> mEZVIZDevices;

    public IPCamDeviceFragment() {

    }

    /**
     * Takes no arguments. All state is loaded later from DevicesCenter singletons.
     */
    public static IPCamDeviceFragment newInstance() {
        return new IPCamDeviceFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // When getSXML_Version is 6, no add icon and no tab click listeners are set here, so only
        // the tab choice runs.
        if (GlobalInfo.INSTANCE.getSXML_Version() == 6) {
            setTextViewAccordingToListSizes();
        } else {
            if (FlavorFactory.getFlavorInstance().isEnableAddIPCam()) {
                // findItem returns null when the inflated menu has no add_button, so every later
                // use is null-checked.
                mMenuItemAddButton = menu.findItem(R.id.add_button);
                if (mMenuItemAddButton != null)
                    mMenuItemAddButton.setIcon(R.drawable.icon_add_group);
            }

            // IR tab: shows the list, shows the empty view only when no device matches
            // IRCAMPredicate, and hides the add button, because adding is offered only on the IP
            // tab.
            mIRCamsTextview.setOnClickListener(v -> {
                mIRCamsTextview.setSelected(true);
                mIPCamsTextview.setSelected(false);
                mIRCamsRecyclerView.setVisibility(View.VISIBLE);
                if (DevicesCenter.getInstace().getDevices(DevicesCenter.IRCAMPredicate).size() == 0) {
                    mListEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mListEmptyView.setVisibility(View.GONE);
                }
                if (mMenuItemAddButton != null)
                    mMenuItemAddButton.setVisible(false);
            });

            // IP tab: hides the list with INVISIBLE rather than GONE, so it keeps its layout
            // space. The empty check counts getmDahuaCams only when isSupportDaHuaDevices is true;
            // otherwise only IP cameras count.
            mIPCamsTextview.setOnClickListener(v -> {
                mIRCamsTextview.setSelected(false);
                mIPCamsTextview.setSelected(true);
                mIRCamsRecyclerView.setVisibility(View.INVISIBLE);
                ArrayList<IPCamDevice> ipcam_devices = DevicesCenter.getInstace().getIPCamDevices();
                ArrayList<DahuaCamInfo> dahua_devices = DevicesCenter.getInstace().getmDahuaCams();
                if (FlavorFactory.getFlavorInstance().isSupportDaHuaDevices()) {
                    if (ipcam_devices.size() == 0 && dahua_devices.size() == 0)
                        mListEmptyView.setVisibility(View.VISIBLE);
                    else
                        mListEmptyView.setVisibility(View.GONE);
                } else {
                    if (ipcam_devices.size() == 0)
                        mListEmptyView.setVisibility(View.VISIBLE);
                    else
                        mListEmptyView.setVisibility(View.GONE);
                }

                // The add button appears only on the IP tab, and only when the flavor does not
                // hide it.
                if (mMenuItemAddButton != null) {
                    if (FlavorFactory.getFlavorInstance().isHideIPCamAddButton_el()) {
                        mMenuItemAddButton.setVisible(false);
                    } else {
                        mMenuItemAddButton.setVisible(true);
                    }
                }
            });
            // Runs after both listeners are set, because the tab choice works by calling
            // performClick, which runs those listeners.
            setTextViewAccordingToListSizes();
        }
    }

    /**
     * Picks the visible tab by simulated clicks, so the last click wins. Without the ipcam
     * feature, the tab switcher is hidden and the IR tab is forced. Otherwise the IP tab is
     * clicked first. If there are no IP cameras but there are IR devices, the IR tab is clicked
     * instead. A flavor without isDefaultIPCamTab ends on the IR tab either way. Example: 0 IP
     * cameras, 2 IR devices, isDefaultIPCamTab true gives IP, then IR, so the IR tab is shown.
     */
    private void setTextViewAccordingToListSizes() {
        ArrayList<Device> devices = DevicesCenter.getInstace().getDevices(DevicesCenter.IRCAMPredicate);
        ArrayList<IPCamDevice> ipcamDevices = DevicesCenter.getInstace().getIPCamDevices();
        if (!ExtensionsKt.toCheckEnable(GlobalInfo.INSTANCE.getSFeaturePlan().getCamSub().getIpcam())) {
            mTypeView.setVisibility(View.GONE);
            mIRCamsTextview.performClick();
            if (devices.size() > 0) {
                mListEmptyView.setVisibility(View.GONE);
            } else {
                mListEmptyView.setVisibility(View.VISIBLE);
            }
        } else {
            // With ipcam enabled but ircam disabled, the switcher is hidden while the IP tab is
            // still selected below.
            if (!ExtensionsKt.toCheckEnable(GlobalInfo.INSTANCE.getSFeaturePlan().getCamSub().getIrcam()))
                mTypeView.setVisibility(View.GONE);
            mIPCamsTextview.performClick();
            if (ipcamDevices.size() > 0) {
                // Clicks the IP tab again when IP cameras exist, so the IP tab's empty-view and
                // add-button state are applied once more.
                mIPCamsTextview.performClick();
            } else {
                if (devices.size() > 0) {
                    mIRCamsTextview.performClick();
                }
            }
            // This check runs after the device-count checks, so it overrides their result.
            if (!(FlavorFactory.getFlavorInstance().isDefaultIPCamTab())) {
                mIRCamsTextview.performClick();
            }
        }
    }

    /**
     * The add button counts IP cameras, plus placed mEZVIZDevices serials when
     * isSupportEzvizDevices is true, against getSIPCamMaximum. Example: maximum "8", 5 IP cameras
     * and 3 placed serials gives 8, which is not below 8, so the limit dialog is shown. parseInt
     * throws NumberFormatException if the maximum is not a number.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.add_button) {
            int size = DevicesCenter.getInstace().getIPCamDevices().size();
            if (FlavorFactory.getFlavorInstance().isSupportEzvizDevices()) {
                size = size + mDHCamsList.size();
            }

            if (size < Integer.parseInt(GlobalInfo.INSTANCE.getSIPCamMaximum()))
                startNewActivity(false, WifiSetupActivity.Companion.newIntentFromCamTab(getContext()));
            else
                DialogUtils.INSTANCE.showCommonDialog(requireContext(), getString(R.string.v2_mg_max_limit_reached));
            // Returns true to consume add_button clicks. Other items go to the superclass.
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the background of the hosting activity's whole window, not just this fragment's
        // view.
        getActivity().getWindow().setBackgroundDrawable(null);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        // Inflation
        View root = inflater.inflate(R.layout.fragment_ipcam_list, container, false);
        mRoot = root;

        // Find and init variables
        mIRCamsTextview = root.findViewById(R.id.ircams_text_view);
        mIPCamsTextview = root.findViewById(R.id.ipcams_text_view);
        mListEmptyView = root.findViewById(R.id.list_empty);
        // The flavor hook receives the IP tab text view and the context, so it can retitle that
        // tab.
        FlavorFactory.getFlavorInstance().onPost_IPCamDeviceFragment_onCreateView_setTitle(mIPCamsTextview, getContext());

        mTypeView = root.findViewById(R.id.types);

        // Every slot and line starts hidden. The loaders reveal only the slots they fill.
        root.findViewById(R.id.cam1).setVisibility(View.GONE);
        root.findViewById(R.id.cam2).setVisibility(View.GONE);
        root.findViewById(R.id.cam3).setVisibility(View.GONE);
        root.findViewById(R.id.cam4).setVisibility(View.GONE);
        root.findViewById(R.id.cam5).setVisibility(View.GONE);
        root.findViewById(R.id.cam6).setVisibility(View.GONE);
        root.findViewById(R.id.cam7).setVisibility(View.GONE);
        root.findViewById(R.id.cam8).setVisibility(View.GONE);

        root.findViewById(R.id.line1).setVisibility(View.GONE);
        root.findViewById(R.id.line2).setVisibility(View.GONE);
        root.findViewById(R.id.line3).setVisibility(View.GONE);
        root.findViewById(R.id.line4).setVisibility(View.GONE);
        root.findViewById(R.id.line5).setVisibility(View.GONE);
        root.findViewById(R.id.line6).setVisibility(View.GONE);
        root.findViewById(R.id.line7).setVisibility(View.GONE);
        root.findViewById(R.id.line8).setVisibility(View.GONE);

        mIRCamsRecyclerView = root.findViewById(R.id.ircams_recycler_view);
        mIRCamsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts with the current IRCAM snapshot. Each successful update replaces its
        // list through setDevices.
        mIRCamListAdapter = new DeviceListAdapter(DevicesCenter.getInstace().getDevices(DevicesCenter.IRCAMPredicate), false, false, false, this);
        mIRCamsRecyclerView.setAdapter(mIRCamListAdapter);

        // Set up data update listeners
        setMDevicesCenterListener(new DataCenter.OnDataCenterUpdatedListener() {
            @Override
            public void onDataUpdatedSuccessful() {

                ArrayList<Device> ircam_devices = DevicesCenter.getInstace().getDevices(DevicesCenter.IRCAMPredicate);
                ArrayList<IPCamDevice> ipcam_devices = DevicesCenter.getInstace().getIPCamDevices();
                // Swaps in the new list and redraws the whole list, since no per-item change is
                // tracked.
                mIRCamListAdapter.setDevices(ircam_devices);
                mIRCamListAdapter.notifyDataSetChanged();

                // Hides all slots before refilling them, so a slot whose camera is gone does not
                // stay visible.
                clearVideoFragment();
                // EZVIZ cameras start at cam1 unless loadVideoFragments places IP cameras first.
                mDahuaStartCount = 0;
                // The audio-permission prompt is tried only once the GlobalInfo flag is clear.
                // After the flag is set, later updates load the slots directly.
                if (ipcam_devices.size() > 0) {
                    // Start Video Feed
                    if (!GlobalInfo.INSTANCE.getSAskedRecordAudioPermission()) {
                        GlobalInfo.INSTANCE.setSAskedRecordAudioPermission(true);
                        // checkSelfPermission returns PERMISSION_GRANTED (0) when granted, so any
                        // other value means not granted. In that case an explaining dialog comes
                        // first. OK triggers the system request, whose result arrives in
                        // onRequestPermissionsResult. Cancel loads nothing in this pass.
                        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO) != 0) {

                            DialogUtils.INSTANCE.showCommonDialog(
                                requireContext(),
                                getString(R.string.v2_mg_android_permission_request),
                                getString(R.string.v2_ok),
                                getString(R.string.v2_cancel),
                                getString(R.string.v2_mg_android_permission_record_audio),
                                () -> {
                                    // The request code must match the check in
                                    // onRequestPermissionsResult.
                                    requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, Constants.PERMISSION_REQUEST_RECORD_AUDIO);
                                    // The dialog takes Kotlin function types, so each lambda must
                                    // return Unit.INSTANCE.
                                    return Unit.INSTANCE;
                                },
                                () -> Unit.INSTANCE,
                                false
                            );
                        } else
                            loadVideoFragments();
                    } else {
                        loadVideoFragments();
                    }

                }

                // Runs after the IP loader, so the mEZVIZDevices slots start after the IP ones. If
                // the permission dialog was shown instead, loadVideoFragments has not run yet and
                // the offset is still 0.
                if (FlavorFactory.getFlavorInstance().isSupportEzvizDevices()) {
                    mEZVIZDevices = DevicesCenter.getInstace().getmEZVIZCams();
                    if (mEZVIZDevices.size() > 0) {
                        loadDahuaVideoFragment();
                    }
                }

                // Chooses the tab after the slots are updated, using the fresh device counts.
                setTextViewAccordingToListSizes();


            }

            // Control-only updates change nothing on this screen.
            @Override
            public void onDataUpdatedSuccessfulForControl() {

            }

            // Failures leave the current list and slots as they are.
            @Override
            public void onDataUpdatedFailed() {

            }
        });

        return root;
    }

    /**
     * Fills slots from the IP camera list in order, up to getSIPCamMaximum. Each slot's view work
     * is posted to the UI thread and guarded by isAdded, since the fragment may be detached before
     * the task runs. mDahuaStartCount is set at once in the loop, not in the posted tasks.
     * Example: maximum "4" with 6 cameras stops at i=4 (5 > 4), fills cam1..cam4 and leaves the
     * offset at 4.
     */
    private void loadVideoFragments() {
        ArrayList<IPCamDevice> devices = DevicesCenter.getInstace().getIPCamDevices();
        for (int i = 0; i < devices.size(); i++) {
            // The maximum is parsed again on each pass. (i + 1) is the 1-based camera number.
            if ((i + 1) > Integer.parseInt(GlobalInfo.INSTANCE.getSIPCamMaximum())) {
                break;
            }

            if (i == 0) {
                final int index = i;
                // The task captures the devices list and the index, and reads devices.get(index)
                // only when it runs.
                UIHelper.INSTANCE.runOnUIThread(() -> {
                    if (isAdded()) {
                        // The cast assumes the layout hosts a P2PCameraDeviceFragment in container
                        // cam1. The same holds for the other branches.
                        mFragments[0] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam1);
                        mRoot.findViewById(R.id.line1).setVisibility(View.VISIBLE);
                        mRoot.findViewById(R.id.cam1).setVisibility(View.VISIBLE);
                        mFragments[0].setDevice(devices.get(index));
                    }
                });
            } else if (i == 1) {
                final int index = i;
                UIHelper.INSTANCE.runOnUIThread(() -> {
                    if (isAdded()) {
                        mFragments[1] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam2);
                        mRoot.findViewById(R.id.line2).setVisibility(View.VISIBLE);
                        mRoot.findViewById(R.id.cam2).setVisibility(View.VISIBLE);
                        mFragments[1].setDevice(devices.get(index));
                    }
                });
            } else if (i == 2) {
                final int index = i;
                UIHelper.INSTANCE.runOnUIThread(() -> {
                    if (isAdded()) {
                        mFragments[2] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam3);
                        mRoot.findViewById(R.id.line3).setVisibility(View.VISIBLE);
                        mRoot.findViewById(R.id.cam3).setVisibility(View.VISIBLE);
                        mFragments[2].setDevice(devices.get(index));
                    }
                });
            } else if (i == 3) {
                final int index = i;
                UIHelper.INSTANCE.runOnUIThread(() -> {
                    if (isAdded()) {
                        mFragments[3] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam4);
                        mRoot.findViewById(R.id.line4).setVisibility(View.VISIBLE);
                        mRoot.findViewById(R.id.cam4).setVisibility(View.VISIBLE);
                        mFragments[3].setDevice(devices.get(index));
                    }
                });
            } else if (i == 4) {
                final int index = i;
                UIHelper.INSTANCE.runOnUIThread(() -> {
                    if (isAdded()) {
                        mFragments[4] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam5);
                        mRoot.findViewById(R.id.line5).setVisibility(View.VISIBLE);
                        mRoot.findViewById(R.id.cam5).setVisibility(View.VISIBLE);
                        mFragments[4].setDevice(devices.get(index));
                    }
                });
            } else if (i == 5) {
                final int index = i;
                UIHelper.INSTANCE.runOnUIThread(() -> {
                    if (isAdded()) {
                        mFragments[5] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam6);
                        mRoot.findViewById(R.id.line6).setVisibility(View.VISIBLE);
                        mRoot.findViewById(R.id.cam6).setVisibility(View.VISIBLE);
                        mFragments[5].setDevice(devices.get(index));
                    }
                });
            } else if (i == 6) {
                final int index = i;
                UIHelper.INSTANCE.runOnUIThread(() -> {
                    if (isAdded()) {
                        mFragments[6] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam7);
                        mRoot.findViewById(R.id.line7).setVisibility(View.VISIBLE);
                        mRoot.findViewById(R.id.cam7).setVisibility(View.VISIBLE);
                        mFragments[6].setDevice(devices.get(index));
                    }
                });
            } else {
                final int index = i;
                UIHelper.INSTANCE.runOnUIThread(() -> {
                    if (isAdded()) {
                        mFragments[7] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam8);
                        mRoot.findViewById(R.id.line8).setVisibility(View.VISIBLE);
                        mRoot.findViewById(R.id.cam8).setVisibility(View.VISIBLE);
                        mFragments[7].setDevice(devices.get(index));
                    }
                });
            }
            // Example: 3 IP cameras leave mDahuaStartCount at 3, so EZVIZ cameras start at cam4.
            // With 6 or more IP cameras it is 6, so no EZVIZ camera gets a slot.
            mDahuaStartCount = Math.min(i + 1, 6);
        }
    }

    /**
     * Places each mEZVIZDevices camera at slot i + mDahuaStartCount. Only slots 0..5 (cam1..cam6)
     * have a branch, so cameras beyond slot 5 are not shown. Example: offset 4 with 3 cameras
     * fills cam5 and cam6, and the third camera gets no slot. Serials are added to mDHCamsList
     * inside the posted tasks, so that list changes only after the UI thread runs them.
     */
    private void loadDahuaVideoFragment() {
        for (int i = 0; i < mEZVIZDevices.size(); i++) {

            if (i + mDahuaStartCount == 0) {
                final int index = i;
                UIHelper.INSTANCE.runOnUIThread(() -> {
                    if (isAdded()) {
                        mFragments[0] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam1);
                        mRoot.findViewById(R.id.line1).setVisibility(View.VISIBLE);
                        mRoot.findViewById(R.id.cam1).setVisibility(View.VISIBLE);
                        mFragments[0].setHikvisionDevice(mEZVIZDevices.get(index));
                        // The device name is pushed to the slot separately, after
                        // setHikvisionDevice.
                        mFragments[0].updateDeviceName(mEZVIZDevices.get(index).getDeviceName());
                        // The contains check keeps each serial once across repeated refreshes,
                        // which keeps the add-limit count from growing.
                        if (!mDHCamsList.contains(mEZVIZDevices.get(index).getDeviceSerial())) {
                            mDHCamsList.add(mEZVIZDevices.get(index).getDeviceSerial());
                        }
                    }
                });
            } else if (i + mDahuaStartCount == 1) {
                final int index = i;
                UIHelper.INSTANCE.runOnUIThread(() -> {
                    if (isAdded()) {
                        mFragments[1] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam2);
                        mRoot.findViewById(R.id.line2).setVisibility(View.VISIBLE);
                        mRoot.findViewById(R.id.cam2).setVisibility(View.VISIBLE);
                        mFragments[1].setHikvisionDevice(mEZVIZDevices.get(index));
                        mFragments[1].updateDeviceName(mEZVIZDevices.get(index).getDeviceName());
                        if (!mDHCamsList.contains(mEZVIZDevices.get(index).getDeviceSerial())) {
                            mDHCamsList.add(mEZVIZDevices.get(index).getDeviceSerial());
                        }
                    }
                });
            } else if (i + mDahuaStartCount == 2) {
                final int index = i;
                UIHelper.INSTANCE.runOnUIThread(() -> {
                    if (isAdded()) {
                        mFragments[2] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam3);
                        mRoot.findViewById(R.id.line3).setVisibility(View.VISIBLE);
                        mRoot.findViewById(R.id.cam3).setVisibility(View.VISIBLE);
                        mFragments[2].setHikvisionDevice(mEZVIZDevices.get(index));
                        mFragments[2].updateDeviceName(mEZVIZDevices.get(index).getDeviceName());
                        if (!mDHCamsList.contains(mEZVIZDevices.get(index).getDeviceSerial())) {
                            mDHCamsList.add(mEZVIZDevices.get(index).getDeviceSerial());
                        }
                    }
                });
            } else if (i + mDahuaStartCount == 3) {
                final int index = i;
                UIHelper.INSTANCE.runOnUIThread(() -> {
                    if (isAdded()) {
                        mFragments[3] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam4);
                        mRoot.findViewById(R.id.line4).setVisibility(View.VISIBLE);
                        mRoot.findViewById(R.id.cam4).setVisibility(View.VISIBLE);
                        mFragments[3].setHikvisionDevice(mEZVIZDevices.get(index));
                        mFragments[3].updateDeviceName(mEZVIZDevices.get(index).getDeviceName());
                        if (!mDHCamsList.contains(mEZVIZDevices.get(index).getDeviceSerial())) {
                            mDHCamsList.add(mEZVIZDevices.get(index).getDeviceSerial());
                        }
                    }
                });
            } else if (i + mDahuaStartCount == 4) {
                final int index = i;
                UIHelper.INSTANCE.runOnUIThread(() -> {
                    if (isAdded()) {
                        mFragments[4] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam5);
                        mRoot.findViewById(R.id.line5).setVisibility(View.VISIBLE);
                        mRoot.findViewById(R.id.cam5).setVisibility(View.VISIBLE);
                        mFragments[4].setHikvisionDevice(mEZVIZDevices.get(index));
                        mFragments[4].updateDeviceName(mEZVIZDevices.get(index).getDeviceName());
                        if (!mDHCamsList.contains(mEZVIZDevices.get(index).getDeviceSerial())) {
                            mDHCamsList.add(mEZVIZDevices.get(index).getDeviceSerial());
                        }
                    }
                });
            } else if (i + mDahuaStartCount == 5) {
                final int index = i;
                UIHelper.INSTANCE.runOnUIThread(() -> {
                    if (isAdded()) {
                        mFragments[5] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam6);
                        mRoot.findViewById(R.id.line6).setVisibility(View.VISIBLE);
                        mRoot.findViewById(R.id.cam6).setVisibility(View.VISIBLE);
                        mFragments[5].setHikvisionDevice(mEZVIZDevices.get(index));
                        mFragments[5].updateDeviceName(mEZVIZDevices.get(index).getDeviceName());
                        if (!mDHCamsList.contains(mEZVIZDevices.get(index).getDeviceSerial())) {
                            mDHCamsList.add(mEZVIZDevices.get(index).getDeviceSerial());
                        }
                    }
                });
            }
        }
    }

    /**
     * Removes one camera locally without a full refresh. It drops the first mEZVIZDevices entry
     * with that serial, finds the serial's position in mDHCamsList, and hides slot
     * mDahuaStartCount + position. Example: offset 2 and list [A, B]; deleting B hides line4 and
     * cam4. A serial that matches nothing leaves both lists and the slots unchanged.
     */
    private void clearEzvizDeviceFragment(String serial) {
        int[] lineIds = new int[]{
                R.id.line1, R.id.line2, R.id.line3, R.id.line4, R.id.line5,
                R.id.line6, R.id.line7, R.id.line8
        };
        // Only the first six slots host EZVIZ cameras
        int[] camIds = new int[]{
                R.id.cam1, R.id.cam2, R.id.cam3, R.id.cam4, R.id.cam5, R.id.cam6,
                0, 0
        };
        for (int i = 0; i < mEZVIZDevices.size(); i++) {
            if (mEZVIZDevices.get(i).getDeviceSerial().equals(serial)) {
                mEZVIZDevices.remove(i);
                break;
            }
        }
        for (int i = 0; i < mDHCamsList.size(); i++) {
            if (mDHCamsList.get(i).equals(serial)) {
                int slot = mDahuaStartCount + i;
                // Limits slot to 0..5, the entries of camIds with real view ids.
                if (slot >= 0 && slot < 6) {
                    mRoot.findViewById(lineIds[slot]).setVisibility(View.GONE);
                    mRoot.findViewById(camIds[slot]).setVisibility(View.GONE);
                }
                // The serial no longer counts against the add-button limit.
                mDHCamsList.remove(i);
                break;
            }
        }

        // The empty view is shown only when no IP cameras and no mEZVIZDevices cameras remain.
        if (DevicesCenter.getInstace().getIPCamDevices().size() == 0 && mEZVIZDevices.size() == 0) {
            mListEmptyView.setVisibility(View.VISIBLE);
        } else {
            mListEmptyView.setVisibility(View.GONE);
        }

    }

    /**
     * Passes this fragment to DevicesCenter. The fetched list reaches the slots only through a
     * later update.
     */
    private void requestEZVIZDeviceList() {
        DevicesCenter.getInstace().doGetEZVIZDeviceList(this);
    }

    /**
     * Hides all eight lines and slots. mFragments and the devices set in the child fragments are
     * left untouched.
     */
    private void clearVideoFragment() {
        ArrayList<IPCamDevice> devices = DevicesCenter.getInstace().getIPCamDevices();
        int[] lineIds = new int[]{
                R.id.line1, R.id.line2, R.id.line3, R.id.line4, R.id.line5,
                R.id.line6, R.id.line7, R.id.line8
        };
        int[] camIds = new int[]{
                R.id.cam1, R.id.cam2, R.id.cam3, R.id.cam4, R.id.cam5, R.id.cam6,
                R.id.cam7, R.id.cam8
        };
        for (int i = 0; i < 8; i++) {
            mRoot.findViewById(lineIds[i]).setVisibility(View.GONE);
            mRoot.findViewById(camIds[i]).setVisibility(View.GONE);
        }
    }

    /**
     * For the audio request code, slots load whether or not the permission was granted, so camera
     * video still loads after a refusal. grantResults is empty when the request was cancelled,
     * which is treated as a refusal. Only IP camera slots are loaded here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtils.INSTANCE.i("climax.4secure", "[IPCamDeviceFragment][onRequestPermissionsResult] requescode = " + requestCode);
        if (requestCode == Constants.PERMISSION_REQUEST_RECORD_AUDIO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LogUtils.INSTANCE.i("climax.4secure", "[IPCamDeviceFragment][onRequestPermissionsResult] PERMISSION_REQUEST_RECORD_AUDIO granted");
                loadVideoFragments();
            } else {
                LogUtils.INSTANCE.w("climax.4secure", "[IPCamDeviceFragment][onRequestPermissionsResult] PERMISSION_REQUEST_RECORD_AUDIO rejected");
                loadVideoFragments();
            }
        }
    }

    /**
     * Handles the four actions registered in onResume. A delete action for mEZVIZDevices cameras
     * clears one slot locally, using the serial in the "DELETE_EZVIZ" extra. The update action
     * refetches that camera list. The two Dahua actions run a full data update through the shared
     * listener.
     */
    private final BroadcastReceiver mDahuaRegisterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without an action is ignored.
            if (action == null)
                return;

            if (action.equals(Constants.EZVIZ_DELETE_DEVICE)) {
                String serial = intent.getStringExtra("DELETE_EZVIZ");
                clearEzvizDeviceFragment(serial);
            } else if (action.equals(Constants.EZVIZ_DEVICE_UPDATE)) {
                requestEZVIZDeviceList();
            }

            // This is a separate if rather than else-if, since these actions are independent of
            // the ones above.
            if (action.equals(Constants.DAHUA_DELETE_DEVICE) || action.equals(Constants.DAHUA_ADD_DEVICE)) {
                DevicesCenter.getInstace().requestDataUpdate(null, IPCamDeviceFragment.this, getMDevicesCenterListener(), true);
            }
        }
    };

    /**
     * Registers the receiver each time the fragment resumes and requests fresh data, so the list
     * and slots reload on every return to this screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogUtils.INSTANCE.i("climax.4secure", "[IPCamDeviceFragment] onResume");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.DAHUA_DELETE_DEVICE);
        intentFilter.addAction(Constants.DAHUA_ADD_DEVICE);
        intentFilter.addAction(Constants.EZVIZ_DELETE_DEVICE);
        intentFilter.addAction(Constants.EZVIZ_DEVICE_UPDATE);

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app. Registration
        // must stay paired with the unregister call in onPause.
        requireContext().registerReceiver(mDahuaRegisterReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        DevicesCenter.getInstace().requestDataUpdate(null, this, getMDevicesCenterListener(), true);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.INSTANCE.i("climax.4secure", "[IPCamDeviceFragment] onDestroy");
    }

    /**
     * Unregistering here pairs with registering in onResume, so the receiver is active only while
     * the fragment is resumed. Unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    @Override
    public void onPause() {
        super.onPause();
        LogUtils.INSTANCE.i("climax.4secure", "[IPCamDeviceFragment] onPause");
        requireContext().unregisterReceiver(mDahuaRegisterReceiver);
    }
}
