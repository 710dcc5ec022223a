/*
 * Keeps one shared, in-memory list of rooms and refreshes it over REST. requestDataUpdate sends
 * ROOM_ROOM_DATA through the caller's CommandFragment. A reply that passes the server check is
 * parsed into the current singleton's list before the weakly held callback hears of success or
 * failure, and a transport error only reports failure. Lookups by id or name and isListFull read
 * that same list.
 */
package com.garlenex.fourSecure.models;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Singleton cache of the rooms (ROOM_ROOM_DATA: "data" is an array of {room_id, room_name,
 * img_url}). Java, because Kotlin callers use both rooms and getRooms(), and both the static field
 * instace and getInstace().
 */
public class RoomsCenter extends DataCenter implements DataCenter.DataService {
    /**
     * invalidateInstance replaces it with an empty center; getInstace recreates it if it is null.
     */
    public static RoomsCenter instace = new RoomsCenter();

    /**
     * The same list getRooms returns, so holders see each refill in place.
     */
    public final ArrayList<Room> rooms = new ArrayList<>();

    private RoomsCenter() {
    }

    public static synchronized RoomsCenter getInstace() {
        if (instace == null) {
            instace = new RoomsCenter();
        }
        return instace;
    }

    public ArrayList<Room> getRooms() {
        return rooms;
    }

    /**
     * Linear scan returning the first room with an equal id, or null; with duplicate ids the
     * earlier entry wins.
     */
    public synchronized Room getRoomsByID(String id) {
        for (Room room : rooms) {
            if (room.getMId().equals(id)) return room;
        }
        return null;
    }

    /**
     * Exact, case-sensitive name match; the first room wins when names repeat, and null means none
     * matched.
     */
    public synchronized Room getRoomsByName(String name) {
        for (Room room : rooms) {
            if (room.getMName().equals(name)) return room;
        }
        return null;
    }

    /** True when no further room may be added (the flavor's room maximum). */
    public synchronized boolean isListFull() {
        // For example, with a maximum of 10, ten rooms give true and nine give false.
        return rooms.size() >= FlavorFactory.getFlavorInstance().getRoomMaxCount();
    }

    /**
     * A missing or non-array "data" returns false and keeps the old rooms. Otherwise the list is
     * cleared and rebuilt, skipping non-object entries and using "" for missing keys.
     */
    private synchronized boolean updateFromJSONResponse(JSONObject response) {
        JSONArray data;
        try {
            data = response.getJSONArray("data");
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
            return false;
        }
        rooms.clear();
        for (int i = 0; i < data.length(); i++) {
            JSONObject json = data.optJSONObject(i);
            if (json == null) continue;
            rooms.add(new Room(json.optString("room_id"), json.optString("room_name"), json.optString("img_url")));
        }
        return true;
    }

    @Override
    public void requestDataUpdate(JSONObject jsonData, CommandFragment fragment, OnDataCenterUpdatedListener callback, boolean refreshView) {
        // Held weakly; if the callback is collected, the cache still updates but nobody is
        // notified.
        WeakReference<OnDataCenterUpdatedListener> weakListener = new WeakReference<>(callback);
        // refreshView is passed both to the listeners and as the command flag; a null jsonData
        // becomes an empty object.
        fragment.sendRESTCommand(HomePortalCommands.INSTANCE.getROOM_ROOM_DATA(), GlobalInfo.INSTANCE.getSToken(),
                jsonData != null ? jsonData : new JSONObject(),
                new ResponseListener(fragment, refreshView, weakListener),
                new ErrorListener(fragment, refreshView, weakListener, HomePortalCommands.INSTANCE.getROOM_ROOM_DATA()),
                refreshView, null);
    }

    @Override
    public void requestDataUpdate(JSONObject jsonData, OnDataCenterUpdatedListener callback) {
    }

    @Override
    public synchronized void invalidateInstance() {
        synchronized (RoomsCenter.class) {
            instace = new RoomsCenter();
        }
    }

    private static class ResponseListener extends VolleyResponseListener {
        private final WeakReference<OnDataCenterUpdatedListener> mListener;

        ResponseListener(CommandFragment fragment, boolean showProgressDialog, WeakReference<OnDataCenterUpdatedListener> listener) {
            super(fragment, showProgressDialog);
            mListener = listener;
        }

        @Override
        public void onResponseExecute(JSONObject responseJsonObject, CommandFragment referencedFragment) {
            // A reply that fails this check triggers no callback here.
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                OnDataCenterUpdatedListener listener = mListener.get();
                // getInstace is resolved at reply time, so after invalidateInstance the rooms land
                // in the new instance.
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
            // The room list stays as it was.
            OnDataCenterUpdatedListener listener = mListener.get();
            if (listener != null) listener.onDataUpdatedFailed();
        }
    }
}
