/*
 * Shows one home-automation rule and lets the user view it, edit it or create it, covering the
 * name, a trigger, up to two displayed conditions and the actions held by a child
 * ActionDisplayFragment. parseRule splits the rule's raw condition string into
 * mRule.mParsedConditions. The first entry fills the trigger block and the later entries fill the
 * two condition views. Edit and add taps launch EditTriggerActivity or EditConditionActivity, and
 * onActivityResult writes the returned string into the rule, regenerates the raw string, reparses
 * and redraws. Save validates the name, requires an action and a trigger, then sends the rule as
 * JSON, while mIsEditing gates every edit gesture.
 */
package com.garlenex.fourSecure.haTab.rule

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.scene.ActionDisplayFragment
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.findSceneButtonPressed
import com.garlenex.fourSecure.helpers.toAlarmString
import com.garlenex.fourSecure.helpers.toDisplayValue
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Rule
import com.garlenex.fourSecure.models.RulesCenter

import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * Works in three modes. View mode is read-only. Edit mode changes an existing rule. New-rule mode
 * starts from an empty rule. Each mode is entered only through showViewModeUI, showEditModeUI or
 * showNewRuleUI, which set mIsEditing and the visibility of the editing controls together.
 */
class RuleDetailFragment : PollingCommandFragment() {

    /**
     * Must be assigned through newInstance before onCreateView runs, because view setup reads it
     * right away. It is replaced by a fresh lookup whenever RulesCenter reports a successful
     * update.
     */
    internal lateinit var mRule: Rule
    private lateinit var mTriggerContentBlock: View
    private lateinit var mRuleNameEditText: EditText
    private lateinit var mRuleNameTextview: TextView

    private lateinit var mCondition1: View
    private lateinit var mCondition2: View

    /**
     * These three views belong to the trigger block, and updateTriggerUI rewrites them from the
     * first parsed condition.
     */
    private lateinit var mTriggerItemTextview: TextView
    private lateinit var mTriggerItemAreaTextview: TextView
    private lateinit var mTriggerDescriptionTextview: TextView

    private lateinit var mAddTriggerButton: ImageView
    private lateinit var mAddConditionButton: ImageView

    private lateinit var mBottomButtonsBlock: View

    private lateinit var mSaveButton: Button
    private lateinit var mCancelButton: Button

    /**
     * Stays null unless onCreateOptionsMenu inflated the edit menu, so every use goes through a
     * safe call.
     */
    private var mEditMenuItem: MenuItem? = null

    /**
     * Holds and edits the action list. Save reads its mActionString, and view mode feeds it
     * mRule.mActionRawString.
     */
    private lateinit var mActionDisplayFragment : ActionDisplayFragment

    // AQS related
    private lateinit var mAQSImageView : ImageView
    /**
     * Only the air-quality trigger branches make these two views visible and set their icon and
     * text.
     */
    private lateinit var mAQSTextView : TextView

    /**
     * Every tap and long-press handler on the trigger and condition views checks this flag first,
     * so in view mode those gestures do nothing.
     */
    internal var mIsEditing: Boolean = false

    /**
     * These request codes route each onActivityResult call to one of three handlers: append a
     * condition, replace a condition, or replace the trigger.
     */
    private val ADD_NEW_CONDITION_ACTIVITY_REQUEST = 500
    private val EDIT_CONDITION_ACTIVITY_REQUEST = 501
    private val EDIT_TRIGGER_ACTIVITY_REQUEST = 502

    /**
     * Position in mRule.mParsedConditions of the condition sent out for editing. Index 0 is the
     * trigger, so the value is 1 or 2. It is set just before EditConditionActivity is launched and
     * read when its result arrives.
     */
    private var mCurrentEditingConditionIndex: Int = 1

    /**
     * Snapshot of mRule.mConditionRawString taken when edit mode starts. Cancel restores it to
     * undo trigger and condition changes.
     */
    private var mEditStartConditionRawString: String = ""

    private val TAG = RuleDetailFragment::class.java.simpleName

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Turns on the options menu so that the edit button from onCreateOptionsMenu can appear.
        setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.fragment_rule_detail, container, false)

        // All views are looked up once here. The handlers and the mode functions below use these
        // fields and never search the layout again.
        mRuleNameEditText = view.findViewById(R.id.rule_name_edittext) as EditText
        mRuleNameTextview = view.findViewById(R.id.rule_name_textview) as TextView

        mTriggerItemTextview = view.findViewById(R.id.trigger_item_textview) as TextView
        mTriggerItemAreaTextview = view.findViewById(R.id.trigger_item_area_textview) as TextView
        mTriggerDescriptionTextview = view.findViewById(R.id.trigger_description_textview) as TextView

        mAddTriggerButton = view.findViewById(R.id.add_trigger_button) as ImageView
        mAddConditionButton = view.findViewById(R.id.add_condition_button) as ImageView

        mTriggerContentBlock = view.findViewById(R.id.trigger_content_block) as View

        mBottomButtonsBlock = view.findViewById<View>(R.id.bottom_buttons)
        mCondition1 = view.findViewById<View>(R.id.condition1)
        mCondition2 = view.findViewById<View>(R.id.condition2)

        mSaveButton = view.findViewById(R.id.save_button) as Button
        mCancelButton = view.findViewById(R.id.cancel_button) as Button

        mAQSImageView = view.findViewById(R.id.trigger_description_aqs_img) as ImageView
        mAQSTextView = view.findViewById(R.id.trigger_description_aqs_textview) as TextView

        // Assigns the inherited data-center listener. On a successful update the rule is looked up
        // again by number, so a deleted rule becomes an empty Rule. The screen then drops back to
        // view mode, which discards edits in progress.
        mRulesCenterListener = (object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                // do the same as view mode
                mRule = RulesCenter.getInstace().rules.firstOrNull {
                    it.mNo == mRule.mNo
                } ?: Rule(mEmptyRule = true)

                showViewModeUI()
            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {

            }
        })

        // Tapping the trigger block in edit mode opens the trigger editor on entry 0, which is
        // always the trigger. Nothing happens when no trigger has been parsed yet.
        mTriggerContentBlock.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                if(mIsEditing &&  mRule.mParsedConditions.size > 0){
                    val triggerRawString = mRule.mParsedConditions[0];
                    startActivityForResult(EditTriggerActivity.newIntent(requireContext(), triggerRawString), EDIT_TRIGGER_ACTIVITY_REQUEST);
                }
            }
        })

        // conditions.indexOf(v) + 1 maps the first view to parsed index 1 and the second to index
        // 2, which skips the trigger at index 0.
        val conditions = arrayListOf<View>(mCondition1, mCondition2)
        for (condition in conditions) {
            condition.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val index = conditions.indexOf(v) + 1
                    // The size check keeps a tap on a view with no parsed entry behind it from
                    // reading past the end of the list.
                    if(mIsEditing && mRule.mParsedConditions.size > index) {
                        mCurrentEditingConditionIndex = index
                        val conditionRawString = mRule.mParsedConditions[mCurrentEditingConditionIndex];
                        startActivityForResult(EditConditionActivity.newIntent(requireContext(), conditionRawString), EDIT_CONDITION_ACTIVITY_REQUEST);
                    }
                }
            })
            // Long-press deletes a condition. It returns false in view mode or for an empty slot,
            // so the event is not consumed there.
            condition.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    val index = conditions.indexOf(v) + 1
                    if (!mIsEditing || mRule.mParsedConditions.size <= index) {
                        return false
                    }
                    // drop the condition and rebuild the condition string from the remaining ones
                    mRule.mParsedConditions.removeAt(index)
                    // drop(1) leaves the trigger out of the condition string. For example, with
                    // entries [T, A, B], a long-press on the first view removes A, giving [T, B]
                    // and mConditionString "B". Regenerating and reparsing then rebuilds the list
                    // from the raw string.
                    mRule.mConditionString = mRule.mParsedConditions.drop(1).joinToString("&&") { it.mRawString }
                    mRule.mConditionRawString = mRule.generateConditionRawString()
                    parseRule(mRule)
                    updateAllUI()
                    return true
                }
            })
        }

        mSaveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // The keyboard is hidden before validation, so any error toast is not covered by
                // it.
                var inputMethodManager =
                    requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(this@RuleDetailFragment.view!!.windowToken, 0)

                // validated throws a ValidationException subtype for a bad name. Each of the five
                // caught subtypes is logged, its message is shown as a toast when present, and the
                // save stops. Any other exception type is not caught here.
                try {
                    mRuleNameEditText.text.toString().validated(ValidatorType.normal)
                } catch (e: ValidationException.IsEmptyException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if(e.message != null) {
                        UIHelper.showToast(e.message!!)
                    }
                    return
                } catch (e: ValidationException.LengthLimitException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if(e.message != null) {
                        UIHelper.showToast(e.message!!)
                    }
                    return
                } catch (e: ValidationException.InvalidFormatException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if(e.message != null) {
                        UIHelper.showToast(e.message!!)
                    }
                    return
                } catch (e: ValidationException.ContainsSpecialCharException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if(e.message != null) {
                        UIHelper.showToast(e.message!!)
                    }
                    return
                } catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if(e.message != null) {
                        UIHelper.showToast(e.message!!)
                    }
                    return
                }

                // Actions are checked before the trigger. When both are missing, only the action
                // message is shown.
                if(mActionDisplayFragment.mActionString == "") {
                    UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_at_least_one_action_required))
                    return
                }
                else if(mRule.mParsedConditions.size == 0) {
                    UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_trigger_required))
                    return
                }

                // An empty rule number marks a rule that was never stored. doPostRule(null) picks
                // a free number and sends a POST, and any other value is sent as a PUT for that
                // number.
                if(mRule.mNo == "") {
                    // new rule
                    doPostRule(null)
                }
                else {
                    // edit rule
                    doPostRule(mRule.mNo)
                }
            }
        })

        mCancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // A rule that was never stored has nothing to return to, so Cancel leaves the
                // screen. Otherwise the condition snapshot is restored and view mode reparses it.
                // Any name change is lost, because view mode shows mRule.mName again.
                if (mRule.mEmptyRule) {
                    activity?.onBackPressed()
                }
                else {
                    mRule.mConditionRawString = mEditStartConditionRawString
                    showViewModeUI()
                }
            }
        })

        mAddTriggerButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Opens the trigger editor with a blank condition. The result comes back under
                // EDIT_TRIGGER_ACTIVITY_REQUEST and becomes mRule.mTriggerString.
                startActivityForResult(EditTriggerActivity.newIntent(requireContext(), ParsedRuleCondition(mEmptyRuleCondition = true)), EDIT_TRIGGER_ACTIVITY_REQUEST);
            }
        })

        mAddConditionButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // A new condition needs an existing trigger and a free condition view. Otherwise a
                // dialog explains which requirement failed, with the missing trigger checked
                // first.
                if( mRule.mParsedConditions.size > 0 && !reachConditionMaxAmount() ) {
                    startActivityForResult(EditConditionActivity.newIntent(requireContext(), ParsedRuleCondition(mEmptyRuleCondition = true)), ADD_NEW_CONDITION_ACTIVITY_REQUEST); }
                else{
                    val builder = AlertDialog.Builder(requireContext())
                    builder.setTitle("")

                    if (mRule.mParsedConditions.size == 0)
                        builder.setMessage(R.string.v2_mg_trigger_required)
                    else if(reachConditionMaxAmount())
                        builder.setMessage(R.string.v2_mg_max_limit_reached);

                    val dialog = builder.create()
                    // The dialog is stored in the inherited mDialogs list as well as being shown.
                    mDialogs.add(dialog)
                    dialog.show()
                    dialog.setCancelable(true)
                    dialog.setCanceledOnTouchOutside(true)
                }

            }
        })

        // The flavor decides whether area labels appear at all. updateConditionsUI applies the
        // same check to each condition's own area view.
        val isToShowAreaType = FlavorFactory.getFlavorInstance().isShowAreaType;
        if(isToShowAreaType) {
            mTriggerItemAreaTextview.visibility = View.VISIBLE;
        }
        else {
            // Hide area
            mTriggerItemAreaTextview.visibility = View.GONE;
        }

        // The child fragment is created and added before the mode functions below, because all
        // three of them call methods on mActionDisplayFragment.
        mActionDisplayFragment = ActionDisplayFragment.newInstance(true)
        var fragmentTransaction = childFragmentManager.beginTransaction()

        fragmentTransaction.add(R.id.action_container, mActionDisplayFragment).commit()

        // An empty rule opens directly in new-rule mode. Any other rule opens read-only until the
        // edit menu item is chosen.
        if(!mRule.mEmptyRule){
            showViewModeUI()
        }
        else{
            showNewRuleUI()
        }

        return view
    }

    companion object {

        /**
         * One extra key carries the result string back from both editor activities. The trigger
         * result arrives under this key too.
         */
        val EDIT_CONDITION_RESULT_EXTRA = "newActionExtra"

        /**
         * Use this factory method to create a fragment showing the given rule.
         */

        fun newInstance(rule: Rule): RuleDetailFragment {
            val fragment = RuleDetailFragment()

                // Setting mRule here is the only way the fragment receives its rule. onCreateView
                // and onCreateOptionsMenu both read it without a check.
                fragment.mRule = rule

            return fragment
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // The edit button exists only for a stored rule, and only when GlobalInfo.sXML_Version is
        // not 2. Otherwise mEditMenuItem stays null.
        if (!mRule.mEmptyRule && GlobalInfo.sXML_Version!=2) {
            inflater.inflate(R.menu.menu_edit_button, menu)
            mEditMenuItem = menu.findItem(R.id.edit_button)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.edit_button) {
            if (!mRule.mEmptyRule) {
                showEditModeUI()
            }
            else {
                showNewRuleUI()
            }
            // The edit item is hidden while editing, and showViewModeUI makes it visible again
            // after a save, a cancel or a data refresh.
            item.isVisible = false
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Leaving edit mode clears mIsEditing, so the tap and long-press handlers stop acting. The
     * rule is reparsed from mConditionRawString, which is how Cancel's restored snapshot reaches
     * the screen.
     */
    private fun showViewModeUI() {
        mIsEditing = false

        mBottomButtonsBlock.visibility = View.GONE
        // INVISIBLE rather than GONE keeps the add buttons' layout space, so the rows do not shift
        // when switching modes.
        mAddTriggerButton.visibility = View.INVISIBLE
        mAddConditionButton.visibility = View.INVISIBLE

        mRuleNameTextview.text = mRule.mName
        mRuleNameTextview.visibility = View.VISIBLE
        mRuleNameEditText.visibility = View.INVISIBLE

        parseRule(mRule)
        updateAllUI()

        mEditMenuItem?.isVisible = true

        var inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(view!!.windowToken, 0)
        }

        // The action list is redrawn from the stored mActionRawString and locked against edits.
        mActionDisplayFragment.setEditalbe(false)
        mActionDisplayFragment.updateActionViews(mRule.mActionRawString)

        setConditionViewsLongClickable(false)
    }

    /**
     * Switches an existing rule to editing. The condition snapshot is taken first, so Cancel can
     * restore the state from before any change made in this session.
     */
    private fun showEditModeUI() {
        mIsEditing = true
        mEditStartConditionRawString = mRule.mConditionRawString

        mRuleNameTextview.visibility = View.INVISIBLE
        mRuleNameEditText.visibility = View.VISIBLE
        mRuleNameEditText.setText(mRule.mName)
        parseRule(mRule)
        updateAllUI()

        mBottomButtonsBlock.visibility = View.VISIBLE

        // An existing rule already has a trigger, which is replaced by tapping its block, so the
        // add-trigger button stays hidden here.
        mAddTriggerButton.visibility = View.INVISIBLE

        mTriggerContentBlock.visibility = View.VISIBLE

        mAddConditionButton.visibility = View.VISIBLE

        mActionDisplayFragment.setEditalbe(true)

        setConditionViewsLongClickable(true)
    }

    /**
     * New-rule mode does not parse or snapshot anything. The trigger block stays GONE until a
     * trigger result arrives and updateTriggerUI makes it visible.
     */
    private fun showNewRuleUI() {
        mIsEditing = true

        mRuleNameTextview.visibility = View.INVISIBLE
        mRuleNameEditText.visibility = View.VISIBLE

        mBottomButtonsBlock.visibility = View.VISIBLE

        mAddTriggerButton.visibility = View.VISIBLE

        mTriggerContentBlock.visibility = View.GONE
        mAddConditionButton.visibility = View.VISIBLE

        mActionDisplayFragment.setEditalbe(true)
        setConditionViewsLongClickable(true)
    }

    /**
     * Long-press deletion is possible only while this is true, and the mode functions switch it
     * together with mIsEditing.
     */
    private fun setConditionViewsLongClickable(isLongClickable: Boolean) {
        val conditions = arrayListOf<View>(mCondition1, mCondition2)
        for (condition in conditions) {
            condition.isLongClickable = isLongClickable
        }
    }

    /**
     * Both condition views are hidden first, so only slots with a parsed entry reappear. This also
     * keeps reachConditionMaxAmount correct after a deletion. The trigger block is not hidden here
     * when the list is empty.
     */
    internal fun updateAllUI() {

        mCondition1.visibility = View.GONE
        mCondition2.visibility = View.GONE

        if( mRule.mParsedConditions.isNotEmpty()) {
            mRule.mParsedConditions.forEachIndexed { index, parsedRuleCondition ->
                if(index == 0)
                    updateTriggerUI(parsedRuleCondition);
                else
                    updateConditionsUI( index, parsedRuleCondition )
            }
        }
    }

    /**
     * The limit comes from the view state rather than the list size. It is reached when
     * updateAllUI has made both condition views visible, which means two conditions beyond the
     * trigger.
     */
    private fun reachConditionMaxAmount() : Boolean {
        if( ( mCondition1.visibility == View.VISIBLE ) && ( mCondition2.visibility == View.VISIBLE)  ) {
            return true;
        }

        return false;
    }

    /**
     * Picks the title, area and description texts by trigger type. A type not matched here leaves
     * the three texts as they were, and only the block's visibility is set.
     */
    private fun updateTriggerUI(trigger : ParsedRuleCondition?) {
        if (trigger != null ) {
            mTriggerContentBlock.visibility = View.VISIBLE
            if (trigger.type == RuleConditionParser.MODE_CHANGE) {
                mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_mode_change)
                mTriggerItemAreaTextview.text = toAreaString(trigger!!.mArea)
                mTriggerDescriptionTextview.text = toModeString(trigger!!.mMode)
            }
            else if (trigger.type == RuleConditionParser.MODE_CHANGE_EXIT) {
                mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_mode_change_exit)
                mTriggerItemAreaTextview.text = toAreaString(trigger!!.mArea)
                mTriggerDescriptionTextview.text = toModeString(trigger!!.mMode)
            }
            else if (trigger.type == RuleConditionParser.MODE_START_ENTRY) {
                mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_mode_change_entry)
                mTriggerItemAreaTextview.text = toAreaString(trigger!!.mArea)
                mTriggerDescriptionTextview.text = toModeString(trigger!!.mMode)
            }
            else if (trigger.type == RuleConditionParser.DC_OPEN) {

                // The open and close labels depend on the device found at this zone and area. With
                // no matching device, none of the three texts are updated.
                val device = DevicesCenter.getInstace().getDeviceByZoneAndArea(trigger.mZone, trigger.mArea);
                if(device != null) {
                    if (device.type == "device_type.dido50") {
                        mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_di_open)
                    } else if (device.type == "device_type.dio52_di") {
                        mTriggerItemTextview.text = getString(R.string.v2_de_type_dio52_di) + " " + getString(R.string.v2_de_dio52_status_1)
                    } else {
                        mTriggerItemTextview.setText(R.string.v2_de_status_dc_open)
                    }

                    mTriggerItemAreaTextview.text = toAreaString(trigger!!.mArea)
                    mTriggerDescriptionTextview.text = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(trigger.mZone, trigger.mArea))
                }
            }
            else if (trigger.type == RuleConditionParser.DC_CLOSE) {
                val device = DevicesCenter.getInstace().getDeviceByZoneAndArea(trigger.mZone, trigger.mArea);
                if(device != null) {
                    if (device.type == "device_type.dido50") {
                        mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_di_closed);
                    } else if (device.type == "device_type.dio52_di") {
                        mTriggerItemTextview.text = getString(R.string.v2_de_type_dio52_di) + " " + getString(R.string.v2_de_dio52_status_0)
                    } else {
                        mTriggerItemTextview.setText(R.string.v2_de_status_dc_close);
                    }

                    mTriggerItemAreaTextview.text = toAreaString(trigger!!.mArea)
                    mTriggerDescriptionTextview.text = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(trigger.mZone, trigger.mArea))
                }
            }
            else if (trigger.type == RuleConditionParser.DC_OPEN_FOR_AWHILE) {
                mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_dc_open_awhile)
                mTriggerItemAreaTextview.text = toAreaString(trigger!!.mArea)

                // The duration goes through toTimePeriodDegree, so a period of "300" shows as "5"
                // followed by the minute label, appended after the device name.
                val deviceString = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(trigger.mZone, trigger.mArea))
                var text = deviceString +
                        " / " + toTimePeriodDegree(trigger.mDCforAwhaleTimePeriod)
                mTriggerDescriptionTextview.text = text

            }
            else if (trigger.type == RuleConditionParser.DC_CLOSE_FOR_AWHILE) {
                mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_dc_closed_awhile)
                mTriggerItemAreaTextview.text = toAreaString(trigger!!.mArea)

                val deviceString = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(trigger.mZone, trigger.mArea))
                var text = deviceString + " / " +
                        toTimePeriodDegree(trigger.mDCforAwhaleTimePeriod)
                mTriggerDescriptionTextview.text = text
            }
            else if (trigger.type == RuleConditionParser.MOTION_DETECTED) {
                mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_motion)
                mTriggerItemAreaTextview.text = toAreaString(trigger!!.mArea)
                val deviceStringName = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(trigger.mZone, trigger.mArea))

                // If no device matches the zone and area, it is not treated as an IP camera.
                val device = DevicesCenter.getInstace().getDeviceByZoneAndArea(trigger.mZone, trigger.mArea)
                var text = deviceStringName
                // The region suffix is added only for an IP-camera device. Region values "1" and
                // "2" name the region and "3" shows the "any" label, while other values add
                // nothing.
                if( device?.type == "device_type.ipcam" ) {
                    val motionArea = trigger.mMotionRegion
                    when( motionArea ) {
                        "1" -> text = text + " / " + getString(R.string.v2_cm_region) + " 1"
                        "2" -> text = text + " / " + getString(R.string.v2_cm_region) + " 2"
                        "3" -> text = text + " / " + getString(R.string.v2_de_parameter_any)
                    }

                }
                mTriggerDescriptionTextview.text = text

            }
            else if (trigger.type == RuleConditionParser.MOTION_RESTORED) {
                mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_no_motion)
                mTriggerItemAreaTextview.text = toAreaString(trigger!!.mArea)
                mTriggerDescriptionTextview.text = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(trigger.mZone, trigger.mArea))
            }
            else if (trigger.type == RuleConditionParser.SCENE_PRESSED) {
                // If no device matches the zone and area, the scene button text is shown.
                val device = DevicesCenter.getInstace().getDeviceByZoneAndArea(trigger.mZone, trigger.mArea)
                // A device of type device_type.vdp gets the VDP button label. Any other device, or
                // no device at all, gets the scene-button label.
                if(device?.type == "device_type.vdp") {
                    mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_vdp_button_pressed)
                }
                else {
                    mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_scene_button_pressed)
                }
                mTriggerItemAreaTextview.text = toAreaString(trigger!!.mArea)

                val deviceString = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(trigger.mZone, trigger.mArea))
                // The flavor supplies the list of button labels, and findSceneButtonPressed picks
                // the one matching the stored button value.
                var scnenePressedArray = FlavorFactory.getFlavorInstance().getSceneButtonPressedArray(context)
                val scenePressedString = scnenePressedArray.findSceneButtonPressed(trigger.mSceneButtonPressed)

                var text = deviceString + " / " + scenePressedString
                mTriggerDescriptionTextview.text = text
            }
            else if (trigger.type == RuleConditionParser.TRIGGER_ALARM) {
                mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_alarm)
                mTriggerItemAreaTextview.text = toAreaString(trigger!!.mArea)
                mTriggerDescriptionTextview.text = trigger!!.mAlarm.toAlarmString()
            }
            else if (trigger.type == RuleConditionParser.TEMPERATURE_ABOVE) {
                mTriggerItemTextview.setText(R.string.v2_temperature_above)
                mTriggerItemAreaTextview.text = toAreaString(trigger!!.mArea)
                val deviceString = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(trigger.mZone, trigger.mArea))
                // "Above" shows the lower bound, mTemperatureRangeMin, and "below" shows the upper
                // bound, mTemperatureRangeMax, both formatted by toCelciusDegree.
                var text = deviceString + " / " + toCelciusDegree(trigger.mTemperatureRangeMin)
                mTriggerDescriptionTextview.text = text
            }
            else if (trigger.type == RuleConditionParser.TEMPERATURE_BELOW) {
                mTriggerItemTextview.setText(R.string.v2_temperature_below)
                mTriggerItemAreaTextview.text = toAreaString(trigger!!.mArea)
                val deviceString = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(trigger.mZone, trigger.mArea))
                var text = deviceString + " / " + toCelciusDegree(trigger.mTemperatureRangeMax)
                mTriggerDescriptionTextview.text = text
            }
            else if (trigger.type == RuleConditionParser.HUMIDITY_ABOVE) {
                mTriggerItemTextview.setText(R.string.v2_humidity_above)
                mTriggerItemAreaTextview.text = toAreaString(trigger!!.mArea)
                val deviceString = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(trigger.mZone, trigger.mArea))
                var text = deviceString + " / " + trigger.mHumidityRangeMin + "%"
                mTriggerDescriptionTextview.text = text
            }
            else if (trigger.type == RuleConditionParser.HUMIDITY_BELOW) {
                mTriggerItemTextview.setText(R.string.v2_humidity_below)
                mTriggerItemAreaTextview.text = toAreaString(trigger!!.mArea)
                val deviceString = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(trigger.mZone, trigger.mArea))
                var text = deviceString + " / " + trigger.mHumidityRangeMax + "%"
                mTriggerDescriptionTextview.text = text
            }
            else if (trigger.type == RuleConditionParser.AIR_QUALITY_INDEX) {
                // These AQS views are made visible for air-quality triggers only.
                mAQSImageView.visibility = View.VISIBLE
                mAQSTextView.visibility = View.VISIBLE

                mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_aqs_aqi)
                mTriggerItemAreaTextview.text = toAreaString(trigger!!.mArea)

                var text: String
                // Only the exact string "50" selects the good text and icon. Any other value,
                // including an empty one, shows the poor state.
                if( trigger.mAirQualityIndex.equals("50")) {
                    text = getText(R.string.v2_ha_rule_trigger_aqs_good).toString()
                    mAQSImageView.setImageResource(R.drawable.sensor_pm_25_icon_pm_25_1)
                }
                else {
                    text = getText(R.string.v2_ha_rule_trigger_aqs_poor).toString()
                    mAQSImageView.setImageResource(R.drawable.sensor_pm_25_icon_pm_25_3)
                }

                mAQSTextView.setText( text )
                mTriggerDescriptionTextview.text = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(trigger.mZone, trigger.mArea))
            }
            else if (trigger.type == RuleConditionParser.AIR_QUALITY_INDEX_FAIR) {
                mAQSImageView.visibility = View.VISIBLE
                mAQSTextView.visibility = View.VISIBLE

                mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_aqs_aqi)
                mTriggerItemAreaTextview.text = toAreaString(trigger!!.mArea)
                mAQSImageView.setImageResource(R.drawable.sensor_pm_25_icon_pm_25_2)
                mAQSTextView.setText( getText(R.string.v2_ha_rule_trigger_aqs_fair));
                mTriggerDescriptionTextview.text = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(trigger.mZone, trigger.mArea))
            }
            else if (trigger.type == RuleConditionParser.AIR_QUALITY_CO2 ) {
                mAQSImageView.visibility = View.VISIBLE
                mAQSTextView.visibility = View.VISIBLE

                mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_aqs_co2)
                mTriggerItemAreaTextview.text = toAreaString(trigger!!.mArea)

                var text: String
                // As with the index, only the exact string "800" selects the good state, and every
                // other value shows the poor state.
                if( trigger.mAirQualityCO2.equals("800")) {
                    text = getText(R.string.v2_ha_rule_trigger_aqs_good).toString()
                    mAQSImageView.setImageResource(R.drawable.sensor_co_2_icon_co_2_oval_green)
                }
                else {
                    text = getText(R.string.v2_ha_rule_trigger_aqs_poor).toString()
                    mAQSImageView.setImageResource(R.drawable.sensor_co_2_icon_co_2_oval_red)
                }

                mAQSTextView.setText( text )
                mTriggerDescriptionTextview.text = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(trigger.mZone, trigger.mArea))
            }
            else if (trigger.type == RuleConditionParser.AIR_QUALITY_CO2_FAIR) {
                mAQSImageView.visibility = View.VISIBLE
                mAQSTextView.visibility = View.VISIBLE

                mTriggerItemTextview.setText(R.string.v2_ha_rule_trigger_aqs_co2)
                mTriggerItemAreaTextview.text = toAreaString(trigger!!.mArea)
                mAQSImageView.setImageResource(R.drawable.sensor_co_2_icon_co_2_oval_yellow)
                mAQSTextView.setText( getText(R.string.v2_ha_rule_trigger_aqs_fair));
                mTriggerDescriptionTextview.text = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(trigger.mZone, trigger.mArea))
            }
            else if (trigger.type == RuleConditionParser.POWER_CONSUMPTION_ABOVE) {
                mTriggerItemTextview.setText(R.string.v2_power_consumption_above)
                mTriggerItemAreaTextview.text = toAreaString(trigger!!.mArea)
                val deviceString = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(trigger.mZone, trigger.mArea))
                // The bound is formatted by the toDisplayValue extension, and a "W" suffix is
                // added.
                var text = deviceString + " / " + trigger.mPowerConsumptionRangeMin.toDisplayValue() + "W"
                mTriggerDescriptionTextview.text = text
            }
            else if (trigger.type == RuleConditionParser.SCHEDULE_ONCE) {
                mTriggerItemTextview.setText(R.string.v2_schedule_once)
                mTriggerItemAreaTextview.text = ""
                // isTrigger is true here, so daily and weekly schedules show only the start time,
                // without an end.
                mTriggerDescriptionTextview.text = getScheduleDisplayString(trigger!!, true)
            }
            else if (trigger.type == RuleConditionParser.SCHEDULE_EVERYMONTH) {
                mTriggerItemTextview.setText(R.string.v2_schedule_monthly)
                mTriggerItemAreaTextview.text =  ""
                mTriggerDescriptionTextview.text = getScheduleDisplayString(trigger!!, true)
            }
            else if (trigger.type == RuleConditionParser.SCHEDULE_EVERYWEEK) {
                mTriggerItemTextview.setText(R.string.v2_schedule_weekly)
                mTriggerItemAreaTextview.text = ""
                mTriggerDescriptionTextview.text = getScheduleDisplayString(trigger!!, true)
            }
            else if (trigger.type == RuleConditionParser.SCHEDULE_EVERYDAY) {
                mTriggerItemTextview.setText(R.string.v2_schedule_daily)
                mTriggerItemAreaTextview.text = ""
                mTriggerDescriptionTextview.text = getScheduleDisplayString(trigger!!, true)
            }
            else if (trigger.type == RuleConditionParser.SCHEDULE_EVERYHOUR) {
                mTriggerItemTextview.setText(R.string.v2_schedule_hourly)
                mTriggerItemAreaTextview.text = ""
                // Hourly and fixed-interval schedules have no parameters, so their description is
                // blank and the interval is written into the title as "every <n> minute".
                mTriggerDescriptionTextview.text = ""
            }
            else if (trigger.type == RuleConditionParser.SCHEDULE_EVERY30MINS) {
                mTriggerItemTextview.text = getString(R.string.v2_schedule_every) + " 30 " + getString(R.string.v2_minute)
                mTriggerItemAreaTextview.text = ""
                mTriggerDescriptionTextview.text = ""
            }
            else if (trigger.type == RuleConditionParser.SCHEDULE_EVERY20MINS) {
                mTriggerItemTextview.text = getString(R.string.v2_schedule_every) + " 20 " + getString(R.string.v2_minute)
                mTriggerItemAreaTextview.text = ""
                mTriggerDescriptionTextview.text = ""
            }
            else if (trigger.type == RuleConditionParser.SCHEDULE_EVERY15MINS) {
                mTriggerItemTextview.text = getString(R.string.v2_schedule_every) + " 15 " + getString(R.string.v2_minute)
                mTriggerItemAreaTextview.text = ""
                mTriggerDescriptionTextview.text = ""
            }
            else if (trigger.type == RuleConditionParser.SCHEDULE_EVERY10MINS) {
                mTriggerItemTextview.text = getString(R.string.v2_schedule_every) + " 10 " + getString(R.string.v2_minute)
                mTriggerItemAreaTextview.text = ""
                mTriggerDescriptionTextview.text = ""
            }
            else if (trigger.type == RuleConditionParser.LUX_ABOVE) {
                mTriggerItemTextview.setText(R.string.v2_lux_above)
                mTriggerItemAreaTextview.text = ""
                // Lux triggers always blank the area text, whatever the flavor setting. The
                // description adds the threshold value as stored.
                mTriggerDescriptionTextview.text = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(trigger.mZone, trigger.mArea)) + " / " + getString(R.string.v2_lux_level) + " " + trigger.mLuxRangeMin

            }
            else if (trigger.type == RuleConditionParser.LUX_BELOW) {
                mTriggerItemTextview.setText(R.string.v2_lux_below)
                mTriggerItemAreaTextview.text = ""
                mTriggerDescriptionTextview.text = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(trigger.mZone, trigger.mArea)) + " / " + getString(R.string.v2_lux_level) + " " + trigger.mLuxRangeMax

            }
        }
    }

    /**
     * Fills one condition view. Index 1 uses the first view and any other index uses the second.
     * Only mode, alarm, temperature range, lux range and schedule types set texts, and other types
     * leave the view visible but unchanged.
     */
    private fun updateConditionsUI(index: Int, condition: ParsedRuleCondition) {
        val conditionView = if (index == 1) mCondition1 else mCondition2
        val title = conditionView.findViewById(R.id.condition_item_textview) as TextView
        val area = conditionView.findViewById(R.id.condition_item_area_textview) as TextView
        val description = conditionView.findViewById(R.id.condition_description_textview) as TextView

        conditionView.visibility = View.VISIBLE

        // The area check is repeated for each condition because each condition view has its own
        // area text view.
        val isToShowAreaType = FlavorFactory.getFlavorInstance().isShowAreaType;
        if(isToShowAreaType) {
            area.visibility = View.VISIBLE;
        }
        else {
            // Hide area
            area.visibility = View.GONE;
        }

        if (condition.type == RuleConditionParser.MODE_CHANGE) {
            title.setText(R.string.v2_security_mode)
            area.text = toAreaString(condition.mArea)
            description.text = toModeString(condition.mMode)
        }
        else if (condition.type == RuleConditionParser.TRIGGER_ALARM) {
            title.setText(R.string.v2_alarm)
            area.text = toAreaString(condition.mArea)
            description.text = condition.mAlarm.toAlarmString()
        }
        else if (condition.type == RuleConditionParser.TEMPERATURE_RANGE) {
            title.setText(R.string.v2_temperature_range)
            area.text = toAreaString(condition.mArea)
            val deviceString = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(condition.mZone, condition.mArea))
            // Both bounds go through getTemperatureString, so a bound it cannot format shows as an
            // empty string on its side of the "~".
            val temperatureString = getTemperatureString(condition.mArea, condition.mZone, condition.mTemperatureRangeMin) + "~" + getTemperatureString(condition.mArea, condition.mZone, condition.mTemperatureRangeMax)
            description.text = deviceString + " / " + temperatureString
        }
        else if (condition.type == RuleConditionParser.LUX_RANGE) {
            title.setText(R.string.v2_lux_level_range)
            area.text = toAreaString(condition.mArea)
            val deviceString = UIHelper.getDeviceNameOrZone(DevicesCenter.getInstace().getDeviceByZoneAndArea(condition.mZone, condition.mArea))
            // Lux bounds are joined as stored, for example "10~200", without unit conversion.
            val luxString = condition.mLuxRangeMin + "~" + condition.mLuxRangeMax
            description.text = deviceString + " / " + luxString
        }
        else if (condition.type == RuleConditionParser.SCHEDULE_ONCE) {
            title.setText(R.string.v2_schedule_once)
            area.text = ""
            // isTrigger is false, so daily and weekly conditions show a "start ~ end" window
            // instead of a single time.
            description.text = getScheduleDisplayString(condition, false)
        }
        else if (condition.type == RuleConditionParser.SCHEDULE_EVERYMONTH) {
            title.setText(R.string.v2_schedule_monthly)
            area.text = ""
            description.text = getScheduleDisplayString(condition, false)
        }
        else if (condition.type == RuleConditionParser.SCHEDULE_EVERYWEEK) {
            title.setText(R.string.v2_schedule_weekly)
            area.text = ""
            description.text = getScheduleDisplayString(condition, false)
        }
        else if (condition.type == RuleConditionParser.SCHEDULE_EVERYDAY) {
            title.setText(R.string.v2_schedule_daily)
            area.text = ""
            description.text = getScheduleDisplayString(condition, false)
        }
        else if (condition.type == RuleConditionParser.SCHEDULE_EVERYHOUR) {
            title.setText(getString(R.string.v2_schedule_hourly))
            area.text = ""
            description.text = ""
        }
        else if (condition.type == RuleConditionParser.SCHEDULE_EVERY30MINS) {
            title.text = getString(R.string.v2_schedule_every)  + " 30 " + getString(R.string.v2_minute)
            area.text = ""
            description.text = ""
        }
        else if (condition.type == RuleConditionParser.SCHEDULE_EVERY20MINS) {
            title.text = getString(R.string.v2_schedule_every)  + " 20 " + getString(R.string.v2_minute)
            area.text = ""
            description.text = ""
        }
        else if (condition.type == RuleConditionParser.SCHEDULE_EVERY15MINS) {
            title.text = getString(R.string.v2_schedule_every)  + " 15 " + getString(R.string.v2_minute)
            area.text = ""
            description.text = ""
        }
        else if (condition.type == RuleConditionParser.SCHEDULE_EVERY10MINS) {
            title.text = getString(R.string.v2_schedule_every)  + " 10 " + getString(R.string.v2_minute)
            area.text = ""
            description.text = ""
        }
    }

    /**
     * A result without data is ignored, which covers a cancelled editor. Each branch also requires
     * RESULT_OK and the result extra before it changes the rule.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data == null) { return }

        if(requestCode == ADD_NEW_CONDITION_ACTIVITY_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data!!.hasExtra(EDIT_CONDITION_RESULT_EXTRA)) {
                var newAction: String? = data!!.getStringExtra(EDIT_CONDITION_RESULT_EXTRA)

                if (newAction != null) {
                    // Appends the new condition to the condition string. For example, "" becomes
                    // "B", and "A" becomes "A&&B".
                    if(mRule.mConditionString.equals("")) {
                        mRule.mConditionString = newAction
                    }
                    else {
                        mRule.mConditionString +=  "&&" + newAction
                    }
                    // mConditionRawString is regenerated before parseRule, because parseRule reads
                    // only that field and rebuilds mParsedConditions, mTriggerString and
                    // mConditionString from it.
                    mRule.mConditionRawString = mRule.generateConditionRawString()

                    parseRule(mRule)

                    updateAllUI()
                }
            }
        }
        else if (requestCode == EDIT_CONDITION_ACTIVITY_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data!!.hasExtra(EDIT_CONDITION_RESULT_EXTRA)) {
                val result: String? = data!!.getStringExtra(EDIT_CONDITION_RESULT_EXTRA)
                if (result != null) {
                    // Replaces the entry chosen by the tap handler and then rebuilds the condition
                    // string from entries 1 to the end. For example, [T, A, B] with index 2 edited
                    // to C gives "A&&C".
                    mRule.mParsedConditions.get(mCurrentEditingConditionIndex).mRawString = result;

                    mRule.mConditionString = ""
                    mRule.mParsedConditions.forEachIndexed { index, parsedRuleCondition ->
                        if (index != 0) {
                            if (index == mRule.mParsedConditions.size - 1) {
                                mRule.mConditionString += parsedRuleCondition.mRawString
                            } else {
                                mRule.mConditionString += parsedRuleCondition.mRawString + "&&"
                            }
                        }
                    }

                    mRule.mConditionRawString = mRule.generateConditionRawString()

                    parseRule(mRule)

                    updateAllUI()
                }
            }
        }
        else if (requestCode == EDIT_TRIGGER_ACTIVITY_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data!!.hasExtra(EDIT_CONDITION_RESULT_EXTRA)) {
                val result: String? = data!!.getStringExtra(EDIT_CONDITION_RESULT_EXTRA)
                if (result != null) {
                    // A new trigger replaces mTriggerString, and the regenerate-and-reparse
                    // sequence then refreshes the parsed list and the trigger block.
                    mRule.mTriggerString = result;

                    mRule.mConditionRawString = mRule.generateConditionRawString()

                    parseRule(mRule)

                    updateAllUI()
                }
            }
        }
    }

    /**
     * Only the values "1" to "5" get a label, such as "<area> 3". Any other value, including an
     * empty one, returns an empty string.
     */
    private fun toAreaString(area: String) : String {
        when(area) {
            "1" -> return getString(R.string.v2_area) + " 1"
            "2" -> return getString(R.string.v2_area) + " 2"
            "3" -> return getString(R.string.v2_area) + " 3"
            "4" -> return getString(R.string.v2_area) + " 4"
            "5" -> return getString(R.string.v2_area) + " 5"
        }

        return ""
    }

    /**
     * Mode names are resolved by the flavor using the fragment's context.
     */
    private fun toModeString(mode: String) : String {
        return FlavorFactory.getFlavorInstance().toModeString(context, mode)
    }

    /**
     * Gives a text only when a device matches the zone and area and the value has at least three
     * characters or equals "0". The value is read as hundredths: "2350" becomes 23.5, and UIHelper
     * formats "23.5" in the current unit. A value such as "50" gives "".
     */
    private fun getTemperatureString(area : String, zone : String, temperature : String) : String {
        val device = DevicesCenter.getInstace().getDeviceByZoneAndArea(zone, area)

        var temperatureString = ""
        if(device != null && temperature.length >= 3 || (device != null && temperature == "0")) {
            // the raw value is in hundredths of a degree
            val deviceTemp = temperature.toFloat()
            val deviceTemperatureDegree = (deviceTemp / 100).toString()
            temperatureString = UIHelper.getDegreeWithCurrentMeasurementUnit(device, deviceTemperatureDegree, resources)
        }

        return temperatureString
    }

    /**
     * The stored date is always in yyyy/MM/dd form. Setting 1 reorders it to dd/MM/yyyy, setting 2
     * to MM/dd/yyyy, and any other setting shows it unchanged. A stored value that does not parse
     * makes SimpleDateFormat.parse throw ParseException out of this method.
     */
    private fun getScheduleOnceDate(condition : ParsedRuleCondition) : String {
        var dateString = ""
        val dateFormat = GlobalInfo.sUserInfo.mDateFormat

        when( dateFormat ) {
            0 -> { // YYYY/MM/DD
                dateString = condition.mScheduleOnceDate
            }
            1 -> {  // "DD/MM/YYYY"
                val dateStringYYYYMMDD = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).parse( condition.mScheduleOnceDate )
                dateString = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(dateStringYYYYMMDD);
            }
            2 -> {  // "MM/DD/YYYY"
                val dateStringYYYYMMDD = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).parse( condition.mScheduleOnceDate )
                dateString = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(dateStringYYYYMMDD);
            }
            else -> {
                dateString = condition.mScheduleOnceDate
            }
        }

        return dateString
    }

    /**
     * Builds the description text for the schedule types with parameters. isTrigger drops the end
     * time for daily and weekly schedules. Types not listed here return an empty string.
     */
    private fun getScheduleDisplayString(condition : ParsedRuleCondition, isTrigger : Boolean): String {
        var text = ""
        if (condition.type == RuleConditionParser.SCHEDULE_ONCE) {
            text = getScheduleOnceDate(condition) +  " / " + condition.mScheduleTimeStart
        }
        else if (condition.type == RuleConditionParser.SCHEDULE_EVERYMONTH) {
            text = condition.mScheduleEveryMonthDate + "th" + " / " + condition.mScheduleTimeStart
        }
        else if (condition.type == RuleConditionParser.SCHEDULE_EVERYDAY) {
            if(isTrigger) {
                text = condition.mScheduleTimeStart
            }
            else {
                text = condition.mScheduleTimeStart + " ~ " + condition.mScheduleTimeEnd
            }
        }
        else if (condition.type == RuleConditionParser.SCHEDULE_EVERYWEEK) {

            // Each matched weekday adds its label and a space. Unmatched values are skipped, so
            // Monday and Wednesday give "<mon> <wed>  / start", with two spaces before the slash.
            condition.mScheduleEveryWeekDays.forEachIndexed { index, weekday ->
                if (weekday == RuleConditionParser.SCHEDULE_EVERYWEEK_SUNDAY) {
                    text += getString(R.string.v2_weekday_sun) + " "
                } else if (weekday == RuleConditionParser.SCHEDULE_EVERYWEEK_MONDAY) {
                    text += getString(R.string.v2_weekday_mon) + " "
                } else if (weekday == RuleConditionParser.SCHEDULE_EVERYWEEK_TUESDAY) {
                    text += getString(R.string.v2_weekday_tue) + " "
                } else if (weekday == RuleConditionParser.SCHEDULE_EVERYWEEK_WEDNESDAY) {
                    text += getString(R.string.v2_weekday_wed) + " "
                } else if (weekday == RuleConditionParser.SCHEDULE_EVERYWEEK_THURSDAY) {
                    text += getString(R.string.v2_weekday_thu) + " "
                } else if (weekday == RuleConditionParser.SCHEDULE_EVERYWEEK_FRIDAY) {
                    text += getString(R.string.v2_weekday_fri) + " "
                } else if (weekday == RuleConditionParser.SCHEDULE_EVERYWEEK_SATURDAY) {
                    text += getString(R.string.v2_weekday_sat) + " "
                }
            }

            text += " / "
            if(isTrigger) {
                text += condition.mScheduleTimeStart
            }
            else {
                text += condition.mScheduleTimeStart + " ~ " + condition.mScheduleTimeEnd
            }
        }

        return text
    }

    /**
     * Returns the lowest number from "1" to "100" that no loaded rule uses. For example, rules
     * "1", "2" and "4" give "3". When all 100 numbers are taken it returns null.
     */
    private fun findAvailableRuleIndex() : String? {
        val rulesString = (1..100).map { it.toString() }.toMutableList()

        RulesCenter.getInstace().rules.forEach { rule ->
            rulesString.remove(rule.mNo);
        }

        val index = rulesString.firstOrNull()
        return index
    }

    /**
     * A null index means a new rule that needs a free number. A non-null index is the existing
     * rule's number, which is kept as it is.
     */
    private fun doPostRule( index : String? ) {
        var postIndex = index

        if(index == null) {
            // new rule
            postIndex = findAvailableRuleIndex()
        }

        // The request type follows the caller's index rather than postIndex. A new rule is sent as
        // a POST even after a number has been chosen for it.
        var restCommand = if (index == null) HomePortalCommands.HA_RULE_POST else HomePortalCommands.HA_RULE_PUT

        // When no free number exists, nothing is sent and no message is shown.
        if(postIndex != null) {
            // mNo is assigned before the request; DoPostRuleErrorListener clears it again when the
            // request fails.
            mRule.mNo = postIndex
            // Captured as a val so that both listeners get the number chosen here.
            val postIndexCopy = postIndex
            // A JSONException while filling the body is only logged, and the request is still sent
            // with whichever fields were added.
            var dataJSON: JSONObject = JSONObject()

            try {
                dataJSON.put("no", mRule.mNo);
                dataJSON.put("name", mRuleNameEditText.text.toString())
                // The condition field is generated fresh from the rule, and the action field comes
                // from the child fragment's current action string.
                dataJSON.put("cond", mRule.generateConditionRawString())
                dataJSON.put("action", mActionDisplayFragment.mActionString)
            } catch (exception: JSONException) {
                Helper.logExecptionStackTrace(exception)
            }

            sendRESTCommand(
                restCommand,
                GlobalInfo.sToken,
                dataJSON,
                DoPostRuleResponseListener(true, this, true, this, postIndexCopy, restCommand),
                DoPostRuleErrorListener(true, this, true, restCommand, this, postIndexCopy, restCommand),
                true, null
            )
        }
    }

    /**
     * Normalises and splits the rule's raw condition string. A raw string without "&&" first gets
     * the enable flag prefixed, so "X" becomes "1&&X" for an enabled rule. This changes
     * rule.mConditionRawString itself.
     */
    internal fun parseRule( rule : Rule) {

        if( !rule.mConditionRawString.contains("&&")) {
            rule.mConditionRawString = (if(rule.mEnable) "1" else "0") + "&&" + rule.mConditionRawString
        }

        // Trailing empty pieces are dropped. With fewer than two pieces left, mParsedConditions is
        // not touched.
        val results = rule.mConditionRawString.split(Regex("&&")).dropLastWhile { it.isEmpty() }.toTypedArray()

        if( results.size>=2 ) {
            // at least one trigger and one action
            var triggerAndConditions = rule.mConditionRawString;

            // remove rule enable info
            var enableString = triggerAndConditions.substring(0, 3)
            // Any string that reaches this point contains "&&", so it has at least three
            // characters and substring(0, 3) is in range. For example, "1&&X&&Y" leaves "X&&Y".
            if( enableString == "0&&" || enableString == "1&&") {
                triggerAndConditions = triggerAndConditions.substring(3)
            }

            parseConditionRawString( rule, triggerAndConditions )
        }
    }

    /**
     * Decodes entries one at a time from the front of the string. Each decode returns one
     * condition plus the unread remainder, and the first entry becomes the trigger.
     */
    private fun parseConditionRawString (rule : Rule, triggerAndConditions: String) {
        rule.mParsedConditions.clear()

        var parsedRuleCondition = RuleConditionParser.decodeRuleCondition(triggerAndConditions)

        rule.mParsedConditions.add(parsedRuleCondition);

        rule.mTriggerString = parsedRuleCondition.mRawString
        // mConditionString keeps everything after the trigger, which is the form the add, edit and
        // delete handlers rebuild.
        rule.mConditionString = parsedRuleCondition.mRawStringRemains

        if(parsedRuleCondition.mRawStringRemains != "") {
           // has more conditions
            var moreCondition = RuleConditionParser.decodeRuleCondition(parsedRuleCondition.mRawStringRemains)
            rule.mParsedConditions.add(moreCondition);
            // The counter bounds the loop at 100 further decodes. At most 102 entries are added,
            // even if the remainder never becomes empty.
            var  i = 100
            while( !moreCondition.mRawStringRemains.equals("") && (i>0) ) {
                moreCondition = RuleConditionParser.decodeRuleCondition(moreCondition.mRawStringRemains)
                rule.mParsedConditions.add(moreCondition);
                i--
            }
        }
    }

    private fun toCelciusDegree(temperature: String): String {

        // With the Fahrenheit setting, the raw value is passed directly to
        // ThermostatController.converCtoF and the result gets the °F label.
        if (GlobalInfo.sTempertureFormat == "F") {
            return ThermostatController.converCtoF(temperature).toString() + MyApplication.instance.resources.getString(R.string.v2_degree_f)
        }
        else if (temperature.length >= 3) {
            // Otherwise the last two characters are cut off. For example, "2350" shows as "23"
            // with the °C label, and values shorter than three characters are shown whole.
            return temperature.substring(0, temperature.length-2) + MyApplication.instance.resources.getString(R.string.v2_degree_c)
        }

        return temperature + MyApplication.instance.resources.getString(R.string.v2_degree_c)
    }

    /**
     * Turns a duration in seconds into display text. toInt throws NumberFormatException for
     * non-numeric input.
     */
    private fun toTimePeriodDegree(timePeriod: String): String {
        var temperatureString = ""
        var seconds = timePeriod.toInt()
        // Up to 100 seconds is shown in seconds, so "90" shows as "90" with the second label.
        if( seconds <= 100 ) {
            temperatureString = timePeriod + " " + getString(R.string.v2_second)
        }
        else {
            // Integer division truncates, so "130" gives 2 minutes and shows as "2 <minute>".
            var minutes = seconds/60

            // Only 2, 3, 4, 5, 10, 15, 20, 25 and 30 minutes are shown in minutes. Any other
            // result, such as 61 minutes from "3700", falls back to the raw number of seconds.
            if(minutes == 2 || minutes == 3 || minutes == 4 || minutes == 5 || minutes == 10 || minutes == 15 || minutes == 20 || minutes == 25 || minutes == 30) {
                temperatureString = minutes.toString() + " " + getString(R.string.v2_minute)
            }
            else {
                temperatureString = timePeriod + " " + getString(R.string.v2_second)
            }
        }

        return temperatureString
    }
}
