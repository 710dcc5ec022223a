/*
 * Shows one scene slot's icon and title above a list of scenes the user can pick for it.
 * onCreateView resolves the WssSelect from the arguments or from the field newInstance set, fills
 * the header from the slot number, then hands the scene list, with a "not assigned" entry added in
 * front, to ListAdapter. ListAdapter passes row creation and binding to
 * SceneSelectListAdapterDelegate, which gets this fragment and the resolved mScene. finishActivity
 * casts the host to SceneSelectActivity, so the fragment only works inside that activity.
 */
package com.garlenex.fourSecure.haTab.scene

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.device.deviceDetail.SceneSelectListAdapterDelegate
import com.garlenex.fourSecure.haTab.device.deviceDetail.SceneSelectListRowViewHolder
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.models.ScenesCenter
import com.garlenex.fourSecure.models.WssSelect

import java.util.ArrayList

class SceneSelectFragment : PollingCommandFragment() {
    var mScene: WssSelect? = null
    private var mDevice: Device? = null
    private lateinit var mIcon: ImageView
    private lateinit var mTitleTextview: TextView
    private lateinit var mAdapter : ListAdapter
    private lateinit var mRecyclerView: RecyclerView

    private class ListAdapter(
        private val mScenes: ArrayList<Scene>,
        private val mFragment: SceneSelectFragment
    ) : RecyclerView.Adapter<SceneSelectListRowViewHolder>() {
        /**
         * mScene!! throws if the adapter is built before mScene is set, so ListAdapter must be
         * created after onCreateView has resolved it.
         */
        private val mDelegate = SceneSelectListAdapterDelegate(mFragment as CommandFragment, mFragment.mScene!!, this)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SceneSelectListRowViewHolder {
            return mDelegate.onCreateViewHolder(parent)
        }

        override fun onBindViewHolder(holder: SceneSelectListRowViewHolder, position: Int) {
            val scene = mScenes[position]
            mDelegate.onBindViewHolder(holder, scene)
            // Any row other than the delegate's last checked position is unchecked, so a recycled
            // holder does not keep a check from another row.
            if(mDelegate.getLastCheck() != position) mDelegate.uncheckRadioButton(holder)
            mDelegate.setLastSetting(holder, scene)
        }

        override fun getItemCount(): Int {
            return mScenes.size
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_scene_select, container, false)

        mIcon = view.findViewById(R.id.item_scene_icon_image_view)
        mTitleTextview = view.findViewById(R.id.name_text_view)

        // The argument wins when it is present and is a WssSelect; otherwise the value newInstance
        // stored stays. If both are null, the mScene!! on the next line throws.
        mScene = arguments?.getSerializable(ARG_SCENE) as? WssSelect ?: mScene
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mScene!!.mDeviceID)
        // Only slot numbers 1 to 4 set an icon and title; any other mNo leaves the layout's
        // defaults in place.
        when (mScene!!.mNo){
            1->{
                mIcon.setImageResource(R.drawable.w_s_sicon_leisure)
                mTitleTextview.text = UIHelper.getResString(R.string.v2_de_wss_leisure)
            }
            2->{
                mIcon.setImageResource(R.drawable.w_s_sicon_out)
                mTitleTextview.text = UIHelper.getResString(R.string.v2_de_wss_away)
            }
            3->{
                mIcon.setImageResource(R.drawable.w_s_sicon_home)
                mTitleTextview.text = UIHelper.getResString(R.string.v2_security_mode_home)
            }
            4->{
                mIcon.setImageResource(R.drawable.w_s_sicon_sleep)
                mTitleTextview.text = UIHelper.getResString(R.string.v2_de_wss_sleep)
            }
        }
        // The copy lets the placeholder be inserted without changing the list held by
        // ScenesCenter.
        val scenes = ArrayList(ScenesCenter.getInstace().scenes)
        val name = resources.getString(R.string.v2_de_wss_not_assigned)
        val no_assgined_scene = Scene("", name, "9900", "", "", "")
        // Put the "not assigned" entry first unless it is already there
        if(scenes.isEmpty() || scenes[0].mId != "")scenes.add(0, no_assgined_scene)

        mAdapter = ListAdapter(scenes, this)
        mRecyclerView = view.findViewById(R.id.recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mAdapter


        return view
    }


    /**
     * Throws ClassCastException if the hosting activity is not a SceneSelectActivity.
     */
    fun finishActivity(sceneNo :String) {
        (activity as SceneSelectActivity).returnActivity(sceneNo)
    }


    companion object {
        val ORIGINAL_SCENE_ACTION_EXTRA = "originalActionExtra"
        val EDIT_ACTION_RESULT_EXTRA = "newActionExtra"
        private const val ARG_SCENE = "scene"

        /**
         * A null scene is accepted here, but onCreateView then fails at mScene!!.
         */
        fun newInstance(scene: WssSelect?): SceneSelectFragment {
            val f = SceneSelectFragment()
            f.mScene = scene
            // Kept in the arguments too, so a fragment the system recreates has it.
            f.arguments = Bundle().apply { putSerializable(ARG_SCENE, scene) }
            return f
        }
    }
}
