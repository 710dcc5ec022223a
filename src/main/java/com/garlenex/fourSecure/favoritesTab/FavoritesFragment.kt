/*
 * Hosts the favorites list. It builds the mixed device and scene adapter from FavoritesCenter,
 * installs listeners that refresh rows when DevicesCenter or ScenesCenter report new data, and
 * starts periodic polling of both centers. onCreateView must run before onResume and before the
 * listeners fire, since they use the adapter, recycler view and empty view through !!.
 */
package com.garlenex.fourSecure.favoritesTab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.FavoritesCenter
import com.garlenex.fourSecure.models.ScenesCenter

class FavoritesFragment : PollingCommandFragment() {


    private var mAdapter: DeviceSceneMixedListAdapter? = null

    private var mListEmptyView: View? = null
    private var mRecyclerView: RecyclerView? = null

    private var mRootView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_favorite, container, false)
        mListEmptyView = mRootView!!.findViewById(R.id.list_empty)

        val favoritesData = FavoritesCenter.getInstace(context).favorites

        mAdapter = DeviceSceneMixedListAdapter(favoritesData, this)

        mRecyclerView = mRootView!!.findViewById(R.id.recycler_view)
        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)


        mRecyclerView!!.adapter = mAdapter

        // After a device update, the empty view is toggled from the favorites count, the favorites
        // are checked against the device list, and the whole list is redrawn.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                checkEmptyList()
                FavoritesCenter.getInstace(context).refreshListAgainstDeviceList()
                mAdapter!!.notifyDataSetChanged()
            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {

            }

        }

        // After a scene update, only positions whose favorite is a scene are redrawn. For example,
        // with favorites [device, scene, scene], items 1 and 2 are notified and item 0 is left as
        // it is.
        mScenesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                checkEmptyList()
                FavoritesCenter.getInstace(context).refreshListAgainstSceneList()

                val size = FavoritesCenter.getInstace(context).favorites.size
                for (i in 0 until size) {
                    if (FavoritesCenter.getInstace(context).favorites[i].mType == FavoritesCenter.FavoriteItemType.SCENE_TYPE) {
                        mAdapter!!.notifyItemChanged(i)
                    }
                }
            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {

            }

        }

        // Polling is started here and not in onResume, so it begins once for each view that is
        // created.
        startPollingScenesCenterPeriodically(null)
        startPollingDevicesCenterPeriodically(null)


        return mRootView
    }


    /**
     * Redraws from the current favorites first, then asks both centers to refresh with the force
     * flag set, so the listeners above update the rows when the answers arrive.
     */
    override fun onResume() {
        super.onResume()
        mAdapter!!.notifyDataSetChanged()
        if (mScenesCenterListener != null) {
            ScenesCenter.getInstace().requestDataUpdate(null, this, mScenesCenterListener!!, true)
        }

        if (mDevicesCenterListener != null) {
            DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, true)// Force send device requests to get device status.
        }
    }

    companion object {
        fun newInstance(): FavoritesFragment {
            return FavoritesFragment()
        }
    }

    /**
     * Shows the recycler view when FavoritesCenter holds at least one favorite, and the empty-list
     * view otherwise. GONE takes the hidden view out of the layout.
     */
    private fun checkEmptyList() {
        if (FavoritesCenter.getInstace(context).favorites.size > 0) {
            mRecyclerView!!.visibility = View.VISIBLE
            mListEmptyView!!.visibility = View.GONE
        } else {
            mRecyclerView!!.visibility = View.GONE
            mListEmptyView!!.visibility = View.VISIBLE
        }
    }
}
