/*
 * Represents one medical device parsed from JSON, with area, zone, type, name, device ID and a
 * list of Measurement readings built using the device type. doNotUpdate clears mShouldUpdate. For
 * a nonzero duration it also stores that duration as a counter and starts a daemon timer that
 * restores updating after fifteen seconds, and a later call cancels and replaces the earlier
 * timer. Getters substitute a default for null fields and note each substitution in mDebugString.
 * getMeasureData picks a reading for a user.
 */
package com.garlenex.fourSecure.models;

import com.garlenex.fourSecure.helpers.LogUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Medical {
    private JSONObject mJsonData;
    private String mArea;
    private String mZone;
    private String mName;
    private String mType;
    private String mSid;
    private ArrayList<Measurement> mMeasurements;
    public String mDebugString = "";

    private Timer mWaitForCommandFinishTimer;
    public int mUserInteractedTimesLeft = 0;
    public boolean mShouldUpdate = true;

    /**
     * Every key is required. A missing one throws, the fields read after it stay null, and
     * mMeasurements stays null if the failure comes before the list is created.
     */
    public Medical(JSONObject json) {
        mJsonData = json;
        try {
            mArea = mJsonData.getString("area");
            mZone = mJsonData.getString("zone");
            mType = mJsonData.getString("type");
            mName = mJsonData.getString("name");
            mSid = mJsonData.getString("device_id");
            mMeasurements = new ArrayList<Measurement>();
            JSONArray measurementArray = mJsonData.getJSONArray("measurement");
            for (int index = 0; index < measurementArray.length(); index++) {
                JSONObject measureObj;
                measureObj = (JSONObject) measurementArray.get(index);
                mMeasurements.add(new Measurement(measureObj, mType));
            }
        } catch (JSONException e) {
            LogUtils.INSTANCE.d("climax.4secure", e.getMessage());
        }
    }

    public void setZone(String zone) {
        this.mZone = zone;
    }

    public void setArea(String area){
        this.mArea = area;
    }

    public void setSid(String sid) {
        this.mSid = sid;
    }

    public void setName(String mName){
        this.mName = mName;
    }

    public void setType(String mType){
        this.mType = mType;
    }

    /**
     * Duration 0 turns updates off with no new timer and leaves the counter as it was; an already
     * running timer is not cancelled in that case and can still restore updating. Any other value
     * sets the counter, but the delay is fixed at 15 000 ms whatever the duration.
     */
    public synchronized void doNotUpdate(int duration) {
        mShouldUpdate = false;
        if (duration == 0) {
            LogUtils.INSTANCE.d("climax.4secure", mName + " / zone:" + mZone + " doNotUpdate forever ");
            return;
        }
        mUserInteractedTimesLeft = duration;

        if (mWaitForCommandFinishTimer != null) {
            mWaitForCommandFinishTimer.cancel();
            mWaitForCommandFinishTimer = null;

            LogUtils.INSTANCE.d("climax.4secure", mName + " / zone:" + mZone + " cancels WaitForCommandFinishTimerTask ");
        }
        // Timer(true) runs on a daemon thread, so a pending task does not keep the process alive.
        mWaitForCommandFinishTimer = new Timer(true);
        TimerTask tt = new WaitForCommandFinishTimerTask();
        mWaitForCommandFinishTimer.schedule(tt, 15*1000);
        LogUtils.INSTANCE.d("climax.4secure", mName + " / zone:" + mZone + " starts WaitForCommandFinishTimerTask ");
    }

    class WaitForCommandFinishTimerTask extends TimerTask {
        /**
         * Captures the timer current at construction; the task is created after the new timer is
         * assigned, so it holds that timer and can later tell whether it has been replaced.
         */
        private final Timer mTimer = mWaitForCommandFinishTimer;

        /**
         * Runs on the timer thread, re-enables updates and clears the counter, unless a later
         * call has replaced its timer.
         */
        public void run() {
            synchronized (Medical.this) {
                if (mWaitForCommandFinishTimer != mTimer)
                    return;
                LogUtils.INSTANCE.d("climax.4secure", mName + " / zone:" + mZone + " finishes WaitForCommandFinishTimerTask ");
                canUpdate();
                // Cancelling the timer from inside its own task is allowed and lets the timer
                // thread end once run returns.
                if (mWaitForCommandFinishTimer != null) {
                    mWaitForCommandFinishTimer.cancel();
                    mWaitForCommandFinishTimer = null;
                }
            }
        }
    }

    /**
     * Called only from the timer task while the Medical lock is held.
     */
    private void canUpdate() {
        mShouldUpdate = true;
        mUserInteractedTimesLeft = 0;
    }

    /**
     * Missing name, area, zone and ID default to "0" and type to an empty string; each getter
     * stores its default, so the debug note is appended only on the first call.
     */
    public String getName() {
        if (mName == null) {
            mName = "0";
            mDebugString += "mName == null\n";
        }
        return mName;
    }

    public String getType() {
        if (mType == null) {
            mType = "";
            mDebugString += "mType == null\n";
        }
        return mType;
    }

    public String getArea() {
        if (mArea == null) {
            mArea = "0";
            mDebugString += "area == null\n";
        }
        return mArea;
    }

    public String getZone() {
        if (mZone == null) {
            mZone = "0";
            mDebugString += "zone == null\n";
        }
        return mZone;
    }

    public String getSid() {
        if (mSid == null) {
            mSid = "0";
            mDebugString += "mSid == null\n";
        }
        return mSid;
    }

    public ArrayList<Measurement> getmMeasurements() {
        return mMeasurements;
    }

    /**
     * Scans in order and returns the first reading whose user equals the argument ignoring case,
     * or, if earlier, the first reading with a non-null taken date. For a device_type.pvt device
     * every reading has such a date, because optString never returns null, so the first reading is
     * returned whatever its user. Returns null for a null or empty list or when nothing matches.
     */
    public Measurement getMeasureData(String user) {

        if (mMeasurements == null || mMeasurements.isEmpty() == true)
            return null;

        for (int i = 0; i < mMeasurements.size(); i++) {
            Measurement measure = mMeasurements.get(i);

            String u = measure.getmUser();
            if (u != null && u.compareToIgnoreCase(user) == 0) {
                return measure;
            } else if (measure.getmTakenLatestDate() != null) {
                return measure;
            }
        }
        return null;
    }
}
