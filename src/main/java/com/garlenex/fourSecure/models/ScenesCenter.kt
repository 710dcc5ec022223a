/*
 * Keeps one shared, synchronized list of home-automation scenes and refreshes it from the server.
 * A caller passes a CommandFragment to requestDataUpdate, and the fragment sends the HA_SCENES
 * REST command with the global token. The response listener passes the JSON to
 * updateSceneFromJSONResponse, which rebuilds the list through the singleton, and then the
 * caller's listener is told whether it succeeded or failed. The caller's listener is held only
 * through a WeakReference, so a listener that has been collected gets no callback.
 * invalidateInstance empties the list and drops the singleton, so the next getInstace call builds
 * a fresh, empty center.
 */
package com.garlenex.fourSecure.models

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ScenesCenter private constructor():DataCenter.DataService {
    //each user may only build a limited number of scenes, given by the flavor
    private val MAX_NUMBER_OF_SCENES = FlavorFactory.getFlavorInstance().sceneMaxCount;
    private val _scenes = ArrayList<Scene>()
    /**
     * The getter hands out the backing list itself, not a copy, so anything a caller adds or
     * removes changes the shared scenes.
     */
    @get:Synchronized
    val scenes :ArrayList<Scene> get()=_scenes

    //invalidate the current scenes list
    @Synchronized
    override fun invalidateInstance(){
        scenes.clear()
        // Any caller still holding this old instance keeps an empty list, while later getInstace
        // calls get a new center.
        sScenesCenterCenter = null
    }

    /**
     * check if the scene-list is reach the max scene count
     * @return Boolean
     */
    @Synchronized
     fun isListFull():Boolean{
        // With a flavor limit of 10, a list of exactly 10 scenes already counts as full.
        if (scenes.size>=MAX_NUMBER_OF_SCENES)
            return true
        else
            return false
    }


    @Synchronized
    private fun updateSceneFromJSONResponse(jsonObject: JSONObject):Boolean{
        val dataArray:JSONArray
        try {
            // If the response has no "data" array, the current scenes stay untouched and false is
            // returned.
            dataArray = jsonObject.getJSONArray("data")
        }catch (e:JSONException){
            Helper.logExecptionStackTrace(e)
            return false
        }
        if (dataArray!=null){
            // The list is cleared before parsing, so the response replaces the old scenes instead
            // of merging with them; an empty array gives an empty list and true.
            Companion.getInstace().scenes.clear()
            // For an empty array the range 0..-1 has no elements, so the loop body never runs.
            for (ii in 0..dataArray.length()-1){
                try {
                    val jsonScene = dataArray.getJSONObject(ii)
                    if (jsonScene !=null){
                        // All six fields are read with getString, so a missing key throws; parsing
                        // then stops with false, and only the scenes added before that entry
                        // remain.
                        val rawId   = jsonScene.getString("id")
                        val rawName = jsonScene.getString("name")
                        val rawNo   = jsonScene.getString("no")
                        val rawSceneType = jsonScene.getString("scene_type")
                        val rawAction= jsonScene.getString("action")
                        val rawCond  = jsonScene.getString("cond")
                        val scene = Scene(rawId,rawName,rawNo,rawSceneType,rawAction,rawCond)
                        //if the action is empty,skip this scene
                        if (scene.mAction!=""){
                            Companion.getInstace().scenes.add(scene)
                        }
                    }
                }
                catch (e:JSONException){
                    Helper.logExecptionStackTrace(e)
                    return false
                }
            }
            LogUtils.d("climax.4secure","[ScenesCenter][updateSceneFromJSONResponse] ${scenes.size} scenes")
            return true
        }
        return false
    }


    //-------------------------------
    //      static methods
    //-------------------------------
    companion object {
        /** Property form of getInstace() for Kotlin callers. */
        @get:JvmName("instaceProperty")
        val instace: ScenesCenter get() = getInstace()

        private var sScenesCenterCenter: ScenesCenter? = null
        /**
         * Synchronized on the companion, so two threads making the first call at the same time
         * still share one instance.
         */
        @Synchronized fun getInstace(): ScenesCenter{
            if (sScenesCenterCenter == null){
                sScenesCenterCenter = ScenesCenter()
            }
            return sScenesCenterCenter as ScenesCenter
        }
    }



    //-------------------------------
    //      HA Scenes API's Handler
    //-------------------------------
    @Synchronized fun getSceneBySceneNo(sceneNo:String):Scene?{
        // Returns the first scene whose mNo matches exactly; if two scenes share a number, the
        // later one is never returned.
        for(scene in scenes) {
            if (scene.mNo==sceneNo){
                return scene
            }
        }
        return null
    }


    override fun requestDataUpdate(params: JSONObject?,fragment: CommandFragment,listener: DataCenter.OnDataCenterUpdatedListener,showProgressWaitingDialog:Boolean) {
        // A null params object is sent as an empty JSON object.
        val requestParams = params?:JSONObject()
        val weakListener = WeakReference(listener)
        fragment.sendRESTCommand(HomePortalCommands.HA_SCENES,
                GlobalInfo.sToken,
                requestParams,
                HAScenesResponseListener(fragment,showProgressWaitingDialog,weakListener),
                HAScenesErrorListener(fragment,showProgressWaitingDialog,weakListener, HomePortalCommands.HA_SCENES),showProgressWaitingDialog,null)

    }

    override fun requestDataUpdate(params: JSONObject?, listener: DataCenter.OnDataCenterUpdatedListener) {

    }

    private class HAScenesResponseListener(outerclass: CommandFragment,showProgressDialog:Boolean,private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>): VolleyResponseListener(outerclass,showProgressDialog){
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            //proceess the response
            val wrapOK = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val listener = mListenerWeakReference.get()
            // When the shared response check fails, neither listener callback runs.
            if (wrapOK){
                if (Companion.getInstace().updateSceneFromJSONResponse(responseJsonObject)){
                    listener?.onDataUpdatedSuccessful()
                }else{
                    listener?.onDataUpdatedFailed()
                }
            }
        }
    }

    private class HAScenesErrorListener(outerclass: CommandFragment,showProgressDialog:Boolean,private val mListenerWeakReference: WeakReference<DataCenter.OnDataCenterUpdatedListener>, mCommandName: String) : VolleyErrorListener(outerclass,showProgressDialog,mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            //tell the listener that the update failed
            mListenerWeakReference.get()?.onDataUpdatedFailed()
        }
    }


}
