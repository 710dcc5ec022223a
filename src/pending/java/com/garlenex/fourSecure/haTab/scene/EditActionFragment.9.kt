package com.garlenex.fourSecure.haTab.scene

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.findGroupIndex
import com.garlenex.fourSecure.helpers.toGroupNameList
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.GroupsCenter
import com.garlenex.fourSecure.models.SceneAction

class EditActionFragment : CommandFragment() {
    var mGroup: Group? = null // to remind last selection group
    private var mCurrentShownGroupList: ArrayList<Group> = ArrayList()
    private lateinit var mGroupTypeSpinner: Spinner
    private lateinit var mGroupSpinnerBlock: View
    private lateinit var mActionSpinnerBlock: View
    private lateinit var mExtraAttributeSpinnerBlock: View
    private lateinit var mHueBlock: View
    private lateinit var mSaturationBlock: View
    private lateinit var mBrightnessBlock: View
    private lateinit var mAlarmSpinnerBlock: View
    private lateinit var mGroupSpinner: Spinner

    private lateinit var mDeviceSpinnerBlock: View

    lateinit var mSceneAction: SceneAction


    // --------------------------------------------------
    // basic fun
    // --------------------------------------------------

    private fun setGroupSpinnerWithGroupsList() {
        // Rebuilds the group spinner for the chosen group type and hides every dependent block
        // until a group is picked.
        var groupList:ArrayList<Group> = ArrayList<Group>()

        val selectedItem = mGroupTypeSpinner.selectedItem

        val groupTypeArray:Array<String> = arrayOf(
            getString(R.string.v2_filter_switch),
            getString(R.string.v2_de_type_dimmer),
            getString(R.string.v2_de_type_hue),
            getString(R.string.v2_de_type_shutter),
            getString(R.string.v2_de_type_radiator),
            getString(R.string.v2_de_type_thermostat))

        // The selected item is matched by its shown text, so each entry must use the same string
        // resources the type spinner shows. If nothing matches, groupList stays empty and every
        // block stays hidden.
        if (selectedItem == groupTypeArray[0]) {
            groupList = GroupsCenter.getInstace().switchList
        }
        else if (selectedItem == groupTypeArray[1]) {
            groupList = GroupsCenter.getInstace().dimmerList
        }
        else if (selectedItem == groupTypeArray[2]) {
            groupList = GroupsCenter.getInstace().hueList
        }
        else if (selectedItem == groupTypeArray[3]) {
            groupList = GroupsCenter.getInstace().shutterList
        }
        else if (selectedItem == groupTypeArray[4]) {
            groupList = GroupsCenter.getInstace().radiatorList
        }
        else if (selectedItem == groupTypeArray[5]) {
            groupList = GroupsCenter.getInstace().thermostaList
        }

        mCurrentShownGroupList.clear()

        // All blocks start hidden, so a type with no groups leaves nothing visible below the type
        // spinner.
        arrayOf(mDeviceSpinnerBlock, mGroupSpinnerBlock, mActionSpinnerBlock, mExtraAttributeSpinnerBlock,
            mHueBlock, mSaturationBlock, mBrightnessBlock, mAlarmSpinnerBlock)
            .forEach { it.visibility = View.GONE }

        if (groupList.isNotEmpty()) {
            mCurrentShownGroupList = groupList
            mGroupSpinnerBlock.visibility = View.VISIBLE
            val listString = toGroupNameList(mCurrentShownGroupList)
            val adapter = GroupListSpinnerAdapter(context, R.layout.group_list_row_action_spinner, listString)
            adapter.setDropDownViewResource(R.layout.group_list_row_action_spinner)
            adapter.setGroups(mCurrentShownGroupList)
            mGroupSpinner.adapter = adapter
            // The listener is attached before setSelection below, so the initial selection also
            // fills the action spinner for that group.
            mGroupSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The position indexes mCurrentShownGroupList, which holds the same groups in
                    // the same order as the adapter's names.
                    mGroup = mCurrentShownGroupList[position]
                    LogUtils.d("demo.app", "[EditActionFragment][setGroupSpinnerWithGroupsList] onItemSelected group = $mGroup")
                    setActionSpinnerWithGroupType(mGroup!!.mType)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            })
            // An existing action reselects its saved group. A new, empty action starts on the
            // first group.
            if (!mSceneAction.mEmptyAction) {
                mGroupSpinner.setSelection(findGroupIndex(mCurrentShownGroupList, mSceneAction.mActionResult.mGroupID))
            } else {
                mGroupSpinner.setSelection(0)
            }
        }
    }

}
