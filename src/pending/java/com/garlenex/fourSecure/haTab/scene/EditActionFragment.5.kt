package com.garlenex.fourSecure.haTab.scene

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.filterByArea
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.GroupsCenter
import com.garlenex.fourSecure.models.PanelCenter
import com.garlenex.fourSecure.models.SceneAction
import com.garlenex.fourSecure.models.ScenesCenter

class EditActionFragment : CommandFragment() {
    /**
     * GROUP1..GROUP6 span indices 0..5, matching the six entries of groupStringArray in
     * initGroupTypeSpinner.
     */
    private var GROUP1 = 0
    private val AREA1 = 1
    private val GROUP6 = 5

    private var mShowApplyScene = false

    private var mCurrentShownDeviceList = ArrayList<Device>()
    private var mCurrentShownGroupList = ArrayList<Group>()

    lateinit var mSceneAction: SceneAction

    private lateinit var mActionTypeSpinner: Spinner
    private lateinit var mAreaSpinner: Spinner

    private lateinit var mGroupTypeSpinner: Spinner

    private lateinit var mModeSpinner: Spinner

    private fun initActionTypeSpinner() {

        val actionTypeList = ArrayList<String>()
        actionTypeList.add(DEVICE_ACTION)

        // Group actions are offered only when the flavor reports tag group data.
        if (FlavorFactory.getFlavorInstance().doGetTagGroupData()) {
            actionTypeList.add(GROUP_ACTION)
        }

        if (FlavorFactory.getFlavorInstance().isSupportModeChange) {
            actionTypeList.add(MODE_CHANGE)
        }
        // ALARM and APPLY_SCENE are both gated on mShowApplyScene.
        if(mShowApplyScene){
            actionTypeList.add(ALARM)
        }

        if (mShowApplyScene) {
            actionTypeList.add(APPLY_SCENE)
        }

        actionTypeList.add(REQUEST_VIDEO)

        actionTypeList.add(REQUEST_VIDEO_ALL)

        actionTypeList.add(REQUEST_IMAGE)

        actionTypeList.add(REQUEST_IMAGE_ALL)

        actionTypeList.add(REQUEST_IMAGE_NO_FLASH)

        actionTypeList.add(REQUEST_IMAGE_ALL_NO_FLASH)

        val actionTypeArray = actionTypeList.toTypedArray()

        val arrayAdapter = ArrayAdapter(context, R.layout.spinner_text, actionTypeArray)
        arrayAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mActionTypeSpinner.adapter = arrayAdapter

        mActionTypeSpinner.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View,
                    position: Int,
                    id: Long
                ) {

                    // Every block is hidden first so that switching types never leaves blocks from
                    // the previous type on screen; each branch below re-shows only what its type
                    // needs.
                    listOf(
                        mDeviceSpinnerBlock,
                        mActionSpinnerBlock,
                        mExtraAttributeSpinnerBlock,
                        mHueBlock,
                        mSaturationBlock,
                        mBrightnessBlock,
                        mModeSpinnerBlock,
                        mSceneSpinnerBlock,
                        mAreaSpinnerBlock,
                        mAlarmSpinnerBlock,
                        mTimePicker,
                        mTaiseiaModeBlock,
                        mTaiseiaTempBlock,
                        mTaiseiaFanBlock,
                        mThermoModeBlock,
                        mThermoCoolTempBlock,
                        mThermoHeatTempBlock,
                        mThermo15ModeBlock,
                        mThermo15CoolTempBlock,
                        mThermo15HeatTempBlock,
                        mGroupTypeSpinnerBlock,
                        mGroupSpinnerBlock
                    ).forEach {
                        it.visibility = View.GONE
                    }

                    // The adapter items are the action constants themselves, so the selected label
                    // compares directly against them.
                    val currentAction = arrayAdapter.getItem(position).toString()

                    if (currentAction == DEVICE_ACTION) {
                        mAreaSpinnerBlock.visibility = View.VISIBLE
                        // mCurrentShownDeviceList is read right after this call, so the call has
                        // to come first.
                        setDeviceSpinnerWithDevicesList()
                        mActionSpinnerBlock.visibility =
                            if (mCurrentShownDeviceList.isEmpty()) View.GONE else View.VISIBLE
                    }
                    else if (currentAction == GROUP_ACTION) {
                        // The group type spinner is rebuilt each time the group action type is
                        // chosen, so it reflects the current GroupsCenter lists.
                        initGroupTypeSpinner()
                        mGroupTypeSpinnerBlock.visibility = View.VISIBLE
                        mActionSpinnerBlock.visibility =
                            if (mCurrentShownGroupList.isEmpty()) View.GONE else View.VISIBLE
                    }
                    else if(currentAction == ALARM){
                        mAreaSpinnerBlock.visibility = View.VISIBLE
                        setDeviceSpinnerWithDevicesList()
                        mAlarmSpinnerBlock.visibility =
                            if (mCurrentShownDeviceList.isEmpty()) View.GONE else View.VISIBLE
                    }
                    else if (currentAction == MODE_CHANGE) {
                        mAreaSpinnerBlock.visibility = View.VISIBLE
                        mModeSpinnerBlock.visibility = View.VISIBLE
                    }
                    else if (currentAction == APPLY_SCENE) {
                        // The scene block stays hidden when there are no scenes to pick.
                        mSceneSpinnerBlock.visibility =
                            if (ScenesCenter.instace.scenes.isEmpty()) View.GONE else View.VISIBLE
                    }
                    else if (currentAction == REQUEST_VIDEO
                        || currentAction == REQUEST_IMAGE
                        || currentAction == REQUEST_IMAGE_NO_FLASH) {
                        mAreaSpinnerBlock.visibility = View.VISIBLE
                        setDeviceSpinnerWithDevicesList()
                    }
                    else if (currentAction == REQUEST_VIDEO_ALL
                        || currentAction == REQUEST_IMAGE_ALL
                        || currentAction == REQUEST_IMAGE_ALL_NO_FLASH ) {
                        mAreaSpinnerBlock.visibility = View.VISIBLE
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }

        // A saved action is restored by finding its type string in actionTypeArray, so the
        // position depends on which optional types the flavor flags and mShowApplyScene added
        // above.
        if (!mSceneAction.mEmptyAction) {
            mActionTypeSpinner.setSelection(
                actionTypeArray.indexOf(mSceneAction.mActionResult.actionType)
            )
        } else {
            mActionTypeSpinner.setSelection(0)
        }
    }

    private fun initAreaSpinner() {

        val areaList = ArrayList<String>()

        // Areas run from 1 to mNumberOfAreas inclusive; an area is listed only if at least one
        // device is in it, so positions need not equal area numbers.
        for (areaNumber in AREA1..PanelCenter.instace.panel.mNumberOfAreas) {

            if (filterByArea(DevicesCenter.getInstace().devices, areaNumber.toString()).isNotEmpty()) {
                areaList.add(String.format("%s %s",
                    getString(R.string.v2_area),
                    areaNumber.toString()))
            }
        }

        // With no listed areas, the spinner keeps whatever adapter and listener it had before.
        if (areaList.isNotEmpty()) {

            val arrayAdapter = ArrayAdapter(context, R.layout.spinner_text, areaList)
            arrayAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mAreaSpinner.adapter = arrayAdapter

            mAreaSpinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View,
                        position: Int,
                        id: Long
                    ) {
                        setDeviceSpinnerWithDevicesList()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {

                    }
                }

            // The saved area is matched by label suffix; e.g. a saved area "2" selects "Area 2",
            // whatever its position in the list.
            mAreaSpinner.setSelection(areaList.indexOfFirst { it.endsWith(mSceneAction.mActionResult.area) })
        }
    }

    private fun initGroupTypeSpinner() {

        val groupList = ArrayList<String>()
        val groupTypeList = ArrayList<String>()
        val groupStringArray = arrayOf(
            getString(R.string.v2_filter_switch)
            , getString(R.string.v2_de_type_dimmer)
            , getString(R.string.v2_de_type_hue)
            , getString(R.string.v2_de_type_shutter)
            , getString(R.string.v2_de_type_radiator)
            , getString(R.string.v2_de_type_thermostat)
        )

        // Each index maps to one group category in groupStringArray order; a category is added
        // only when it has groups, so groupList and groupTypeList grow together and stay parallel
        // by position.
        for (i in GROUP1..GROUP6) {

            when (i) {
                0 -> {
                    GroupsCenter.instace.switchList.run {
                        if (this.isNotEmpty()) {
                            groupList.add(groupStringArray[i])
                            // The type of the whole category is taken from its first group.
                            groupTypeList.add(this[0].mType)
                        }
                    }
                }
                1 -> {
                    GroupsCenter.instace.dimmerList.run {
                        if (this.isNotEmpty()) {
                            groupList.add(groupStringArray[i])
                            groupTypeList.add(this[0].mType)
                        }
                    }
                }
                2 -> {
                    GroupsCenter.instace.hueList.run {
                        if (this.isNotEmpty()) {
                            groupList.add(groupStringArray[i])
                            groupTypeList.add(this[0].mType)
                        }
                    }
                }
                3 -> {
                    GroupsCenter.instace.shutterList.run {
                        if (this.isNotEmpty()) {
                            groupList.add(groupStringArray[i])
                            groupTypeList.add(this[0].mType)
                        }
                    }
                }
                4 -> {
                    GroupsCenter.instace.radiatorList.run {
                        if (this.isNotEmpty()) {
                            groupList.add(groupStringArray[i])
                            groupTypeList.add(this[0].mType)
                        }
                    }
                }
                5 -> {
                    GroupsCenter.instace.thermostaList.run {
                        if (this.isNotEmpty()) {
                            groupList.add(groupStringArray[i])
                            groupTypeList.add(this[0].mType)
                        }
                    }
                }
            }
        }

        if (groupList.isNotEmpty()) {

            val arrayAdapter = ArrayAdapter(context, R.layout.spinner_text, groupList)
            arrayAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mGroupTypeSpinner.adapter = arrayAdapter

            mGroupTypeSpinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View,
                        position: Int,
                        id: Long
                    ) {
                        setGroupSpinnerWithGroupsList()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {

                    }
                }

            // An empty group ID means no group was saved, so the first category is selected.
            if (mSceneAction.mActionResult.mGroupID != "") {

                // find its group
                GroupsCenter.instace.getGroupByID(mSceneAction.mActionResult.mGroupID)?.let { group ->

                    val groupTypePosition =
                        groupTypeList.indexOfFirst { group.mType == it }

                    // groupTypePosition is -1 when no listed category has the group's type; that
                    // value falls outside the range and selects position 0.
                    mGroupTypeSpinner.setSelection(
                        if (groupTypePosition in 0..groupStringArray.size) groupTypePosition else 0
                    )

                } ?: run {
                    // A saved ID that no longer resolves to a group also falls back to the first
                    // category.
                    mGroupTypeSpinner.setSelection(0)
                }

            } else {
                mGroupTypeSpinner.setSelection(0)
            }
        }
    }

    private fun initModeSpinner() {

        val modeList = arrayOf(
            getString(R.string.v2_security_mode_disarm)
            , getString(R.string.v2_security_mode_away)
            , getString(R.string.v2_security_mode_home)
        )

        val arrayAdapter = ArrayAdapter(context, R.layout.spinner_text, modeList)
        arrayAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mModeSpinner.adapter = arrayAdapter

        if (!mSceneAction.mEmptyAction) {
            // The stored mode is used directly as a spinner position: 0 is disarm, 1 away, 2 home,
            // following modeList order.
            mModeSpinner.setSelection(mSceneAction.mActionResult.mode)
        } else {
            mModeSpinner.setSelection(0)
        }
    }

}
