package com.garlenex.fourSecure.haTab.scene

import android.widget.SeekBar
import android.widget.Spinner
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.toOneDigitSceneNumber
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.models.ScenesCenter

class EditActionFragment : CommandFragment() {

    /**
     * These labels are compared by equality with the selected spinner items. Reading one before it
     * is assigned throws UninitializedPropertyAccessException.
     */
    companion object {
        private lateinit var DEVICE_ACTION: String
        private lateinit var GROUP_ACTION: String
        private lateinit var MODE_CHANGE: String
        private lateinit var ALARM: String

        private lateinit var APPLY_SCENE: String

        private lateinit var REQUEST_VIDEO: String
        private lateinit var REQUEST_VIDEO_ALL: String
        private lateinit var REQUEST_IMAGE: String
        private lateinit var REQUEST_IMAGE_ALL: String
        private lateinit var REQUEST_IMAGE_NO_FLASH: String
        private lateinit var REQUEST_IMAGE_ALL_NO_FLASH: String

        /**
         * These indexes start at 0 until assigned. While all three are 0, only position 0 of the
         * action spinner gets the brightness prefix.
         */
        private var ACTION_HUE_CONTROL_INDEX: Int = 0
        private var ACTION_WHITES_CONTROL_INDEX: Int = 0
        private var ACTION_PRESET_CONTROL_INDEX: Int = 0
    }

    private lateinit var mActionTypeSpinner: Spinner
    private lateinit var mModeSpinner: Spinner
    private lateinit var mDeviceSpinner: Spinner
    private lateinit var mGroupSpinner: Spinner
    private lateinit var mAlarmSpinner: Spinner
    private lateinit var mSceneSpinner: Spinner
    private lateinit var mBrightnessSeekbar: SeekBar
    private lateinit var mActionSpinner: Spinner

    /**
     * Spinner positions index straight into these lists, so each list must stay in the same order
     * as its spinner's items.
     */
    private var mCurrentShownDeviceList: ArrayList<Device> = ArrayList()
    private var mCurrentShownGroupList: ArrayList<Group> = ArrayList()

    // Builds the action command string from the selected action type and the chosen
    // device, group, alarm or scene; returns null when nothing valid is selected.
    private fun produceActionString(): String? {
        var action: String? = null
        val selectedItem = mActionTypeSpinner.getSelectedItem()
        if (selectedItem == MODE_CHANGE) {
            action = "a=" + getAreaFromSpinnerSelectedItem() + "&" +
                    "m=" + mModeSpinner.getSelectedItemPosition().toString()
        } else if (selectedItem == REQUEST_VIDEO) {
            // A position of -1 means nothing is selected. A position at or past the list size
            // means the list and the spinner are out of step. Either way action stays null, and
            // only this branch logs it.
            if (mCurrentShownDeviceList.size <= mDeviceSpinner.getSelectedItemPosition()) {
                LogUtils.e("climax.4secure", "[EditActionFragment][produceActionString] REQUEST_VIDEO error")
            } else if (mDeviceSpinner.getSelectedItemPosition() == -1) {
                LogUtils.e("climax.4secure", "[EditActionFragment][produceActionString] REQUEST_VIDEO error")
            } else {
                val device = mCurrentShownDeviceList.get(mDeviceSpinner.getSelectedItemPosition())
                action = "a=" + getAreaFromSpinnerSelectedItem() + "&" +
                        "z=" + device.zone + "&" + "req=vid"
            }
        } else if (selectedItem == REQUEST_VIDEO_ALL) {
            action = "a=" + getAreaFromSpinnerSelectedItem() + "&" +
                    "req=vid_all"
        } else if (selectedItem == REQUEST_IMAGE) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.getSelectedItemPosition() &&
                    mDeviceSpinner.getSelectedItemPosition() != -1
            ) {
                val device = mCurrentShownDeviceList.get(mDeviceSpinner.getSelectedItemPosition())
                action = "a=" + getAreaFromSpinnerSelectedItem() + "&" +
                        "z=" + device.zone + "&" + "req=img"
            }
        } else if (selectedItem == REQUEST_IMAGE_ALL) {
            action = "a=" + getAreaFromSpinnerSelectedItem() + "&" +
                    "req=img_all"
        } else if (selectedItem == REQUEST_IMAGE_NO_FLASH) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.getSelectedItemPosition() &&
                    mDeviceSpinner.getSelectedItemPosition() != -1
            ) {
                val device = mCurrentShownDeviceList.get(mDeviceSpinner.getSelectedItemPosition())
                action = "a=" + getAreaFromSpinnerSelectedItem() + "&" +
                        "z=" + device.zone + "&" +
                        "req=img_nf"
            }
        } else if (selectedItem == REQUEST_IMAGE_ALL_NO_FLASH) {
            action = "a=" + getAreaFromSpinnerSelectedItem() + "&" +
                    "req=img_all_nf"
        } else if (selectedItem == APPLY_SCENE) {
            // Scenes are matched by display name, and find returns the first match. If two scenes
            // share a name, the earlier one in the list is used.
            val scene: Scene? = ScenesCenter.getInstace().scenes.find { s -> s.mName == mSceneSpinner.getSelectedItem() }
            if (scene != null) {
                // The area is fixed at "1" here and does not come from the area spinner. The
                // trigger is "USR" followed by the scene number as formatted by
                // toOneDigitSceneNumber.
                action = "a=" + "1" +
                        "&" +
                        "trigger=" + "USR" + scene.mNo.toOneDigitSceneNumber()
            }
        } else if (selectedItem == DEVICE_ACTION) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.getSelectedItemPosition() &&
                    mDeviceSpinner.getSelectedItemPosition() != -1
            ) {
                val device = mCurrentShownDeviceList.get(mDeviceSpinner.getSelectedItemPosition())
                val areaNum = getAreaFromSpinnerSelectedItem()
                val zone = device.zone
                val deviceActionString = actionSelectedByType(device.type)
                // The seek bar progress is scaled by ten. Progress 5 sends level 50.
                val brightnessLevel = mBrightnessSeekbar.getProgress() * 10

                if (device.type == "device_type.hue") {
                    val actionIndex = mActionSpinner.getSelectedItemPosition()
                    if (actionIndex == ACTION_HUE_CONTROL_INDEX || actionIndex == ACTION_WHITES_CONTROL_INDEX ||
                            actionIndex == ACTION_PRESET_CONTROL_INDEX
                    ) {
                        // Two commands joined by ";": the first sets brightness on the zone, the
                        // second applies the chosen action to the same zone. For example, progress
                        // 7 gives "sw=70;" before the action part.
                        action = "a=" + areaNum + "&" + "z=" + zone + "&" + "sw=" + brightnessLevel + ";" +
                                "a=" + areaNum + "&" + "z=" + zone + deviceActionString
                    } else {
                        action = "a=" + areaNum + "&" + "z=" + zone + deviceActionString
                    }
                } else {
                    action = "a=" + areaNum + "&" + "z=" + zone + deviceActionString
                }
            }
        } else if (selectedItem == GROUP_ACTION) {
            if (mCurrentShownGroupList.size > mGroupSpinner.getSelectedItemPosition() &&
                    mGroupSpinner.getSelectedItemPosition() != -1
            ) {
                val group = mCurrentShownGroupList.get(mGroupSpinner.getSelectedItemPosition())
                val groupId = group.mId
                val groupActionString = actionSelectedByGroupType(group.mType)
                val brightnessLevel = mBrightnessSeekbar.getProgress() * 10

                if (group.mType == "hue") {
                    val actionIndex = mActionSpinner.getSelectedItemPosition()
                    if (actionIndex == ACTION_HUE_CONTROL_INDEX || actionIndex == ACTION_WHITES_CONTROL_INDEX ||
                            actionIndex == ACTION_PRESET_CONTROL_INDEX
                    ) {
                        // Groups are addressed by tag id rather than by area and zone. Hue groups
                        // get the same brightness prefix as hue devices.
                        action = "tag=" + groupId + "&" + "sw=" + brightnessLevel + ";" +
                                "tag=" + groupId + groupActionString
                    } else {
                        action = "tag=" + groupId + groupActionString
                    }
                } else {
                    action = "tag=" + groupId + groupActionString
                }
            }
        } else if (selectedItem == ALARM) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.getSelectedItemPosition() &&
                    mDeviceSpinner.getSelectedItemPosition() != -1
            ) {
                val areaNum = getAreaFromSpinnerSelectedItem()
                val device = mCurrentShownDeviceList.get(mDeviceSpinner.getSelectedItemPosition())
                val zone = device.zone
                action = "a=" + areaNum + "&" +
                        "z=" + zone + "&" + "trigger=" +
                        when (mAlarmSpinner.getSelectedItem()) {
                            getString(R.string.v2_cid_1170) -> "PCH"
                            getString(R.string.v2_cid_1158), getString(R.string.v2_cid_1173) -> "TSH"
                            getString(R.string.v2_cid_1159), getString(R.string.v2_cid_1174) -> "TSL"
                            getString(R.string.v2_cid_1171) -> "HMH"
                            else -> {
                                "HML"
                            }
                        }
            }
        }
        // Null when the type matches no branch or the selection fails its checks.
        return action
    }
}
