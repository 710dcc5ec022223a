/*
 * Keeps a per-user list of at most five favourite devices and scenes as ID and type pairs. The
 * list is held in memory and mirrored to shared preferences as a Gson JSON array. A lazily created
 * singleton loads the list once, in its constructor. addToList and removeFromList change the list
 * and rewrite the whole array each time. The two refresh methods drop entries whose device or
 * scene is no longer found in the device or scene centers. The preference key ends with the
 * current user ID, so the instance must be invalidated and recreated after the user changes before
 * it shows that user's list.
 */
package com.garlenex.fourSecure.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.MyApplication;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Set;

public class FavoritesCenter {
    /**
     * Prefix of the preference key; favoriteKey appends an underscore and the user ID, e.g.
     * favorite_id_array_42 for user 42.
     */
    private final String SHARED_PREF_KEY_FAVORITE_ID_ARRAY = "favorite_id_array";
    public class FavoriteItemType{
        public static final String DEVICE_TYPE = "device";
        public static final String SCENE_TYPE = "scene";
        public FavoriteItemType(String mID, String mType){
            this.mID = mID;
            this.mType = mType;
        }
        public String mID;//device SID or scene number
        public String mType;
    }

    private ArrayList<FavoriteItemType> mFavorites;
    /**
     * Empties the list and clears the singleton, so the next getInstace call builds a new instance
     * and reloads from preferences under the user ID current at that time; the stored preference
     * value is left in place.
     */
    public void invalidateInstance(){
        if(mFavorites != null){
            mFavorites.clear();
        }
        sFavoritesCenter = null;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; preferences come from
     * the application instance, not from the given context.
     */
    public static synchronized FavoritesCenter getInstace(Context context){
        if(sFavoritesCenter == null){
            sFavoritesCenter = new FavoritesCenter(context);
        }
        return sFavoritesCenter;
    }

    private static FavoritesCenter sFavoritesCenter = null;

    private FavoritesCenter(Context context){
        SharedPreferences sharedPreferences = MyApplication.Companion.getInstance().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), 0);
        if(sharedPreferences != null){
            // Loading reads preferences again, under the key for the user ID current at this
            // moment.
            mFavorites = loadSavedFavoriteListFromDisk();
        }
    }

    /**
     * Does nothing when five items are already stored or the object is already listed. Otherwise
     * it stores the ID with the device type when the class is exactly Device, and the scene type
     * otherwise; only Device and Scene yield a non-null ID. It then rewrites preferences.
     */
    public void addToList(Object obj){
        if(isListFull()){
            return;
        }
        if(isInFavoriteList(obj)){
            return;
        }
        String favoriteID = getFavoriteID(obj);
        if(favoriteID != null) {
            String type;
            if(obj.getClass().equals(Device.class)){
                type = FavoriteItemType.DEVICE_TYPE;
            }else{
                type = FavoriteItemType.SCENE_TYPE;
            }
            FavoriteItemType item = new FavoriteItemType(favoriteID, type);
            mFavorites.add(item);
            writeToSharedPref();
        }
    }

    /**
     * Matches by ID alone, not type, and removes the first entry with that ID; preferences are
     * rewritten only when an entry was actually removed.
     */
    public void removeFromList(Object obj){
        String favoriteID = getFavoriteID(obj);
        if(favoriteID != null) {
            FavoriteItemType removeItem = null;
            for(FavoriteItemType item : mFavorites){
                if(favoriteID.equals(item.mID)){
                    removeItem = item;
                    break;
                }
            }
            if(removeItem != null){
                mFavorites.remove(removeItem);
                writeToSharedPref();
            }
        }
    }

    /**
     * Serializes the whole list and replaces any earlier value under the user's key; commit writes
     * synchronously before returning.
     */
    private void writeToSharedPref(){
        SharedPreferences sharedPreferences = MyApplication.Companion.getInstance().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String JsonString = gson.toJson(mFavorites);
        editor.putString(favoriteKey(), JsonString);
        editor.commit();
        LogUtils.INSTANCE.d("climax.4secure","add favorite key =  " + favoriteKey());
    }

    /**
     * Removes the current user's key if present and commits, leaving the in-memory list untouched.
     */
    private void clearSharedPref(){
        SharedPreferences sharedPreferences = MyApplication.Companion.getInstance().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (sharedPreferences.contains(favoriteKey())) {
            editor.remove(favoriteKey());
        }
        editor.commit();
    }

    private String favoriteKey() {
        return this.SHARED_PREF_KEY_FAVORITE_ID_ARRAY + "_" + GlobalInfo.INSTANCE.getSUserID();
    }
    public boolean isInFavoriteList(Object obj){
        boolean isInList = false;
        String favoriteID = getFavoriteID(obj);
        if(favoriteID != null) {
            for(FavoriteItemType item : mFavorites){
                if(favoriteID.equals(item.mID)){
                   isInList = true;
                   break;
                }
            }
        }
        return isInList;
    }

    /**
     * Five entries is the cap, so a list of size 5 or more counts as full.
     */
    public boolean isListFull(){
        if(mFavorites.size() >= 5){
            return true;
        }
        return false;
    }

    /**
     * Gson parses into raw maps here, so each entry's mID and mType are read back by key, and an
     * entry missing either one is skipped. When the key is absent, getString returns its empty
     * default and the method yields an empty list.
     */
    private ArrayList<FavoriteItemType> loadSavedFavoriteListFromDisk(){
        ArrayList<FavoriteItemType> list =  new ArrayList<FavoriteItemType>();
        SharedPreferences sharedPreferences = MyApplication.Companion.getInstance().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), 0);
        Gson gson = new Gson();
        String json = sharedPreferences.getString(favoriteKey(), "");
        LogUtils.INSTANCE.d("climax.4secure","load favorite key =  " + favoriteKey());
        ArrayList<LinkedTreeMap> categoriesList;
        if(!json.equals("")) {
            categoriesList = gson.fromJson(json, ArrayList.class);
        }else{
            categoriesList = new ArrayList<LinkedTreeMap>();
        }
        if(categoriesList.size() != 0){
            for (LinkedTreeMap item : categoriesList) {
                String ID = null;
                String type = null;
                Set<String> set = item.keySet();
                for (String key : set) {
                    Object value = item.get(key);
                    if (key.equals("mID")) {
                        ID = ((String) value);
                    } else if (key.equals("mType")) {
                        type = ((String) value);
                    }
                }
                if(ID != null && type != null) {
                    FavoriteItemType favItem = new FavoriteItemType(ID, type);
                    list.add(favItem);
                }
            }
        }
        return list;
    }

    /**
     * Compares exact classes, so subclasses of Device or Scene and any other object give null, and
     * callers then skip the object.
     */
    public static String getFavoriteID(Object obj){
        String favoriteID = null;
        if(obj.getClass().equals(Device.class)) {
            Device device = ((Device)obj);
            favoriteID = device.getSid();
        } else if(obj.getClass().equals(Scene.class)) {
            Scene scene = ((Scene)obj);
            favoriteID = scene.getMNo();
        }
        return favoriteID;
    }

    /**
     * Collects stale entries first and removes them afterwards, because removing while iterating
     * would throw ConcurrentModificationException; preferences are rewritten even when nothing was
     * removed.
     */
    public void refreshListAgainstDeviceList(){
        ArrayList<FavoriteItemType> invalidFavorite = new ArrayList<FavoriteItemType>();
        for (FavoriteItemType item : mFavorites){
            if(item.mType.equals(FavoriteItemType.DEVICE_TYPE)) {
                String deviceID = item.mID;
                if (DevicesCenter.getInstace().getDeviceBySID(deviceID) == null) {
                    invalidFavorite.add(item);
                }
            }
        }
        mFavorites.removeAll(invalidFavorite);
        writeToSharedPref();
    }

    /**
     * Same two-step pass as the device refresh, but for scene entries, looked up by scene number.
     */
    public void refreshListAgainstSceneList(){
        ArrayList<FavoriteItemType> invalidFavorite = new ArrayList<FavoriteItemType>();
        for (FavoriteItemType item : mFavorites){
            if(item.mType.equals(FavoriteItemType.SCENE_TYPE)) {
                String sceneNO = item.mID;
                if (ScenesCenter.Companion.getInstace().getSceneBySceneNo(sceneNO) == null) {
                    invalidFavorite.add(item);
                }
            }
        }
        mFavorites.removeAll(invalidFavorite);
        writeToSharedPref();
    }

    /**
     * Returns the live list, so changes made by callers affect it but are not saved until the next
     * write.
     */
    public ArrayList<FavoriteItemType> getFavorites(){
        return mFavorites;
    }
}
