/*
 * Keeps one shared in-memory list of the panel's devices and answers filtered queries over it. A
 * refresh sends PANEL_DEVICES either through a fragment, with its progress handling and, where the
 * flavor supports EZVIZ, a fetch of the account's EZVIZ cameras first, or through a bare Command.
 * Both paths end in handleDevicesResponse, which parses the array and tells a weakly held listener
 * of success or failure. Parsing replaces mDevices wholesale and rebuilds iPCamDevices, reusing
 * IPCamDevice objects matched by sid. Most methods that touch the lists lock the instance, and
 * invalidateInstance empties the caches and drops the singleton so the next getInstace builds a
 * new one.
 */
package com.garlenex.fourSecure.models;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.camTab.IPCamDevice;
import com.garlenex.fourSecure.command.ApiCommandSender;
import com.garlenex.fourSecure.command.Command;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Singleton cache of the panel's devices (PANEL_DEVICES: "data" is an array of device records,
 * each parsed by the Device constructor). IP cameras among them are also kept as IPCamDevice
 * objects, which survive refreshes so their stream sessions are not lost. The EZVIZ cameras of
 * the account come from HIKVISION_EZVIZ_LIST_GET.
 * A device the user has just controlled (mShouldUpdate false) keeps its local state across a
 * refresh.
 */
public class DevicesCenter extends DataCenter implements DataCenter.DataService {

    /**
     * Test handed to getDevices(Predicate), which passes it to Helper.filterList together with a
     * copy of the device list.
     */
    public interface Predicate<T> {
        boolean apply(T t);
    }

    /**
     * The four sets split HA types into the groups served by getHA_Switches, getHA_Locks,
     * getHA_HVACs and getHA_Others; their union decides what isHADevice, HAPredicate and
     * getNonRoomDevices count as HA, so a type added to none of them is not an HA device.
     */
    private static final Set<String> HA_SWITCH_TYPES = new HashSet<>(Arrays.asList(
            Device.TYPE_SWITCH, Device.TYPE_DIMMER, Device.TYPE_DIMMER_METER, Device.TYPE_HUE,
            Device.TYPE_POWER_SWITCH_METER, Device.TYPE_POWER_SWITCH_SENSOR, Device.TYPE_SHUTTER,
            Device.TYPE_WINDOW_COVERING, Device.TYPE_NIGHT_SWITCH, Device.TYPE_DIO52_DO,
            Device.TYPE_WSS, Device.TYPE_SCS, Device.TYPE_UPIC));
    private static final Set<String> HA_LOCK_TYPES = new HashSet<>(Arrays.asList(
            Device.TYPE_DOOR_LOCK, Device.TYPE_LOCKS));
    private static final Set<String> HA_HVAC_TYPES = new HashSet<>(Arrays.asList(
            Device.TYPE_THERMOSTAT, Device.TYPE_RADIATOR, Device.TYPE_WTRV, Device.TYPE_TAISEIA,
            Device.TYPE_HEATER));
    private static final Set<String> HA_OTHER_TYPES = new HashSet<>(Arrays.asList(
            Device.TYPE_POWER_METER, Device.TYPE_PCU, Device.TYPE_DIO52_DI, Device.TYPE_AQS,
            Device.TYPE_TEMPERATURE, Device.TYPE_RH, Device.TYPE_LIGHT_METER, Device.TYPE_CO2,
            Device.TYPE_WATER_METER, Device.TYPE_GM, Device.TYPE_HEAT_METER, Device.TYPE_ROOM_SENSOR,
            Device.TYPE_SSL, Device.TYPE_TSL, Device.TYPE_DIDO50));

    /**
     * True when the device's type is in any of the four HA sets.
     */
    private static boolean isHADevice(Device device) {
        String type = device.getType();
        return HA_SWITCH_TYPES.contains(type) || HA_LOCK_TYPES.contains(type)
                || HA_HVAC_TYPES.contains(type) || HA_OTHER_TYPES.contains(type);
    }

    /**
     * Matches devices whose area string equals the argument exactly, so "1" does not match "01",
     * and a device whose area is null never matches.
     */
    private static Predicate<Device> areaPredicate(final String area) {
        return new Predicate<Device>() {
            @Override
            public boolean apply(Device device) {
                return area.equals(device.getArea());
            }
        };
    }

    /**
     * Accepts every device, so getDevices(AllDevicesPredicate) has the same contents as
     * getDevices().
     */
    public static final Predicate<Device> AllDevicesPredicate = new Predicate<Device>() {
        @Override
        public boolean apply(Device device) {
            return true;
        }
    };
    /** Devices that report at least one fault. */
    public static final Predicate<Device> FaultDevicesPredicate = new Predicate<Device>() {
        @Override
        public boolean apply(Device device) {
            return !device.getStatusFault().isEmpty();
        }
    };
    /**
     * Matches only devices of type TYPE_DC.
     */
    public static final Predicate<Device> DCPredicate = new Predicate<Device>() {
        @Override
        public boolean apply(Device device) {
            return Device.TYPE_DC.equals(device.getType());
        }
    };
    /**
     * Area predicates exist only for areas "1" to "5"; a device with area "3" matches
     * Area3Predicate and none of the others.
     */
    public static final Predicate<Device> Area1Predicate = areaPredicate("1");
    public static final Predicate<Device> Area2Predicate = areaPredicate("2");
    public static final Predicate<Device> Area3Predicate = areaPredicate("3");
    public static final Predicate<Device> Area4Predicate = areaPredicate("4");
    public static final Predicate<Device> Area5Predicate = areaPredicate("5");
    public static final Predicate<Device> HAPredicate = new Predicate<Device>() {
        @Override
        public boolean apply(Device device) {
            return isHADevice(device);
        }
    };
    /**
     * Matches either of the two camera types TYPE_IRCAM and TYPE_IRCAMCORDER.
     */
    public static final Predicate<Device> IRCAMPredicate = new Predicate<Device>() {
        @Override
        public boolean apply(Device device) {
            return Device.TYPE_IRCAM.equals(device.getType()) || Device.TYPE_IRCAMCORDER.equals(device.getType());
        }
    };
    public static final Predicate<Device> BRPDPredicate = new Predicate<Device>() {
        @Override
        public boolean apply(Device device) {
            return Device.TYPE_BRPD.equals(device.getType());
        }
    };

    /**
     * Created lazily by getInstace and set back to null by invalidateInstance.
     */
    private static DevicesCenter sDevicesCenter = null;

    /**
     * Holds the devices in the order of the server's "data" array; each successful parse replaces
     * its whole contents.
     */
    private final ArrayList<Device> mDevices = new ArrayList<>();
    /**
     * Kotlin callers read the list both as iPCamDevices and as ipCamDevices (getIPCamDevices()).
     */
    public final ArrayList<IPCamDevice> iPCamDevices = new ArrayList<>();
    /**
     * Not final because setmDahuaCams swaps the reference; invalidateInstance clears whichever
     * list is current, including one a caller handed in.
     */
    private ArrayList<DahuaCamInfo> mDahuaCams = new ArrayList<>();
    /**
     * Filled only by doGetEZVIZDeviceList, which swaps its contents under the instance lock.
     */
    private final ArrayList<HikvisionCamInfo> mEZVIZCams = new ArrayList<>();

    private DevicesCenter() {
    }

    /**
     * Static synchronized, so it locks DevicesCenter.class, the same lock invalidateInstance takes
     * to null the field; the null check and the reset cannot interleave.
     */
    public static synchronized DevicesCenter getInstace() {
        if (sDevicesCenter == null) {
            sDevicesCenter = new DevicesCenter();
        }
        return sDevicesCenter;
    }

    //region DataService
    @Override
    public void requestDataUpdate(JSONObject jsonData, CommandFragment fragment, OnDataCenterUpdatedListener callback, boolean refreshView) {
        // A null jsonData is sent as an empty JSON object.
        JSONObject params = jsonData != null ? jsonData : new JSONObject();
        // Held weakly so a pending request does not keep the listener alive; if it is collected,
        // the parsed devices are still stored but nobody is told.
        WeakReference<OnDataCenterUpdatedListener> weakListener = new WeakReference<>(callback);
        // refreshView goes both to sendRESTCommand and to the two listeners as their
        // progress-dialog flag; the success listener may fetch EZVIZ cameras before parsing.
        fragment.sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_DEVICES(), GlobalInfo.INSTANCE.getSToken(), params,
                new PanelDevicesResponseListener(fragment, refreshView, weakListener),
                new PanelDevicesErrorListener(fragment, refreshView, weakListener, HomePortalCommands.INSTANCE.getPANEL_DEVICES()),
                refreshView, null);
    }

    @Override
    public void requestDataUpdate(JSONObject jsonData, OnDataCenterUpdatedListener callback) {
        JSONObject params = jsonData != null ? jsonData : new JSONObject();
        final WeakReference<OnDataCenterUpdatedListener> weakListener = new WeakReference<>(callback);
        // Without a fragment there is no progress dialog and no EZVIZ fetch; success goes straight
        // to handleDevicesResponse.
        new Command().sendCommand(HomePortalCommands.INSTANCE.getPANEL_DEVICES(), GlobalInfo.INSTANCE.getSToken(), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleDevicesResponse(response, weakListener);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure only reports failure; the cached devices stay as they
                        // were.
                        OnDataCenterUpdatedListener listener = weakListener.get();
                        if (listener != null) listener.onDataUpdatedFailed();
                    }
                }, null);
    }

    @Override
    public synchronized void invalidateInstance() {
        // Clearing the lists also empties them for callers still holding this instance or the list
        // returned by getIPCamDevices; then the singleton is dropped under the class lock that
        // getInstace uses.
        mDevices.clear();
        iPCamDevices.clear();
        mDahuaCams.clear();
        mEZVIZCams.clear();
        synchronized (DevicesCenter.class) {
            sDevicesCenter = null;
        }
    }
    //endregion

    /** Drops the cached IP cameras; the next device refresh builds them again. */
    public synchronized void invalidateIPCams() {
        // With no cached cameras left, the next parse finds nothing to reuse and builds new
        // IPCamDevice objects for every camera.
        iPCamDevices.clear();
    }

    /**
     * The server check runs first and may show a toast; because of the short-circuit, the devices
     * are parsed only when it passes. Parsing goes to getInstace(), so after invalidateInstance
     * the data lands in a fresh instance.
     */
    private static void handleDevicesResponse(JSONObject response, WeakReference<OnDataCenterUpdatedListener> weakListener) {
        OnDataCenterUpdatedListener listener = weakListener.get();
        if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)
                && getInstace().updateDevicesFromJSONResponse(response)) {
            if (listener != null) listener.onDataUpdatedSuccessful();
        } else {
            if (listener != null) listener.onDataUpdatedFailed();
        }
    }

    /**
     * Returns false only when "data" is missing or is not an array; entries that are not objects
     * are skipped rather than failing the whole parse.
     */
    private synchronized boolean updateDevicesFromJSONResponse(JSONObject response) {
        JSONArray dataArray;
        try {
            dataArray = response.getJSONArray("data");
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
            return false;
        }
        // The new list is built apart so findBySid can still search the old mDevices while each
        // entry is decided.
        ArrayList<Device> newDevices = new ArrayList<>();
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject deviceJson = dataArray.optJSONObject(i);
            if (deviceJson == null) {
                continue;
            }
            Device device = new Device(deviceJson);
            // A device without a sid finds no old record, so its fresh record is always used.
            Device old = findBySid(mDevices, device.getSid());
            // A device the user just controlled keeps its local state until its wait is over.
            if (old != null && !old.mShouldUpdate) {
                newDevices.add(old);
            } else {
                newDevices.add(device);
            }
        }
        // Devices absent from the response are dropped, even ones whose local state was being
        // kept.
        mDevices.clear();
        mDevices.addAll(newDevices);

        ArrayList<IPCamDevice> cams = new ArrayList<>();
        for (Device device : mDevices) {
            // Only IP cameras and the two VDP types get an IPCamDevice.
            if (!Device.TYPE_IPCAM.equals(device.getType()) && !Device.TYPE_VDP.equals(device.getType())
                    && !Device.TYPE_VDP3.equals(device.getType())) {
                continue;
            }
            IPCamDevice cam = null;
            // Reusing the existing IPCamDevice with the same sid keeps its stream session across
            // refreshes.
            for (IPCamDevice existing : iPCamDevices) {
                if (existing.mDevice != null && existing.mDevice.getSid().equals(device.getSid())) {
                    cam = existing;
                    break;
                }
            }
            if (cam == null) {
                cam = new IPCamDevice(device);
            } else {
                // The reused camera is pointed at this parse's Device record, which may be the old
                // one kept above.
                cam.mDevice = device;
            }
            cams.add(cam);
        }
        // Cameras no longer in the response are dropped here, as the new list holds only matched
        // or new ones.
        iPCamDevices.clear();
        iPCamDevices.addAll(cams);
        LogUtils.INSTANCE.d("climax.4secure", "[DevicesCenter] " + mDevices.size() + " devices, " + iPCamDevices.size() + " ip cams");
        // An empty "data" array still counts as success and leaves no devices and no cameras.
        return true;
    }

    /**
     * Linear search that returns the first match, so with duplicate sids the earliest entry wins;
     * a null sid returns null.
     */
    private static Device findBySid(ArrayList<Device> devices, String sid) {
        if (sid == null) return null;
        for (Device device : devices) {
            if (sid.equals(device.getSid())) {
                return device;
            }
        }
        return null;
    }

    //region queries
    public synchronized ArrayList<Device> getDevices() {
        // Returns a copy so callers can iterate without holding the lock; the Device objects in it
        // are the cached ones, not copies.
        return new ArrayList<>(mDevices);
    }

    public synchronized ArrayList<Device> getDevices(Predicate<Device> predicate) {
        // Filters a copy, so the predicate cannot change mDevices.
        return Helper.filterList(new ArrayList<>(mDevices), predicate);
    }

    public synchronized Device getDeviceBySID(String sid) {
        return findBySid(mDevices, sid);
    }

    /**
     * Returns the first device whose area and zone strings both match, or null.
     */
    public synchronized Device getDeviceByAreaZone(String area, String zone) {
        for (Device device : mDevices) {
            if (device.getArea().equals(area) && device.getZone().equals(zone)) {
                return device;
            }
        }
        return null;
    }

    public Device getDeviceByZoneAndArea(String zone, String area) {
        // Same lookup with the arguments in zone-then-area order.
        return getDeviceByAreaZone(area, zone);
    }

    public synchronized ArrayList<Device> getDevicesByGroupID(String groupId) {
        ArrayList<Device> result = new ArrayList<>();
        for (Device device : mDevices) {
            // A null groupId yields an empty list rather than matching devices with no group.
            if (groupId != null && groupId.equals(device.getGroupID())) result.add(device);
        }
        return result;
    }

    public synchronized ArrayList<Device> getDevicesByRoomID(String roomId) {
        ArrayList<Device> result = new ArrayList<>();
        for (Device device : mDevices) {
            // A null roomId yields an empty list.
            if (roomId != null && roomId.equals(device.getRoomID())) result.add(device);
        }
        return result;
    }

    public ArrayList<Device> getDevicesByArea(String area) {
        return getDevices(areaPredicate(area));
    }

    /** HA devices that belong to no room. */
    public synchronized ArrayList<Device> getNonRoomDevices() {
        // A room ID that is null, empty or "0" counts as no room; only HA devices are included.
        ArrayList<Device> result = new ArrayList<>();
        for (Device device : mDevices) {
            String roomId = device.getRoomID();
            if (isHADevice(device) && (roomId == null || roomId.isEmpty() || roomId.equals("0"))) result.add(device);
        }
        return result;
    }

    private ArrayList<Device> getByTypes(Set<String> types) {
        ArrayList<Device> result = new ArrayList<>();
        // Works on the copy from getDevices, so the lock is held only while copying.
        for (Device device : getDevices()) {
            if (types.contains(device.getType())) result.add(device);
        }
        return result;
    }

    public ArrayList<Device> getHA_Switches() { return getByTypes(HA_SWITCH_TYPES); }
    public ArrayList<Device> getHA_Locks() { return getByTypes(HA_LOCK_TYPES); }
    public ArrayList<Device> getHA_HVACs() { return getByTypes(HA_HVAC_TYPES); }
    public ArrayList<Device> getHA_Others() { return getByTypes(HA_OTHER_TYPES); }

    /**
     * Devices of the given types that may join a group: those already in it and those in no group.
     */
    private ArrayList<Device> getGroupCandidates(String groupId, String... types) {
        // A group ID that is null, empty or "0" counts as no group. Example: for group "7",
        // dimmers in group "7" or in no group are returned, and one in group "3" is left out.
        Set<String> typeSet = new HashSet<>(Arrays.asList(types));
        ArrayList<Device> result = new ArrayList<>();
        for (Device device : getDevices()) {
            if (!typeSet.contains(device.getType())) continue;
            String deviceGroup = device.getGroupID();
            if (deviceGroup == null || deviceGroup.isEmpty() || deviceGroup.equals("0") || deviceGroup.equals(groupId)) {
                result.add(device);
            }
        }
        return result;
    }

    /**
     * Each getter limits the candidates to the device types that fit that kind of group.
     */
    public ArrayList<Device> getGroup_Dimmers(String groupId) { return getGroupCandidates(groupId, Device.TYPE_DIMMER, Device.TYPE_DIMMER_METER); }
    public ArrayList<Device> getGroup_Switches(String groupId) { return getGroupCandidates(groupId, Device.TYPE_SWITCH, Device.TYPE_POWER_SWITCH_METER, Device.TYPE_POWER_SWITCH_SENSOR); }
    public ArrayList<Device> getGroup_Radiators(String groupId) { return getGroupCandidates(groupId, Device.TYPE_RADIATOR, Device.TYPE_WTRV); }
    public ArrayList<Device> getGroup_Hues(String groupId) { return getGroupCandidates(groupId, Device.TYPE_HUE); }
    public ArrayList<Device> getGroup_Thermostats(String groupId) { return getGroupCandidates(groupId, Device.TYPE_THERMOSTAT); }
    public ArrayList<Device> getGroup_Shutters(String groupId) { return getGroupCandidates(groupId, Device.TYPE_SHUTTER, Device.TYPE_WINDOW_COVERING); }

    /**
     * Returns the cached list itself, not a copy, so callers see later refreshes and clears.
     */
    public synchronized ArrayList<IPCamDevice> getIPCamDevices() {
        return iPCamDevices;
    }

    /**
     * Looks only among cameras built by the last parse; returns null when the sid is not among
     * them.
     */
    public synchronized IPCamDevice getCamDeviceBySid(String sid) {
        for (IPCamDevice cam : iPCamDevices) {
            if (cam.mDevice != null && cam.mDevice.getSid().equals(sid)) return cam;
        }
        return null;
    }

    public ArrayList<DahuaCamInfo> getmDahuaCams() {
        return mDahuaCams;
    }

    /**
     * Nothing else in this class fills the Dahua list; this setter replaces it outright.
     */
    public void setmDahuaCams(ArrayList<DahuaCamInfo> dahuaCams) {
        mDahuaCams = dahuaCams;
    }

    public ArrayList<HikvisionCamInfo> getmEZVIZCams() {
        return mEZVIZCams;
    }
    //endregion

    /**
     * Fetches the account's EZVIZ cameras (HIKVISION_EZVIZ_LIST_GET); "data" is an array of
     * {device_serial, device_name, model, device_type, status, isEncrypt, device_version,
     * validate_code}.
     */
    public void doGetEZVIZDeviceList(CommandFragment fragment) {
        // Passes no follow-up action.
        doGetEZVIZDeviceList(fragment, null);
    }

    /** As above; then runs [then] (on an answer or an error). */
    private void doGetEZVIZDeviceList(CommandFragment fragment, final Runnable then) {
        new ApiCommandSender(fragment).doGetEzvizDeviceList(false, new ApiCommandSender.OnSendCommandListener() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onResponse(JSONObject responseJsonObject, CommandFragment referencedFragment) {
                if (!CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    return;
                }
                // Fields missing from an entry become empty strings through optString.
                JSONArray data = responseJsonObject.optJSONArray("data");
                if (data == null) return;
                ArrayList<HikvisionCamInfo> cams = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject cam = data.optJSONObject(i);
                    if (cam == null) continue;
                    cams.add(new HikvisionCamInfo(cam.optString("device_serial"), cam.optString("device_name"),
                            cam.optString("model"), cam.optString("device_type"), cam.optString("status"),
                            cam.optString("isEncrypt"), cam.optString("device_version"),
                            cam.optString("validate_code"), true));
                }
                // The callback runs outside any synchronized method, so the swap takes the
                // instance lock itself to stay consistent with the readers.
                synchronized (DevicesCenter.this) {
                    mEZVIZCams.clear();
                    mEZVIZCams.addAll(cams);
                }
                if (then != null) then.run();
            }

            @Override
            public void onErrorResponse(VolleyError volleyError, CommandFragment referencedFragment, String command) {
                // On a network error the EZVIZ list is left unchanged, but the follow-up still
                // runs so the device parse goes ahead.
                if (then != null) then.run();
            }
        });
    }

    /**
     * Success handler for the fragment path; it reports to the same weakly held listener as
     * requestDataUpdate.
     */
    private static class PanelDevicesResponseListener extends VolleyResponseListener {
        private final WeakReference<OnDataCenterUpdatedListener> mListenerWeakReference;

        PanelDevicesResponseListener(CommandFragment outerclass, boolean showProgressDialog, WeakReference<OnDataCenterUpdatedListener> listener) {
            super(outerclass, showProgressDialog);
            mListenerWeakReference = listener;
        }

        @Override
        public void onResponseExecute(JSONObject responseJsonObject, CommandFragment referencedFragment) {
            // The account's EZVIZ cameras are listed with the panel's devices, where the flavor has them.
            if (FlavorFactory.getFlavorInstance().isSupportEzvizDevices()) {
                // The EZVIZ list is fetched and stored before the panel's devices are parsed and
                // the listener is told, so the listener sees both updated together.
                getInstace().doGetEZVIZDeviceList(referencedFragment, () -> handleDevicesResponse(responseJsonObject, mListenerWeakReference));
            } else {
                handleDevicesResponse(responseJsonObject, mListenerWeakReference);
            }
        }
    }

    private static class PanelDevicesErrorListener extends VolleyErrorListener {
        private final WeakReference<OnDataCenterUpdatedListener> mListenerWeakReference;

        PanelDevicesErrorListener(CommandFragment outerclass, boolean showProgressDialog, WeakReference<OnDataCenterUpdatedListener> listener, String commandName) {
            super(outerclass, showProgressDialog, commandName);
            mListenerWeakReference = listener;
        }

        @Override
        public void onErrorExecute(VolleyError volleyError, CommandFragment referencedFragment) {
            // The base VolleyErrorListener receives the fragment and command name; this override
            // only reports failure to the listener if it is still alive.
            OnDataCenterUpdatedListener listener = mListenerWeakReference.get();
            if (listener != null) listener.onDataUpdatedFailed();
        }
    }
}
