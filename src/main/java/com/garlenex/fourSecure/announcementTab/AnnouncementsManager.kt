/*
 * Fetches announcements from the notice service, carries read flags over from a per-user cache in
 * SharedPreferences, and saves that cache. requestUpdate calls update, which sends a GET with a
 * token header on a shared Volley queue, parses the JSON reply into Announcement objects and hands
 * them to a callback. The callback loads the stored list, copies read flags by id and tells the
 * listener whether anything changed. The cache is one JSON string holding a map from user id to
 * list, so saving reads the whole map, replaces the current user's entry and writes it back.
 */
package com.garlenex.fourSecure.announcementTab

import android.content.Context
import android.content.SharedPreferences
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

class AnnouncementsManager private constructor(
    private val contextRef: Context
) {
    companion object {
        private var mInstance: AnnouncementsManager? = null
        /**
         * Returns one shared instance built from the first caller's application context, so no
         * Activity is kept by it.
         */
        fun instance(context: Context): AnnouncementsManager {
            if (mInstance == null) {
                synchronized(this) {
                    mInstance = AnnouncementsManager(context.applicationContext)
                }
            }
            return mInstance!!
        }
    }

    interface OnUpdateListener {
        /**
         * shouldUpdate is true when no stored list existed or when the new list differs from the
         * stored one.
         */
        fun onUpdated(shouldUpdate: Boolean, newData: ArrayList<Announcement>)
    }

    private val KEY_PREF = AnnouncementsManager::class.java.name
    private val KEY_ANNOUNCEMENT_LIST = "announcement_list"
    /**
     * The preference file is named after this class's fully qualified name.
     */
    private val mSharedPreferences: SharedPreferences by lazy { contextRef.getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE) }
    private val mRequestQueue by lazy { Volley.newRequestQueue(contextRef) }

    fun requestUpdate(listener: OnUpdateListener?) {
        update { newList ->
            val oldList: ArrayList<Announcement>? = restoreAnnouncements()
            if (oldList == null) {
                // With no stored list for this user, the change is always reported, and read flags
                // keep whatever value Announcement starts with.
                listener?.onUpdated(true, newList)
            } else {
                // Flags are copied before the comparison, so the result depends on the
                // carried-over flags and on Announcement's equals.
                setHasReadAnnouncement(newList, oldList)
                listener?.onUpdated(newList != oldList, newList)
            }
        }
    }

    private fun update(updateDataListener: (announcements: ArrayList<Announcement>) -> Unit) {
        val url = UIHelper.getResString(R.string.base_url) + HomePortalCommands.NOTICE_SERVICE
        val stringRequest = object: StringRequest (
            Request.Method.GET, url, { response ->
                try {

                val responseObject = JSONObject(response)
                // The callback fires only when "result" is the string "true" and "data" exists;
                // otherwise the listener is never called.
                if (responseObject.has("result") && responseObject.getString("result") == "true" && responseObject.has("data")) {
                    val jsonArrayData = responseObject.getJSONArray("data")
                    val announcements = ArrayList<Announcement>()

                    // A missing field throws JSONException, which drops the whole reply instead of
                    // producing a partial list.
                    var i = 0; val jLength = jsonArrayData.length(); while (i < jLength) {
                        var jsonObjectData = jsonArrayData.getJSONObject(i)
                        val id = jsonObjectData.getString("id")
                        val dataTime = jsonObjectData.getString("dataTime")
                        val title = jsonObjectData.getString("title")
                        val content = jsonObjectData.getString("content")
                        val mediaUrlArray = jsonObjectData.getJSONArray("mediaUrl")

                        var mediaUrlList = ArrayList<String>()
                        var j = 0; val mUrlLength = mediaUrlArray.length(); while (j < mUrlLength) {
                            mediaUrlList.add(mediaUrlArray.getString(j))
                            j++
                        }

                        announcements.add(Announcement(id, dataTime, title, content, mediaUrlList))
                        i++
                    }

                    updateDataListener(announcements)
                }
                } catch (e: JSONException) {
                    // malformed replies are ignored
                }
            },
            {
                // errors are ignored
            }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                var headers: MutableMap<String, String> = HashMap()
                // The token is read from GlobalInfo.sToken when Volley builds the headers.
                headers.put("token", GlobalInfo.sToken)
                return headers
            }
        }
        // All calls share one request queue.
        mRequestQueue.add(stringRequest)

    }

    // Carries the read state of known announcements over to the fresh list.
    private fun setHasReadAnnouncement(newList: ArrayList<Announcement>, oldList: ArrayList<Announcement>) {
        // For each new item, every stored item is checked, and the last one with the same id sets
        // hasRead. Example: new [A, B] and stored [B read] give B read while A keeps its flag.
        var i = 0; val newListLength = newList.size; while (i < newListLength) {

            var j = 0; val oldListLength = oldList.size; while (j < oldListLength){

                if (newList[i].id == oldList[j].id) {
                    newList[i].hasRead = oldList[j].hasRead
                }

                j++
            }

            i++
        }
    }

    fun saveAnnouncements(data: ArrayList<Announcement>) {
        // Entries for other user ids are kept, and only the current user's list is replaced.
        var map: HashMap<String, ArrayList<Announcement>> = restoreDataMap() ?: HashMap()
        map.put(GlobalInfo.sUserID, data)
        val typeToken = object: TypeToken<HashMap<String, ArrayList<Announcement>>>() {}.type
        val json = Gson().toJson(map, typeToken)
        // apply writes the change asynchronously.
        mSharedPreferences.edit().putString(KEY_ANNOUNCEMENT_LIST, json).apply()
    }

    fun restoreAnnouncements(): ArrayList<Announcement>? {
        var map: HashMap<String, ArrayList<Announcement>>? = restoreDataMap()
        // Null when restoreDataMap yields null or the map has no entry for the current user id.
        return if (map != null && map.containsKey(GlobalInfo.sUserID)) map.get(GlobalInfo.sUserID) else null
    }

    private fun restoreDataMap(): HashMap<String, ArrayList<Announcement>>? {
        val json = mSharedPreferences.getString(KEY_ANNOUNCEMENT_LIST, "")
        val typeToken = object: TypeToken<HashMap<String, ArrayList<Announcement>>>() {}.type
        // The TypeToken keeps the generic type, so Gson builds lists of Announcement instead of
        // untyped maps.
        return Gson().fromJson(json, typeToken)
    }
}
