/*
 * Builds and binds the rows of a RecyclerView list of scenes for the adapter passed in, which
 * calls onCreateViewHolder and then onBindViewHolder for each row. Each bound row gets three
 * actions. The apply button sends a scene-apply REST command through the fragment. A tap on the
 * row broadcasts the scene number. In the _4Control app type, the favorite checkbox adds the scene
 * to FavoritesCenter or removes it from there. Every dialog is added to the fragment's mDialogs
 * list. A confirmed removal calls notifyDataSetChanged on the adapter, so every visible row is
 * bound again.
 */
package com.garlenex.fourSecure.haTab.scene

import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.FavoritesCenter
import com.garlenex.fourSecure.models.Scene
import com.squareup.picasso.Picasso

import org.json.JSONException
import org.json.JSONObject

/**
 * mFragment supplies the context, strings, REST sending and dialog list for every row. mAdapter is
 * used only to refresh the list after a favorite is removed.
 */
class SceneListAdapterDelegate(private val mFragment: CommandFragment, private val mAdapter: RecyclerView.Adapter<*>) {
    
    //-----------------------------------------------------------------------------------
    // Adapter Delegate
    //-----------------------------------------------------------------------------------
    
    /**
     * Creates a new Scene list RecyclerView view holder.
     *
     * @param parent ViewGroup - parent
     * @return SceneListRowViewHolder - new view holder
     */
    fun onCreateViewHolder(parent: ViewGroup): SceneListRowViewHolder {
        val inflater = LayoutInflater.from(mFragment.context)
        // attachToRoot is false because RecyclerView attaches row views itself. Passing parent
        // still lets the row's layout params resolve against it.
        val view = inflater.inflate(R.layout.scene_list_row, parent, false)
        return SceneListRowViewHolder(view)
    }
    
    /**
     * Binds view holder with the corresponding scene object.
     *
     * @param holder SceneListRowViewHolder - view holder
     * @param scene Scene - scene used to populate the holder
     */
    fun onBindViewHolder(holder: SceneListRowViewHolder, scene: Scene) {
        
        // An empty scene name falls back to a default localized name, so no row shows a blank
        // label.
        holder.mNameTextView.text = if (scene.mName != "") scene.mName else mFragment.getString(R.string.v2_ha_scene_name)
        // The row icon is chosen from the scene type by UIHelper and loaded through Picasso. The
        // two fixed drawables below are reloaded on every bind.
        Picasso.with(mFragment.context).load(UIHelper.getSceneIconResourceID(scene.mType)).into(holder.mIcon)
        
        Picasso.with(mFragment.context).load(R.drawable.icon_scene_apply).into(holder.mApplyButton)
        Picasso.with(mFragment.context).load(R.drawable.icon_extend).into(holder.mIconExtend)
        
        // Set Apply button click listener.
        holder.mApplyButton.setOnClickListener(object : View.OnClickListener {
            // Listeners are set again on every bind because holders are recycled. Each closure
            // captures the scene of this bind, so a reused row always acts on the scene it
            // currently shows.
            override fun onClick(p0: View?) {
                doApplyScene(scene.mNo)
            }
        })
        
        // Scene row click listener
        holder.mRoot.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The row does not open anything itself. It broadcasts an RWD_SCENE action with
                // the "sceneNo" extra, and any receiver registered for that action handles the
                // tap.
                val intent = Intent()
                intent.action = Constants.RWD_SCENE
                intent.putExtra("sceneNo", scene.mNo)
                mFragment.context.sendBroadcast(intent)
            }
        })
        
        // Favorites
        if (AppType.current == AppType._4Control)
            // Outside _4Control the checkbox keeps the GONE state that the holder set when it was
            // created.
            setFavoriteIcon(holder, scene)
    }
    
    //-----------------------------------------------------------------------------------
    // Listener Implementations
    //-----------------------------------------------------------------------------------
    
    /**
     * Apply any scene.
     *
     * @param sn String - scene SN
     */
    private fun doApplyScene(sn: String?) {
        // The request body is {"sn": sn}. With org.json, putting a null value removes the key, so
        // a null sn sends an empty object. If put fails, the exception is only logged and the
        // command is still sent.
        val newCheckStateJsonObject = JSONObject()
        try {
            newCheckStateJsonObject.put("sn", sn)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        
        // The success callback only checks the response and shows a toast on a server error. The
        // error callback adds no handling of its own.
        mFragment.sendRESTCommand(
                HomePortalCommands.HA_SCENE_APPLY,
                GlobalInfo.sToken,
                newCheckStateJsonObject,
                object : VolleyResponseListener(mFragment, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                    }
                },
                object : VolleyErrorListener(mFragment, true, HomePortalCommands.HA_SCENE_APPLY) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    
                    }
                }, true, null)
    }
    
    /**
     * Shows the favorite checkbox and lets the user add the scene to or remove it from the favorites.
     *
     * @param holder SceneListRowViewHolder - view holder of the scene
     * @param scene Scene - scene data model
     */
    private fun setFavoriteIcon(holder: SceneListRowViewHolder, scene: Scene) {
        holder.mFavoriteIcon.visibility = View.VISIBLE
        // The checked state is read from FavoritesCenter on each bind, so a recycled row never
        // keeps the previous scene's state.
        holder.mFavoriteIcon.isChecked = FavoritesCenter.getInstace(MyApplication.instance).isInFavoriteList(scene)
        holder.mFavoriteIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // By the time onClick runs, the CheckBox has already toggled, so isChecked is the
                // state the user asked for.
                val fc = v as CheckBox
                if (fc.isChecked) {
                    if (!FavoritesCenter.getInstace(mFragment.context).isListFull()) {
                        FavoritesCenter.getInstace(mFragment.context).addToList(scene)
                    } else {
                        // When the list is full, the tick is undone and a limit message is shown
                        // instead. Nothing is added.
                        fc.isChecked = false
                        val _dlgBuilder = AlertDialog.Builder(mFragment.context)
                        _dlgBuilder.setTitle("")
                        _dlgBuilder.setMessage(R.string.v2_mg_max_limit_reached)
                        val _dialog = _dlgBuilder.create()
                        mFragment.mDialogs.add(_dialog)
                        _dialog.show()
                        _dialog.setCancelable(true)
                        _dialog.setCanceledOnTouchOutside(true)
                    }
                } else {
                    // Unticking does not remove anything yet. Removal waits for the "yes" button,
                    // and cancelling the dialog with back or an outside tap ticks the box again.
                    val _dialogBuilder = AlertDialog.Builder(mFragment.context)
                    _dialogBuilder.setTitle("")
                    _dialogBuilder.setMessage(R.string.v2_mg_confirm_remove)
                    _dialogBuilder.setPositiveButton(R.string.v2_yes, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            // Membership is checked again before removing, so a scene that is
                            // already gone triggers neither a removal nor a refresh.
                            if (FavoritesCenter.getInstace(MyApplication.instance).isInFavoriteList(scene)) {
                                FavoritesCenter.getInstace(MyApplication.instance).removeFromList(scene)
                                mAdapter.notifyDataSetChanged()
                            }
                        }
                    })
                    _dialogBuilder.setOnCancelListener(object : DialogInterface.OnCancelListener {
                        override fun onCancel(dialog: DialogInterface?) {
                            holder.mFavoriteIcon.isChecked = true
                        }
                    })
                    val _dialog = _dialogBuilder.create()
                    _dialog.setCancelable(true)
                    _dialog.setCanceledOnTouchOutside(true)
                    mFragment.mDialogs.add(_dialog)
                    _dialog.show()
                }
                LogUtils.d("climax.4secure", FavoritesCenter.getInstace(mFragment.context).toString())
            }
        })
    }
    
}
