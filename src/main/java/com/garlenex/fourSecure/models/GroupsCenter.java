/*
 * Keeps one shared, in-memory copy of the tag groups, split by type, and refreshes it over REST.
 * requestDataUpdate sends GROUP_GROUP_DATA through the caller's CommandFragment. ResponseListener
 * parses a reply that passes the server check into the current singleton's six lists, then tells
 * the weakly held callback whether that worked, while ErrorListener only reports failure.
 * invalidateInstance swaps in an empty instance, so references taken earlier keep the old lists.
 */
package com.garlenex.fourSecure.models;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Singleton cache of the tag groups (GROUP_GROUP_DATA: "data" is an array of
 * {tagGroup_id, tagGroup_name, tagGroup_type}), split into one list per group type.
 * Java, because Kotlin callers use both the fields (switchList) and the getters (getSwitchList()),
 * and both the static field instace and getInstace().
 */
public class GroupsCenter extends DataCenter implements DataCenter.DataService {
    /**
     * Only invalidateInstance reassigns it; getInstace recreates it if it is ever null.
     */
    public static GroupsCenter instace = new GroupsCenter();

    /**
     * Each list holds groups of one tagGroup_type only, and the getters return these same objects,
     * so refills show up in place.
     */
    public final ArrayList<Group> switchList = new ArrayList<>();
    public final ArrayList<Group> dimmerList = new ArrayList<>();
    public final ArrayList<Group> hueList = new ArrayList<>();
    public final ArrayList<Group> shutterList = new ArrayList<>();
    public final ArrayList<Group> radiatorList = new ArrayList<>();
    public final ArrayList<Group> thermostaList = new ArrayList<>();

    private GroupsCenter() {
    }

    public static synchronized GroupsCenter getInstace() {
        if (instace == null) {
            instace = new GroupsCenter();
        }
        return instace;
    }

    public ArrayList<Group> getSwitchList() { return switchList; }
    public ArrayList<Group> getDimmerList() { return dimmerList; }
    public ArrayList<Group> getHueList() { return hueList; }
    public ArrayList<Group> getShutterList() { return shutterList; }
    public ArrayList<Group> getRadiatorList() { return radiatorList; }
    public ArrayList<Group> getThermostaList() { return thermostaList; }

    /**
     * Searches the lists in a fixed order (switch, dimmer, hue, shutter, radiator, thermostat) and
     * returns the first group whose id equals id. It returns null when none matches, including
     * when id is null.
     */
    public synchronized Group getGroupByID(String id) {
        ArrayList<ArrayList<Group>> lists = new ArrayList<>();
        lists.add(switchList);
        lists.add(dimmerList);
        lists.add(hueList);
        lists.add(shutterList);
        lists.add(radiatorList);
        lists.add(thermostaList);
        for (ArrayList<Group> list : lists) {
            for (Group group : list) {
                if (group.getMId().equals(id)) return group;
            }
        }
        return null;
    }

    /**
     * Returns false and leaves every list as it was when "data" is missing or not an array.
     * Otherwise it empties all six lists first, so an empty array leaves them all empty.
     */
    private synchronized boolean updateFromJSONResponse(JSONObject response) {
        JSONArray data;
        try {
            data = response.getJSONArray("data");
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
            return false;
        }
        switchList.clear();
        dimmerList.clear();
        hueList.clear();
        shutterList.clear();
        radiatorList.clear();
        thermostaList.clear();
        for (int i = 0; i < data.length(); i++) {
            // Entries that are not objects are skipped; missing keys become empty strings through
            // optString.
            JSONObject json = data.optJSONObject(i);
            if (json == null) continue;
            Group group = new Group(json.optString("tagGroup_id"), json.optString("tagGroup_name"), json.optString("tagGroup_type"));
            // A type outside the six known values, such as "light", is dropped. For example
            // {"tagGroup_id":"7","tagGroup_type":"dimmer"} ends up in dimmerList as a group with
            // id "7" and an empty name.
            switch (group.getMType()) {
                case "switch": switchList.add(group); break;
                case "dimmer": dimmerList.add(group); break;
                case "hue": hueList.add(group); break;
                case "shutter": shutterList.add(group); break;
                case "radiator": radiatorList.add(group); break;
                case "thermostat": thermostaList.add(group); break;
                default: break;
            }
        }
        return true;
    }

    @Override
    public void requestDataUpdate(JSONObject jsonData, CommandFragment fragment, OnDataCenterUpdatedListener callback, boolean refreshView) {
        // Held weakly so the pending request does not keep the callback alive; once it is
        // collected, the cache still updates but nobody is told.
        WeakReference<OnDataCenterUpdatedListener> weakListener = new WeakReference<>(callback);
        // refreshView feeds both the listeners' progress dialog and the command's own flag; a null
        // jsonData is sent as an empty object.
        fragment.sendRESTCommand(HomePortalCommands.INSTANCE.getGROUP_GROUP_DATA(), GlobalInfo.INSTANCE.getSToken(),
                jsonData != null ? jsonData : new JSONObject(),
                new ResponseListener(fragment, refreshView, weakListener),
                new ErrorListener(fragment, refreshView, weakListener, HomePortalCommands.INSTANCE.getGROUP_GROUP_DATA()),
                refreshView, null);
    }

    @Override
    public void requestDataUpdate(JSONObject jsonData, OnDataCenterUpdatedListener callback) {
    }

    @Override
    public synchronized void invalidateInstance() {
        synchronized (GroupsCenter.class) {
            instace = new GroupsCenter();
        }
    }

    /**
     * Static, so it holds no center; it writes into whatever getInstace returns at reply time,
     * which after invalidateInstance is the new instance.
     */
    private static class ResponseListener extends VolleyResponseListener {
        private final WeakReference<OnDataCenterUpdatedListener> mListener;

        ResponseListener(CommandFragment fragment, boolean showProgressDialog, WeakReference<OnDataCenterUpdatedListener> listener) {
            super(fragment, showProgressDialog);
            mListener = listener;
        }

        @Override
        public void onResponseExecute(JSONObject responseJsonObject, CommandFragment referencedFragment) {
            // When the server check fails, this listener makes no callback at all.
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                OnDataCenterUpdatedListener listener = mListener.get();
                if (getInstace().updateFromJSONResponse(responseJsonObject)) {
                    if (listener != null) listener.onDataUpdatedSuccessful();
                } else if (listener != null) {
                    listener.onDataUpdatedFailed();
                }
            }
        }
    }

    private static class ErrorListener extends VolleyErrorListener {
        private final WeakReference<OnDataCenterUpdatedListener> mListener;

        ErrorListener(CommandFragment fragment, boolean showProgressDialog, WeakReference<OnDataCenterUpdatedListener> listener, String command) {
            super(fragment, showProgressDialog, command);
            mListener = listener;
        }

        @Override
        public void onErrorExecute(VolleyError volleyError, CommandFragment referencedFragment) {
            // A transport error leaves the cached lists untouched.
            OnDataCenterUpdatedListener listener = mListener.get();
            if (listener != null) listener.onDataUpdatedFailed();
        }
    }
}
