/*
 * Shows a warning with OK and Cancel buttons before a shutter is controlled, and remembers for
 * each user which devices should not show the warning again. The saved data is a Gson JSON map
 * from GlobalInfo.sUserID to a list of device sids, kept under one key in a SharedPreferences
 * file. The file's name depends on whether the fragment is an HADeviceFragment, an
 * IPCamP2PDeviceDetailFragment or some other kind. Callers read isShowWarning, set an
 * OnDismissListener and call show. The OK button saves the sid, when the never-ask-again box is
 * checked, before it calls onConfirm.
 */
package com.garlenex.fourSecure.models

import android.content.Context
import android.content.SharedPreferences
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.camTab.IPCamP2PDeviceDetailFragment
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.device.HADeviceFragment
import com.google.gson.Gson

class ShutterControlWarningDialog(internal val fragment:PollingCommandFragment, internal val deviceSid:String){

    internal var mOnDismissListener:OnDismissListener? = null

    /**
     * Reads the preferences on each access, so it turns false right after saveData stores this
     * sid.
     */
    val isShowWarning:Boolean get() = !isDeviceSidExist(deviceSid)

    private val KEY_PREF_HA_DEVICE = "key_pref_ha_device"
    private val KEY_PREF_IP_CAM_DEVICE = "key_pref_ip_cam_device"
    private val KEY_WARNING_DATA   = "key_warning_data"


    /**
     * check and retrieve data by cached data
     * @param deviceSid String
     * @return Boolean
     */
    private fun isDeviceSidExist(deviceSid:String):Boolean {
        val data = loadData()
        // True only when the current user has an entry whose list contains the sid; no saved data
        // or no entry for the user gives false.
        return data?.takeIf { it.containsKey(GlobalInfo.sUserID) }
                ?.let { map ->
                    return map[GlobalInfo.sUserID]?.let { list ->
                        list.firstOrNull { it == deviceSid }
                    } != null
                }?: false
    }

    /**
     * show the dialog with ok / cancel buttons on it
     */
    fun show(){
        // The dialog is built on the first show and reused by later calls on this object.
        mWarningDialog.show()
    }

    /**
     * setup dismiss listener
     * @param listener OnDismissListener
     */
    fun setOnDismissListener(listener:OnDismissListener){
        mOnDismissListener = listener
    }

    /**
     * create a dialog includes checkbox and ok/cancel button
     */
    private val mWarningDialog by lazy {
        val builder = AlertDialog.Builder(fragment.context)
        val dialogView = fragment.layoutInflater.inflate(R.layout.dialog_shutter_control_warning,null,false)
        val checkBox = dialogView.findViewById<CheckBox>(R.id.never_ask_again_check_box)
        builder.setView(dialogView)
        builder.setPositiveButton(R.string.v2_ok,{ di, _ ->
            if (checkBox.isChecked){
                saveData(deviceSid)
            }
            mOnDismissListener?.onConfirm()
            di?.dismiss()
        })
        builder.setNegativeButton(R.string.v2_cancel,{ di, _ ->
            checkBox.isChecked = false
            mOnDismissListener?.onCancel()
            di?.dismiss()
        })
        val dialog = builder.create()
        // Back presses and outside touches are ignored, so the user can close the dialog only with
        // its buttons.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog
    }

    interface OnDismissListener{

        fun onConfirm()

        fun onCancel()
    }


    /**
     * Handles three cases: nothing saved yet, a saved map without this user, and a saved map where
     * the user's list is appended.
     */
    internal fun saveData(deviceSid:String){
        val data = loadData()
        if (data == null){
            val newData = HashMap<String,List<String>>()
            newData[GlobalInfo.sUserID] = listOf(deviceSid)
            val json = Gson().toJson(newData)
            getSharedPreference().edit()
                    .putString(KEY_WARNING_DATA,json)
                    .apply()
        }else{
            if (data.containsKey(GlobalInfo.sUserID)){
                // The stored list is copied into a mutable list before the sid is added.
                val mutableList = data[GlobalInfo.sUserID]!!.toMutableList()
                val find = mutableList.find { deviceSid == it }
                // A sid that is already saved leaves the preferences unchanged.
                if (find == null){
                    mutableList.add(deviceSid)
                    data[GlobalInfo.sUserID] = mutableList
                    val json = Gson().toJson(data)
                    getSharedPreference().edit()
                            .putString(KEY_WARNING_DATA,json)
                            .apply()
                }
            }else{
                data[GlobalInfo.sUserID] = listOf(deviceSid)
                val json = Gson().toJson(data)
                getSharedPreference().edit()
                        .putString(KEY_WARNING_DATA,json)
                        .apply()
            }
        }
    }

    /**
     * load warning data from shared-preference
     * @return Map<String, List<String>>?
     */
    private fun loadData():MutableMap<String,List<String>>?{
        // The empty default means nothing has been saved yet, and the method returns null.
        val json = getSharedPreference().getString(KEY_WARNING_DATA,"")!!
        if (json.isNotEmpty()){
            // The cast is not checked at runtime; the values are read as the string lists that
            // saveData wrote.
            return Gson().fromJson(json,Map::class.java) as MutableMap<String, List<String>>
        }
        return null
    }

    private fun getSharedPreference():SharedPreferences{
        // For example, an HADeviceFragment uses the file
        // "com.garlenex.fourSecure.models.ShutterControlWarningDialog.key_pref_ha_device", so HA
        // devices and IP cameras keep separate lists.
        val prefTag = if (fragment is HADeviceFragment){
            "${javaClass.name}.$KEY_PREF_HA_DEVICE"
        }else if (fragment is IPCamP2PDeviceDetailFragment){
            "${javaClass.name}.$KEY_PREF_IP_CAM_DEVICE"
        } else{
            "${javaClass.name}"
        }
        // Throws if the fragment has no context, for example when it is not attached.
        val mMsharedPreference = fragment.context!!.getSharedPreferences(prefTag, Context.MODE_PRIVATE)
        return mMsharedPreference
}}
