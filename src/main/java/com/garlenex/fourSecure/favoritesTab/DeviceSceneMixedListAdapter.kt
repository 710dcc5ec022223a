/*
 * Shows one RecyclerView list that mixes favorite devices and favorite scenes, and hands each row
 * to a device delegate or a scene delegate. getItemViewType reads each favorite's mType to pick a
 * view type. onCreateViewHolder uses that type to choose which delegate builds the holder.
 * onBindViewHolder looks up the favorite's mID in DevicesCenter or ScenesCenter before binding.
 * The favorites list is read by position on every call, so whoever changes it must notify this
 * adapter.
 */
package com.garlenex.fourSecure.favoritesTab

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.device.DeviceListAdapterDelegate
import com.garlenex.fourSecure.haTab.device.DeviceListRowViewHolder
import com.garlenex.fourSecure.haTab.scene.SceneListAdapterDelegate
import com.garlenex.fourSecure.haTab.scene.SceneListRowViewHolder
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.FavoritesCenter
import com.garlenex.fourSecure.models.ScenesCenter

/**
 * Both delegates get the command fragment and this adapter.
 */
class DeviceSceneMixedListAdapter(private val mObjects: ArrayList<FavoritesCenter.FavoriteItemType>, commandFragment: PollingCommandFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mDeviceItemDelegate: DeviceListAdapterDelegate
    private val mSceneItemDelegate: SceneListAdapterDelegate

    /**
     * View-type codes. getItemViewType and onCreateViewHolder must agree on them, because
     * onBindViewHolder casts the holder to the row type of the matching delegate.
     */
    private var DATA_TYPE_DEVICE = 0
    private val DATA_TYPE_SCENE = 1

    init {
        mSceneItemDelegate = SceneListAdapterDelegate(commandFragment, this)
        mDeviceItemDelegate = DeviceListAdapterDelegate(commandFragment, this)
    }

    /**
     * Only 0 picks the device delegate, and any other view type gets a scene row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == DATA_TYPE_DEVICE) {
            mDeviceItemDelegate.onCreateViewHolder(parent)
        } else {
            mSceneItemDelegate.onCreateViewHolder(parent)
        }
    }

    /**
     * Visibility is set in both branches because holders are recycled, so a row hidden at one
     * position would stay hidden when it is reused.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val favorite = mObjects[position]
        if (favorite.mType == FavoritesCenter.FavoriteItemType.DEVICE_TYPE) {
            val device = DevicesCenter.getInstace().getDeviceBySID(favorite.mID)
            // If no device has this SID, the row is hidden and not bound.
            if (device != null) {
                holder.itemView.visibility = View.VISIBLE
                mDeviceItemDelegate.onBindViewHolder(holder as DeviceListRowViewHolder, device)
            } else {
                holder.itemView.visibility = View.INVISIBLE
            }
        } else {
            val scene = ScenesCenter.getInstace().getSceneBySceneNo(favorite.mID)
            // A favorite whose scene number no longer resolves is hidden the same way.
            if (scene != null) {
                holder.itemView.visibility = View.VISIBLE
                mSceneItemDelegate.onBindViewHolder(holder as SceneListRowViewHolder, scene)
            } else {
                holder.itemView.visibility = View.INVISIBLE
            }
        }
    }

    override fun getItemCount(): Int {
        return mObjects.size
    }

    override fun getItemViewType(position: Int): Int {
        val favorite = mObjects[position]
        return if (favorite.mType == FavoritesCenter.FavoriteItemType.DEVICE_TYPE) DATA_TYPE_DEVICE else DATA_TYPE_SCENE
    }
}
