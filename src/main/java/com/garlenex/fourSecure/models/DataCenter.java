/*
 * Declares, inside an abstract holder with no members of its own, the callback interface that
 * reports how a data update ended and the service interface that requests updates and drops its
 * instance.
 */
package com.garlenex.fourSecure.models;

import com.garlenex.fourSecure.command.CommandFragment;

import org.json.JSONObject;

public abstract class DataCenter {
    public static interface OnDataCenterUpdatedListener{
        public void onDataUpdatedSuccessful();
        public void onDataUpdatedSuccessfulForControl();
        public void onDataUpdatedFailed();
    }

    public static interface DataService{
        public void requestDataUpdate(JSONObject jsonData, OnDataCenterUpdatedListener callback);
        public void requestDataUpdate(JSONObject jsonData, CommandFragment fragment, OnDataCenterUpdatedListener callback, boolean refreshView);
        public void invalidateInstance();
    }
}
