/*
 * Renders a scene's actions, kept as one delimited string, into five fixed item slots and lets the
 * user add, edit and delete them. The string lives in mActionString. updateActionViews normalises
 * it, parses each token's &-separated fields into SceneAction objects in mParsedActions, merges a
 * hue colour token into the switch or hue-group token before it, and fills one slot per entry.
 * Adding and editing go through EditActionActivity and come back in onActivityResult, while
 * deleting goes through a confirm dialog and removeActionByIndex. Each of these three changes
 * re-renders by calling updateActionViews. Tokens are separated by a space when
 * GlobalInfo.sXML_Version is 2 and by a semicolon otherwise, and the string methods read that
 * setting each time they run.
 */
package com.garlenex.fourSecure.haTab.scene

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.toFiveDigitSceneNumber
import com.garlenex.fourSecure.helpers.toTwoDigitSceneNumber
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.GroupsCenter
import com.garlenex.fourSecure.models.SceneAction
import com.garlenex.fourSecure.models.ScenesCenter
import java.net.URLDecoder

/**
 * mActionString is the state that is saved and edited, and mParsedActions is rebuilt from it on
 * each render. Slot i of mActionItemViews always shows mParsedActions[i], so a click index doubles
 * as an index into the parsed list.
 */
class ActionDisplayFragment : PollingCommandFragment() {
    /**
     * hideAllActionViews, setActionItemsClickable and the listener loop all index 0 until this
     * value, so mActionItemViews must hold exactly this many views.
     */
    private val NUM_MAX_ACTIONS =
            5    // maximum 5 actions in a scene
    /**
     * Set by a slot click just before EditActionActivity is launched, and read in onActivityResult
     * to pick the entry to overwrite, so mParsedActions must not be re-rendered into a different
     * order while the editor is open.
     */
    private var mCurrentEditingIndex = 0
    private lateinit var mAddActionButton: ImageView
    private lateinit var mActionHeaderBlock: View
    /**
     * Filled in slot order in onCreateView, and slot i shows mParsedActions[i].
     */
    private val mActionItemViews = ArrayList<View>()
    /**
     * A merged switch-plus-hue pair occupies one entry here, whose raw string holds both tokens
     * joined by ";".
     */
    private val mParsedActions = ArrayList<SceneAction>()
    /**
     * Gates the short-click edit directly, and through setEditableUI also the add button's
     * visibility and the long-click delete.
     */
    private var mEditable: Boolean = false
    /**
     * May be set before the view exists, because updateActionViews stores it before its isAdded
     * check, and onCreateView renders it later.
     */
    var mActionString = ""

    /**
     * Passed unchanged to EditActionActivity.newIntent for both adding and editing, and set by
     * newInstance.
     */
    var mShowApplyScene = true

    /**
     * Binds the five slots, wires their listeners and the add button, applies the current editable
     * state, and renders any action string stored earlier, logging how long this took.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val startTime = System.currentTimeMillis()
        val view = inflater.inflate(R.layout.fragment_actiondisplay, container, false)

        mAddActionButton = view.findViewById(R.id.add_action_button)
        mActionHeaderBlock = view.findViewById(R.id.header_action)
        // The fragment can outlive its view, so the list is cleared before re-adding, which keeps
        // it at exactly five views from the current hierarchy.
        mActionItemViews.clear()
        mActionItemViews.add(view.findViewById(R.id.action_item_1))
        mActionItemViews.add(view.findViewById(R.id.action_item_2))
        mActionItemViews.add(view.findViewById(R.id.action_item_3))
        mActionItemViews.add(view.findViewById(R.id.action_item_4))
        mActionItemViews.add(view.findViewById(R.id.action_item_5))

        // Each listener captures its own i, so slot 2 always edits or deletes entry 2. Long-click
        // is switched on and off by setActionItemsClickable, while the short click checks
        // mEditable itself.
        for (i in 0 until NUM_MAX_ACTIONS) {
            mActionItemViews[i].setOnLongClickListener { showDeleteActionDialog(i); true }
            mActionItemViews[i].setOnClickListener {
                if (mEditable) {
                    // Stored before launching, because the result arrives later in
                    // onActivityResult, which needs it to know which parsed entry the returned
                    // token replaces.
                    mCurrentEditingIndex = i
                    val action = mParsedActions[mCurrentEditingIndex]
                    // The edit request code routes the result to the rebuild-all branch of
                    // onActivityResult instead of the append branch.
                    startActivityForResult(EditActionActivity.newIntent(context, mParsedActions[mCurrentEditingIndex], mShowApplyScene), EDIT_CURRENT_ACTION_ACTIVITY_REQUEST)
                }
            }
        }

        mAddActionButton.setOnClickListener {
            // numberOfActions counts a hue token together with the token before it, so the limit
            // matches the slots shown. For example, "A;B;C;D;H", with H holding hue=, counts 4 and
            // still allows one more.
            if (numberOfActions(mActionString) < NUM_MAX_ACTIONS) {
                // Opens the editor on a new SceneAction, and the returned token is appended in
                // onActivityResult.
                startActivityForResult(EditActionActivity.newIntent(context, SceneAction(true), mShowApplyScene), ADD_NEW_ACTION_ACTIVITY_REQUEST)
            } else {
                // At the limit, an untitled dialog shows the max-reached message. It is kept in
                // mDialogs from PollingCommandFragment, and a tap outside or back dismisses it.
                val builder = AlertDialog.Builder(context)
                builder.setTitle("")
                builder.setMessage(R.string.v2_mg_max_limit_reached)
                val alertDialog = builder.create()
                mDialogs.add(alertDialog)
                alertDialog.show()
                alertDialog.setCancelable(true)
                alertDialog.setCanceledOnTouchOutside(true)
            }
        }

        // At this point the lateinit views are bound, so an editable flag set earlier through
        // setEditalbe takes effect on the UI now.
        setEditableUI()
        // Renders a string that was stored by updateActionViews or onActivityResult before the
        // view existed. An empty string leaves all slots in their layout state.
        if (mActionString != "") {
            updateActionViews(mActionString)
        }

        val endTime = System.currentTimeMillis()
        // The millisecond difference is divided by 1000, so 250 ms logs as 0.25 secs.
        LogUtils.w("climax.4secure", "[ActionDisplayFragment][onCreate] time used = " + (endTime - startTime).toDouble() / 1000 + " secs")

        return view
    }

    /**
     * Adding appends the new token and editing rebuilds the whole string, both with " " on SXML
     * version 2 and ";" otherwise.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK with non-null data changes anything. A cancelled editor leaves
        // mActionString and the slots untouched.
        if (requestCode == ADD_NEW_ACTION_ACTIVITY_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    if (data.hasExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA)) {
                        val actionString = data.getStringExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA)

                        // The first action gets no leading delimiter: "" plus "X" gives "X", and
                        // "A" plus "X" gives "A;X" (" " instead of ";" on SXML version 2).
                        if (mActionString == "") {
                            mActionString = actionString.toString()
                        } else {
                            mActionString =
                                    mActionString  + (if (GlobalInfo.sXML_Version == 2) " " else ";") + actionString
                        }
                        // Re-rendering reparses the whole string, which also drops empty tokens
                        // and rebuilds mParsedActions in the new order.
                        updateActionViews(mActionString)
                    }
                }
            }
        } else if (requestCode == EDIT_CURRENT_ACTION_ACTIVITY_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    var actionString: String?
                    actionString = if (data.hasExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA)) {
                        data.getStringExtra(SceneDetailFragment.EDIT_ACTION_RESULT_EXTRA)
                    } else {
                        ""
                    }
                    val GlobalInfo_SXML_Delimite = if (GlobalInfo.sXML_Version == 2) " " else ";"
                    // Only the entry being edited changes. The others keep their raw strings,
                    // including merged switch-plus-hue pairs whose two halves are joined by ";".
                    if (actionString != null) mParsedActions[mCurrentEditingIndex].mRawActionString = actionString
                    mActionString = ""
                    // The delimiter is written between entries but not after the last, so ["A",
                    // "B;H"] with ";" gives "A;B;H".
                    for ((mIndex, action) in mParsedActions.withIndex()) {
                        if (mIndex == mParsedActions.size - 1) {
                            mActionString += action.mRawActionString
                        } else {
                            mActionString = mActionString + action.mRawActionString + GlobalInfo_SXML_Delimite
                        }
                    }
                    // Reparsing here may merge or split hue pairs again, so the slot count can
                    // change after an edit.
                    updateActionViews(mActionString)
                }
            }
        }
    }

    /**
     * Can be called before the fragment is added. The flag is stored either way and reaches the UI
     * through setEditableUI now or in onCreateView later.
     */
    fun setEditalbe(editalbe: Boolean) {
        mEditable = editalbe
        setEditableUI()
    }

    /**
     * Skips the view changes while the fragment is not added. INVISIBLE keeps the add button's
     * layout space, so the header does not shift when editing is toggled.
     */
    private fun setEditableUI() {
        if (isAdded) {
            if (mEditable) {
                mAddActionButton.visibility = View.VISIBLE
                setActionItemsClickable(true)
            } else {
                mAddActionButton.visibility = View.INVISIBLE
                setActionItemsClickable(false)
            }
        }
    }

    /**
     * actionIndex is a display slot index. Only the positive button acts, removing the entry and
     * re-rendering, while cancelling leaves everything unchanged.
     */
    fun showDeleteActionDialog(actionIndex: Int) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.v2_mg_confirm_delete)
        builder.setPositiveButton(R.string.v2_yes) { dlg, which ->
            removeActionByIndex(actionIndex)
            updateActionViews(mActionString)
        }
        val alertDialog = builder.create()
        alertDialog.setCancelable(true)
        alertDialog.setCanceledOnTouchOutside(true)
        mDialogs.add(alertDialog)
        alertDialog.show()
    }

    /**
     * Deletes the action at a display index and rebuilds mActionString joined with ";" (" " on SXML
     * version 2, whose hue action is one token). One
     * leading and one trailing ";" are trimmed first. When any hue action is present, each hue
     * token is glued to the token before it, so display indices and these entries line up. For
     * example, "A;B;H" (H holding hue=) becomes ["A;", "B;H;"]. Removing index 1 leaves "A;".
     */
    fun removeActionByIndex(indexInActionString: Int) {
        if (mActionString != null) {
            if (mActionString != "") {
                // Only one leading and one trailing ";" are trimmed, so ";;A" keeps one leading
                // ";", which the split below turns into an empty first token.
                if (mActionString.startsWith(";")) {
                    mActionString = mActionString.substring(1)
                }
                if (mActionString.endsWith(";")) {
                    mActionString = mActionString.substring(0, mActionString.length - 1)
                }
                val GlobalInfo_SXML_Delimite = if (GlobalInfo.sXML_Version == 2) " " else ";"
                // dropLastWhile removes only trailing empty tokens, so "A;;B" splits to ["A", "",
                // "B"]. In the hue path below, the empty middle token is skipped, and otherwise it
                // stays as an entry.
                val actionsArray = mActionString.split(GlobalInfo_SXML_Delimite.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                var finalsArray = actionsArray

                // Grouping runs only with the ";" delimiter, because on SXML version 2 a hue
                // action is already a single token.
                if (GlobalInfo_SXML_Delimite == ";" && mActionString.contains("hue=")) {
                    val allActions = ArrayList<String>()
                    for (index in actionsArray.indices) {
                        if (actionsArray[index].contains("hue=")) {
                            // Glues the previous token to the hue token. That previous token was
                            // added alone on the last iteration, so the next line removes it.
                            // ArrayList.remove drops the first equal element, so with duplicate
                            // tokens an earlier copy is the one removed.
                            allActions.add(actionsArray[index - 1] + ";" + actionsArray[index] + ";")
                            allActions.remove(actionsArray[index - 1] + ";")

                        } else {
                            if (actionsArray[index] != "")
                                allActions.add(actionsArray[index] + ";")
                        }
                    }
                    finalsArray = allActions.toTypedArray()
                }
                // An index at or past the entry count leaves the string trimmed but otherwise
                // unchanged.
                if (finalsArray.size > indexInActionString) {
                    mActionString = ""
                    for (index in finalsArray.indices) {
                        if (index == indexInActionString) {
                            continue
                        }

                        // In the hue path each entry already ends in ";", so the join doubles it.
                        // Removing index 0 from ["A;", "B;H;", "C;"] gives "B;H;;C;", which
                        // updateActionViews then normalises to "B;H;C".
                        if (mActionString == "") {
                            mActionString = finalsArray[index]
                        } else {
                            mActionString = mActionString + GlobalInfo_SXML_Delimite + finalsArray[index]
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses the action string into mParsedActions and fills the item views in order. The string
     * is stored before the isAdded check, so a value set before the view exists is rendered by
     * onCreateView. Tokens are split on " " for SXML version 2 and on ";" otherwise. Empty
     * tokens are dropped and the rest are rejoined, so "A;;B;" becomes "A;B".
     */
    fun updateActionViews(actionString: String) {
        val startTime = System.currentTimeMillis()
        // Stored before the isAdded check so that onCreateView can render it later.
        mActionString = actionString
        if (!isAdded) {
            return
        }
        // All slots are hidden first, and the loop further down makes visible only the ones that
        // have a parsed entry.
        hideAllActionViews()
        if (actionString != "") {
            val GlobalInfo_SXML_Delimite =
                    if (GlobalInfo.sXML_Version == 2) " " else ";"
            // Cleared only for a non-empty string. An empty string hides every slot but leaves the
            // previous entries in mParsedActions.
            mParsedActions.clear()
            val actionStringPreArray = actionString.split(GlobalInfo_SXML_Delimite.toRegex()).filter { it.isNotEmpty() }.toTypedArray()

            // Rebuilds mActionString without empty tokens, so the stored string is normalised even
            // if parsing below skips a token.
            mActionString = ""
            for (i in actionStringPreArray.indices) {
                if (i == actionStringPreArray.size - 1) {
                    mActionString += actionStringPreArray[i]
                } else {
                    mActionString = mActionString + actionStringPreArray[i] + GlobalInfo_SXML_Delimite
                }
            }
            mActionString.split(GlobalInfo_SXML_Delimite.toRegex()).filter { it.isNotEmpty() }.forEach lit@ {
                val actionString = it
                if (actionString == "") return@lit

                val action = SceneAction()
                action.mRawActionString = actionString
                // Each &-separated field is tested against every prefix independently, and a later
                // field with the same prefix overwrites an earlier one. For example,
                // "a=1&z=5&name=Lamp" sets area "1", zone "5" and name "Lamp".
                val actionsDetailArray = actionString.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                for (i in actionsDetailArray.indices) {
                    val itemString = actionsDetailArray[i]
                    if (itemString.startsWith("a=")) {
                        action.mArea = itemString.substring(2)
                    }

                    if (itemString.startsWith("z=")) {
                        action.mZone = itemString.substring(2)
                    }

                    if (itemString.startsWith("type=")) {
                        action.mType = itemString.substring(5)
                    }

                    if (itemString.startsWith("name=")) {
                        action.mName = itemString.substring(5)
                    }

                    if (itemString.startsWith("hue=")) {
                        // hue=h,s (h.s on SXML version 2) sets both values only when there are exactly two parts.
                        val hueStirng = itemString.substring(4)
                        val hueArray = hueStirng.split("[,.]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                        // hue,saturation
                        if (hueArray.size == 2) {
                            // For example, "hue=120,200" gives hue "120" and saturation "200".
                            action.mHueValue = hueArray[0]
                            action.mSaturationValue = hueArray[1]
                        }
                    }

                    if (itemString.startsWith("saanet=")) {
                        // The value is a comma-separated list. Each item must be at least six
                        // characters, or substring throws. Its first six characters pick the field
                        // and the rest is the value, so "018000"+"01" sets mTaiseiaPower to "01".
                        val mainstring = itemString.substring(7)
                        val taiseiastring = mainstring.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        for (mString in taiseiastring) {
                            val mTaiseiaMode = mString.substring(0, 6)
                            val mTaiseiaValue = mString.substring(6)
                            // Items with any other six-character prefix are ignored.
                            when (mTaiseiaMode) {
                                "018000" -> action.mTaiseiaPower = mTaiseiaValue
                                "018100" -> action.mTaiseiaMode = mTaiseiaValue
                                "018200" -> action.mTaiseiaFanspeed = mTaiseiaValue
                                "018300" -> action.mTaiseiaSetpoint = mTaiseiaValue
                                else -> {
                                }
                            }
                        }
                    }

                    if (itemString.startsWith("tmst=")) {
                        // Values are assigned by position, and a seventh or later value is
                        // ignored. For example, "tmst=4,2100,2500" sets mode "4", heat "2100" and
                        // cool "2500".
                        var counter = 0
                        itemString.substring(5).split("[,.]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().forEach {
                            when(counter) {
                                0-> action.mThermoMode = it
                                1-> action.mThermoHeatTemp = it
                                2-> action.mThermoCoolTemp = it
                                3-> action.mThermoSchedule = it
                                4-> action.mThermoFanMode = it
                                5-> action.mThermoOffset = it
                            }
                            counter++
                        }
                        // Power is on for any mode except exactly "0".
                        action.mThermoPower = (action.mThermoMode != "0")
                    }
                }

                var mDevice: Device? = null
                // The device lookup needs both zone and area. A missing name is filled from the
                // device, and the device type is recorded so that the decoder below receives it.
                if (action.mZone != "" && action.mArea != "") {
                    mDevice = DevicesCenter.getInstace().getDeviceByZoneAndArea(action.mZone, action.mArea)
                    if (action.mName == "") {
                        if (mDevice != null) {
                            action.mName = mDevice.name
                        }
                    }
                    if (mDevice != null) action.mActionResult.deviceType = mDevice.type
                } else {
                    // Without a zone and area, a non-empty mGroupID is used only to fill a missing
                    // name from the group.
                    if (action.mGroupID != "") {
                        val mgroup = GroupsCenter.getInstace().getGroupByID(action.mGroupID)
                        if (action.mName == "" && mgroup != null) {
                            action.mName = mgroup.mName
                        }
                    }
                }
                // The whole mActionResult is replaced, but deviceType is read from the old result
                // first, so the type set just above reaches the decoder.
                action.mActionResult = AutomationActionParser
                        .decodeSceneAction(context, actionString, action.mActionResult.deviceType, mDevice)

                // A hue colour action is merged into the preceding switch or hue group action
                if (actionString.contains("hue=")) {
                    // This block looks only at the last parsed action, and runs at most once.
                    // When mParsedActions is empty, no merge happens. A hue
                    // action that merges with nothing is not added to mParsedActions at all.
                    var replaceIndex = 0
                    var isReplace = false
                    if (mParsedActions.size > 0) {
                        // A merge with a switch needs all of these: the previous raw string has
                        // "sw=", the zones match, the previous string has no "tag=", and the hue
                        // action has no brightness of its own. For example, "z=5&sw=on" and
                        // "z=5&hue=120,200" become "z=5&sw=on;z=5&hue=120,200". The join always
                        // uses ";", even on SXML version 2.
                        if (mParsedActions.get(mParsedActions.size - 1).mRawActionString.contains("sw=")) {
                            if (mParsedActions.get(mParsedActions.size - 1).mZone == action.mZone) {
                                if (!mParsedActions.get(mParsedActions.size - 1).mRawActionString.contains("tag=")) {
                                    if (action.mActionResult.hueBrightnessLevel =="") {
                                        action.mActionResult.hueBrightnessLevel = mParsedActions.get(mParsedActions.size - 1).mActionResult.hueBrightnessLevel
                                        action.mRawActionString = mParsedActions.get(mParsedActions.size - 1).mRawActionString + ";" + action.mRawActionString
                                        replaceIndex = mParsedActions.size - 1
                                        isReplace = true
                                    }
                                }
                            }
                        }
                        //group part
                        if (mParsedActions.get(mParsedActions.size - 1).mRawActionString.startsWith("tag=")) {
                            // getGroupByID must find the group here, because the !! throws
                            // otherwise.
                            var tagGroup = GroupsCenter.getInstace().getGroupByID(mParsedActions.get(mParsedActions.size - 1).mActionResult.mGroupID)!!
                            if (tagGroup.mType == "hue") {
                                // The hue action inherits the group action's brightness and raw
                                // string, just as in the switch case above.
                                if (action.mActionResult.hueBrightnessLevel =="") {
                                    action.mActionResult.hueBrightnessLevel = mParsedActions.get(mParsedActions.size - 1).mActionResult.hueBrightnessLevel
                                    action.mRawActionString = mParsedActions.get(mParsedActions.size - 1).mRawActionString + ";" + action.mRawActionString
                                    replaceIndex = mParsedActions.size - 1
                                    isReplace = true
                                }
                            }
                        }
                    }

                    if (isReplace) {
                        // replaceIndex is always the last index, so removing it and appending the
                        // merged action keeps the pair in the same slot.
                        mParsedActions.removeAt(replaceIndex)
                        mParsedActions.add(action)
                    }
                }else {
                    mParsedActions.add(action)
                }
            }

            // mParsedActions must hold at most five entries, since mActionItemViews has only five
            // slots.
            for (i in 0 until mParsedActions.size) {
                val actionName = mActionItemViews[i].findViewById<TextView>(R.id.action_device_name)
                val actionAreaName = mActionItemViews[i].findViewById<TextView>(R.id.action_device_area_text)
                val actionText = mActionItemViews[i].findViewById<TextView>(R.id.action_device_action_text)
                val actionIcon = mActionItemViews[i].findViewById<ImageView>(R.id.icon_image_view)
                val huePic = mActionItemViews[i].findViewById<ImageView>(R.id.shape_hue_status)
                val hueStatusView = mActionItemViews[i].findViewById<View>(R.id.hue_status_block)
                val hueColorView = mActionItemViews[i].findViewById<ImageView>(R.id.hue_color_bg)
                val flavor = FlavorFactory.getFlavorInstance()

                actionAreaName.visibility = if (flavor.isShowAreaType) View.VISIBLE else View.GONE
                // The slots are reused across renders, so visibility and state from a previous
                // render are reset per slot before this action is drawn.
                hueStatusView.visibility = View.GONE
                actionText.visibility = View.VISIBLE

                val actionInfo = mParsedActions[i]
                mActionItemViews[i].visibility = View.VISIBLE
                // A device that is not found leaves the icon from the previous render until a
                // branch below sets it.
                val currDevice = DevicesCenter.getInstace().getDeviceByZoneAndArea(actionInfo.mZone, actionInfo.mArea)

                if (currDevice != null) {
                    val currentDeviceType = currDevice.type
                    // Two DIO types use fixed icons, and every other type goes through UIHelper's
                    // mapping.
                    when (currentDeviceType) {
                        "device_type.dio52_do" -> actionIcon.setImageResource(R.drawable.device_dio52_do_m2)
                        "device_type.dio52_di" -> actionIcon.setImageResource(R.drawable.device_dio52_di_m2)
                        else -> actionIcon.setImageResource(UIHelper.mapTypeToDeviceIconResourceID(currDevice))
                    }
                }

                if (actionInfo.mArea != "") {
                    // Apply-scene actions hide the area text but keep its space.
                    if (actionInfo.mActionResult.actionType == EditActionFragment.APPLY_SCENE) {
                        actionAreaName.visibility = View.INVISIBLE
                    } else {
                        actionAreaName.text = UIHelper.getResString(R.string.v2_area) + " " + actionInfo.mArea
                    }
                }

                if (actionInfo.mName != "") {
                    // Names are stored URL-encoded, so "Living%20Room" shows as "Living Room".
                    // URLDecoder also turns "+" into a space.
                    val targetName = URLDecoder.decode(actionInfo.mName, "UTF-8")
                    actionName.text = targetName
                } else {
                    // Without a name, the label is the zone resource plus the number, such as
                    // "Zone 5", or else the decoder's zone text.
                    if (actionInfo.mZone != "") {
                        actionName.text = UIHelper.getResString(R.string.v2_zone) + " " + actionInfo.mZone
                    } else {
                        actionName.text = actionInfo.mActionResult.zone
                    }
                }

                if (actionInfo.mActionResult.actionType == EditActionFragment.APPLY_SCENE) {
                    var scenes = ScenesCenter.getInstace().scenes
                    for (scene in scenes) {
                        // Scene numbers are compared as formatted strings, two digits on SXML
                        // version 2 and five otherwise. If no scene matches, the text and icon
                        // keep whatever they had.
                        val reqSceneNO = if (GlobalInfo.sXML_Version == 2) {
                            actionInfo.mActionResult.sceneNo.toTwoDigitSceneNumber()
                        } else {
                            actionInfo.mActionResult.sceneNo.toFiveDigitSceneNumber()
                        }
                        if (scene.mNo == reqSceneNO) {
                            actionText.text = scene.mName
                            actionIcon.setImageResource(UIHelper.getSceneIconResourceID(scene.mType))
                            break
                        }
                    }
                } else {
                    // True when the raw string has no "hue=" or the decoded hue level is empty.
                    val hueHasNoDimlevel = (!actionInfo.mRawActionString.contains("hue=") || actionInfo.mActionResult.hueHueLevel == "")
                    // This can be true only when the raw string has no "hue=" but a hue level was
                    // decoded. It then also needs a "tag=" raw string whose group has type "hue".
                    // Such an action, like one with both "hue=" and a hue level, falls to the
                    // colour branch at the end.
                    val hueGroupHasDimlevel = hueHasNoDimlevel && actionInfo.mRawActionString.contains("tag=") &&
                            GroupsCenter.getInstace().getGroupByID(actionInfo.mActionResult.mGroupID)?.mType == "hue" && actionInfo.mActionResult.hueHueLevel != ""
                    if (hueHasNoDimlevel && !hueGroupHasDimlevel){
                        // Taiseia actions come first. Power "00" shows switched off, and any other
                        // power shows the mode-specific summary below.
                        if (actionInfo.mTaiseiaPower != null && actionInfo.mTaiseiaPower!!.trim().isNotEmpty()){
                            if (actionInfo.mTaiseiaPower == "00"){
                                actionText.text = context.getString(R.string.v2_ha_action_switch_off)
                            } else {
                                //mode
                                val modeItem = when (actionInfo.mTaiseiaMode) {
                                    "00" -> {
                                        var tmpSetpoint=""
                                        if (currDevice != null) {
                                            // Setpoint and fan speed are hex strings, so "1A"
                                            // shows as 26. With a known device, UIHelper formats
                                            // the degree in that device's unit. Without one, the
                                            // A/C icon is used and °C is appended.
                                            val setpoint = actionInfo.mTaiseiaSetpoint.toInt(16).toString()
                                            tmpSetpoint = UIHelper.getDegreeWithCurrentMeasurementUnit(currDevice, setpoint, resources)
                                        } else {
                                            actionIcon.setImageResource(R.drawable.device_sannet_a_c)
                                            tmpSetpoint = actionInfo.mTaiseiaSetpoint.toInt(16).toString() + resources.getString(R.string.v2_degree_c)
                                        }

                                        var tmpFanSpeed = actionInfo.mTaiseiaFanspeed.toInt(16).toString()
                                        // A fan speed of 0 shows the auto label. Modes "00", "03"
                                        // and "04" do this, while "01" and "02" show the number as
                                        // is.
                                        if (tmpFanSpeed.toInt() == 0) tmpFanSpeed = context.getString(R.string.v2_ha_thermostat_auto)

                                        context.getString(R.string.v2_ha_action_switch_on) + " / " + context.getString(R.string.v2_ha_thermostat_cool) + " / " +
                                                tmpSetpoint + " / " +
                                                context.getString(R.string.v2_ha_upic_control_button_fan_speed)+ " "  +  tmpFanSpeed
                                    }

                                    "01" -> {
                                        var tmpSetpoint=""
                                        if (currDevice != null) {
                                            val setpoint = actionInfo.mTaiseiaSetpoint.toInt(16).toString()
                                            tmpSetpoint = UIHelper.getDegreeWithCurrentMeasurementUnit(currDevice, setpoint, resources)
                                        } else {
                                            actionIcon.setImageResource(R.drawable.device_sannet_a_c)
                                            tmpSetpoint = actionInfo.mTaiseiaSetpoint.toInt(16).toString() + resources.getString(R.string.v2_degree_c)
                                        }
                                        var tmpFanSpeed = actionInfo.mTaiseiaFanspeed.toInt(16).toString()

                                        context.getString(R.string.v2_ha_action_switch_on) + " / " + context.getString(R.string.v2_ha_taiseia_hvac_mode_1) + " / " +
                                                tmpSetpoint + " / " +
                                                context.getString(R.string.v2_ha_upic_control_button_fan_speed)+ " "  +  tmpFanSpeed
                                    }

                                    "02" -> {
                                        var tmpFanSpeed = actionInfo.mTaiseiaFanspeed.toInt(16).toString()
                                        context.getString(R.string.v2_ha_action_switch_on) + " / " + context.getString(R.string.v2_ha_taiseia_hvac_mode_2) + " / " +
                                                context.getString(R.string.v2_ha_upic_control_button_fan_speed)+ " "  +  tmpFanSpeed
                                    }

                                    "03" -> {
                                        var tmpFanSpeed = actionInfo.mTaiseiaFanspeed.toInt(16).toString()
                                        if (tmpFanSpeed.toInt() == 0) tmpFanSpeed = context.getString(R.string.v2_ha_thermostat_auto)
                                        context.getString(R.string.v2_ha_action_switch_on) + " / " + context.getString(R.string.v2_ha_thermostat_auto) + " / " +
                                                context.getString(R.string.v2_ha_upic_control_button_fan_speed)+ " "  +  tmpFanSpeed
                                    }

                                    "04" -> {
                                        var tmpSetpoint=""
                                        if (currDevice != null) {
                                            val setpoint = actionInfo.mTaiseiaSetpoint.toInt(16).toString()
                                            tmpSetpoint = UIHelper.getDegreeWithCurrentMeasurementUnit(currDevice, setpoint, resources)
                                        } else {
                                            actionIcon.setImageResource(R.drawable.device_sannet_a_c)
                                            tmpSetpoint = actionInfo.mTaiseiaSetpoint.toInt(16).toString() + resources.getString(R.string.v2_degree_c)
                                        }
                                        var tmpFanSpeed = actionInfo.mTaiseiaFanspeed.toInt(16).toString()
                                        if (tmpFanSpeed.toInt() == 0) tmpFanSpeed = context.getString(R.string.v2_ha_thermostat_auto)

                                        context.getString(R.string.v2_ha_action_switch_on) + " / " + context.getString(R.string.v2_ha_thermostat_heat) + " / " +
                                                tmpSetpoint + " / " +
                                                context.getString(R.string.v2_ha_upic_control_button_fan_speed)+ " "  +  tmpFanSpeed
                                    }
                                    else -> null
                                }
                                // An unrecognised mode leaves the text from the previous render.
                                if (modeItem != null) actionText.text = modeItem
                            }
                            // continue moves on to the next slot, skipping the generic text and
                            // icon code below. The timing log still runs after the loop.
                            continue
                        } else if (actionInfo.mActionResult.mThermoMode != null && actionInfo.mActionResult.mThermoMode.trim().isNotEmpty()) {
                            //THERMO_START
                            if (actionInfo.mActionResult.actionType == EditActionFragment.GROUP_ACTION){
                                val tmpGroup = GroupsCenter.getInstace().getGroupByID(actionInfo.mActionResult.mGroupID)
                                if (tmpGroup !=null) {
                                    if (tmpGroup.mType == "radiator") {
                                        actionIcon.setImageResource(R.drawable.group_radiator)
                                    } else {
                                        actionIcon.setImageResource(R.drawable.group_thermostat)
                                    }
                                    actionName.text = tmpGroup.mName
                                } else {
                                    actionIcon.setImageResource(R.drawable.group_thermostat)
                                    actionName.text = ""
                                }
                                actionAreaName.text = ""

                                if (!actionInfo.mActionResult.mThermoPower) {
                                    actionText.text = context.getString(R.string.v2_de_status_off)
                                } else {
                                    var modeItem: String? = null
                                    // Fahrenheit comes from the global format, and converCtoF
                                    // receives the raw string in that case.
                                    val isFahrenheit = (GlobalInfo.sTempertureFormat == "F")

                                    // 3=cool, 4=heat, 240=away, 1=auto
                                    when (actionInfo.mActionResult.mThermoMode) {
                                        "1" -> {
                                            var coolInDegree = ""
                                            var heatInDegree = ""
                                            if (isFahrenheit) {
                                                coolInDegree = (ThermostatController.converCtoF(actionInfo.mActionResult.mThermoCoolTemp)).toString() + resources.getString(R.string.v2_degree_f)
                                                heatInDegree = (ThermostatController.converCtoF(actionInfo.mActionResult.mThermoHeatTemp)).toString() + resources.getString(R.string.v2_degree_f)
                                            } else {
                                                // Integer division truncates, so "2150" shows as 21
                                                // °C.
                                                coolInDegree = (actionInfo.mActionResult.mThermoCoolTemp.toInt() / 100).toString() + resources.getString(R.string.v2_degree_c)
                                                heatInDegree = (actionInfo.mActionResult.mThermoHeatTemp.toInt() / 100).toString() + resources.getString(R.string.v2_degree_c)
                                            }

                                            modeItem = context.getString(R.string.v2_ha_thermostat_auto) + " / " +
                                                    coolInDegree + " / " + heatInDegree
                                        }
                                        "3" -> {
                                            var cool = ""
                                            if (isFahrenheit) {
                                                cool = (ThermostatController.converCtoF(actionInfo.mActionResult.mThermoCoolTemp)).toString() + resources.getString(R.string.v2_degree_f)
                                            } else {
                                                cool = (actionInfo.mActionResult.mThermoCoolTemp.toInt() / 100).toString() + resources.getString(R.string.v2_degree_c)
                                            }
                                            modeItem = context.getString(R.string.v2_ha_thermostat_cool) + " / " + cool
                                        }
                                        "4" -> {
                                            if (tmpGroup != null) {
                                                if (tmpGroup.mType == "radiator") {
                                                    val varValue = if (isFahrenheit) {
                                                        (ThermostatController.converCtoF(actionInfo.mActionResult.mThermoHeatTemp)).toString() + resources.getString(R.string.v2_degree_f)
                                                    } else {
                                                        (actionInfo.mActionResult.mThermoHeatTemp.toFloat() / 100).toString() + resources.getString(R.string.v2_degree_c)
                                                    }
                                                    modeItem = context.getString(R.string.v2_ha_thermostat_heat) + " / " + varValue
                                                } else {
                                                    val varValue = if (isFahrenheit) {
                                                        (ThermostatController.converCtoF(actionInfo.mActionResult.mThermoHeatTemp)).toString() + resources.getString(R.string.v2_degree_f)
                                                    } else {
                                                        (actionInfo.mActionResult.mThermoHeatTemp.toInt() / 100).toString() + resources.getString(R.string.v2_degree_c)
                                                    }
                                                    modeItem = context.getString(R.string.v2_ha_thermostat_heat) + " / " + varValue
                                                }
                                            } else {
                                                val varValue = if (isFahrenheit) {
                                                    (ThermostatController.converCtoF(actionInfo.mActionResult.mThermoHeatTemp)).toString() + resources.getString(R.string.v2_degree_f)
                                                } else {
                                                    (actionInfo.mActionResult.mThermoHeatTemp.toFloat() / 100).toString() + resources.getString(R.string.v2_degree_c)
                                                }
                                                modeItem = context.getString(R.string.v2_ha_thermostat_heat) + " / " + varValue
                                            }
                                        }
                                        "240" -> {
                                            var coolInDegree = ""
                                            var heatInDegree = ""
                                            if (isFahrenheit) {
                                                coolInDegree = (ThermostatController.converCtoF(actionInfo.mActionResult.mThermoCoolTemp)).toString() + resources.getString(R.string.v2_degree_f)
                                                heatInDegree = (ThermostatController.converCtoF(actionInfo.mActionResult.mThermoHeatTemp)).toString() + resources.getString(R.string.v2_degree_f)
                                            } else {
                                                coolInDegree = (actionInfo.mActionResult.mThermoCoolTemp.toInt() / 100).toString() + resources.getString(R.string.v2_degree_c)
                                                heatInDegree = (actionInfo.mActionResult.mThermoHeatTemp.toInt() / 100).toString() + resources.getString(R.string.v2_degree_c)
                                            }

                                            modeItem = context.getString(R.string.v2_ha_thermostat_away) + " / " +
                                                    coolInDegree + " / " + heatInDegree
                                        }
                                    }
                                    // Modes other than 1, 3, 4 and 240 leave the text from the
                                    // previous render.
                                    if (modeItem != null) actionText.text = modeItem
                                }
                            } else {
                                // Single thermostats divide as a double, so "2150" becomes "21.5",
                                // and UIHelper then formats it in the device's unit. Without a
                                // device the text is left as it was.
                                if (!actionInfo.mActionResult.mThermoPower) {
                                    actionText.text = context.getString(R.string.v2_de_status_off)
                                } else {
                                    if (currDevice != null) {
                                        var modeItem: String? = null
                                        when (actionInfo.mActionResult.mThermoMode) {
                                            "1" -> {
                                                var cool = ((actionInfo.mActionResult.mThermoCoolTemp.toDouble() / 100)).toString()
                                                var coolInDegree = UIHelper.getDegreeWithCurrentMeasurementUnit(currDevice, cool, resources)
                                                var heat = ((actionInfo.mActionResult.mThermoHeatTemp.toDouble() / 100)).toString()
                                                var heatInDegree = UIHelper.getDegreeWithCurrentMeasurementUnit(currDevice, heat, resources)
                                                modeItem =
                                                    context.getString(R.string.v2_ha_thermostat_auto) + " / " +
                                                            coolInDegree + " / " + heatInDegree
                                            }
                                            "3" -> {
                                                var cool = ((actionInfo.mActionResult.mThermoCoolTemp.toDouble() / 100)).toString()
                                                var coolInDegree = UIHelper.getDegreeWithCurrentMeasurementUnit(currDevice, cool, resources)
                                                modeItem = context.getString(R.string.v2_ha_thermostat_cool) + " / " + coolInDegree
                                            }
                                            "4" -> {
                                                var heat = ((actionInfo.mActionResult.mThermoHeatTemp.toDouble() / 100)).toString()
                                                var heatInDegree = UIHelper.getDegreeWithCurrentMeasurementUnit(currDevice, heat, resources)
                                                modeItem = context.getString(R.string.v2_ha_thermostat_heat) + " / " + heatInDegree
                                            }

                                            "240" -> {
                                                var cool = ((actionInfo.mActionResult.mThermoCoolTemp.toDouble() / 100)).toString()
                                                var coolInDegree = UIHelper.getDegreeWithCurrentMeasurementUnit(currDevice, cool, resources)
                                                var heat = ((actionInfo.mActionResult.mThermoHeatTemp.toDouble() / 100)).toString()
                                                var heatInDegree = UIHelper.getDegreeWithCurrentMeasurementUnit(currDevice, heat, resources)
                                                modeItem = context.getString(R.string.v2_ha_thermostat_away) + " / " +
                                                        coolInDegree + " / " + heatInDegree
                                            }
                                        }
                                        if (modeItem != null) actionText.text = modeItem
                                    }

                                }
                            }
                            //THERMO_END
                            continue
                        } else if (actionInfo.mRawActionString.contains("sw=") && actionInfo.mActionResult.hueHueLevel =="") {
                            // A switch action without a hue level shows the status block. A raw
                            // string ending in "off" shows the shape in the default colour, and
                            // anything else shows the colour image instead.
                            hueStatusView.visibility = View.VISIBLE
                            // The shape view's background must be a GradientDrawable for this
                            // cast.
                            val gradDraw_hueShape = huePic.background as GradientDrawable
                            if (actionInfo.mRawActionString.endsWith("off")) {
                                huePic.visibility = View.VISIBLE
                                hueColorView.visibility = View.GONE
                                gradDraw_hueShape.setColor(ContextCompat.getColor(context, R.color.hue_default_corlor))
                            } else {
                                huePic.visibility = View.GONE
                                hueColorView.visibility = View.VISIBLE
                            }
                        }
                        // An identify action always shows the colour image.
                        if (actionInfo.mRawActionString.contains("identify=")) {
                            hueStatusView.visibility = View.VISIBLE
                            huePic.visibility = View.GONE
                            hueColorView.visibility = View.VISIBLE
                        }

                        var displatString = ""
                        // The decoder's text is split on DELIMITER_CHARACTER and joined with
                        // newlines. When the zone is empty, each piece sets the icon, so the last
                        // piece's icon wins.
                        val actionStrings = actionInfo.mActionResult.actionString.split(AutomationActionParser.DELIMITER_CHARACTER.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        for (s in actionStrings) {
                            displatString += s
                            if (actionInfo.mZone == "") {
                                actionIcon.setImageResource(UIHelper.mapSceneNonDeviceTypeToIconResourceID(context, s))
                            }

                            // !== compares identity with the last array element, so a newline is
                            // added after every piece except the last, even when pieces repeat.
                            if (s !== actionStrings[actionStrings.size - 1]) {
                                displatString += "\n"
                            }
                        }

                        //EXTERNAL OUTPUT - START
                        if (actionInfo.mActionResult.actionType == EditActionFragment.EXTERNAL_OUTPUT) {
                            // External output overrides the icon. Zone "97" is labelled 2, and any
                            // other zone 1.
                            actionIcon.setImageResource(R.drawable.device_external_output)
                            if (actionInfo.mZone == "97") actionName.text = context.getString(R.string.v2_ha_action_external_output) + " 2"
                            else actionName.text = context.getString(R.string.v2_ha_action_external_output) + " 1"
                        }
                        //EXTERNAL OUTPUT - END
                        if (displatString == EditActionFragment.DOOR_LOCK_RULE) actionIcon.setImageResource(R.drawable.device_doorlock_lock)

                        if (actionInfo.mActionResult.actionType == EditActionFragment.GROUP_ACTION) {
                            val tmpGroup = GroupsCenter.getInstace().getGroupByID(actionInfo.mActionResult.mGroupID)
                            if (tmpGroup != null) {
                                // Group types not listed keep the icon set earlier. The name comes
                                // from the group, or is blanked when the group is not found.
                                when(tmpGroup.mType) {
                                    "dimmer" -> actionIcon.setImageResource(R.drawable.group_dimmer)
                                    "switch" -> actionIcon.setImageResource(R.drawable.group_switch)
                                    "radiator" -> actionIcon.setImageResource(R.drawable.group_radiator)
                                    "hue" -> actionIcon.setImageResource(R.drawable.group_hue)
                                    "thermostat" -> actionIcon.setImageResource(R.drawable.group_thermostat)
                                    "shutter" -> actionIcon.setImageResource(R.drawable.group_shutter)
                                }
                                actionName.text = tmpGroup.mName
                            } else {
                                actionName.text = ""
                            }
                        }
                        // Set last, so it replaces any text from earlier in this slot.
                        actionText.text = displatString
                    } else {
                        // The colour branch shows brightness as a percentage, such as "80%",
                        // beside a coloured shape.
                        actionText.text = actionInfo.mActionResult.hueBrightnessLevel + "%"
                        hueStatusView.visibility = View.VISIBLE
                        huePic.visibility = View.VISIBLE
                        hueColorView.visibility = View.GONE
                        val gradDraw_hueShape = huePic.background as GradientDrawable

                        if (actionInfo.mActionResult.hueHueLevel == "ctemp") {
                            // In ctemp mode the saturation level holds the colour temperature
                            // value, and 10^6 divided by it, rounded, goes to temptoRGB. For
                            // example, 250 gives 4000. The RGB result is turned into HSV and then
                            // into a colour.
                            val ctemp = Integer.valueOf(actionInfo.mActionResult.hueSaturationLevel)
                            val colorRGB = UIHelper.temptoRGB(Math.round(Math.pow(10.0, 6.0) / ctemp).toDouble())
                            val hueColorHSV = FloatArray(3)
                            Color.RGBToHSV(colorRGB[0].toInt(), colorRGB[1].toInt(), colorRGB[2].toInt(), hueColorHSV)
                            gradDraw_hueShape.setColor(Color.HSVToColor(hueColorHSV))
                        } else {
                            val hueColorRGB: FloatArray
                            // The hue is mapped by UIHelper, saturation is the parsed hue= value
                            // over 254 (so 127 gives 0.5), and value is fixed at 1. This reads
                            // mSaturationValue from the hue= field, not from the decoder result.
                            hueColorRGB = floatArrayOf(UIHelper.mapHueValueToColor(actionInfo.mActionResult.hueHueLevel.toInt()),
                                    actionInfo.mSaturationValue.toInt().toFloat() / 254, 1.toFloat())
                            gradDraw_hueShape.setColor(Color.HSVToColor(hueColorRGB))
                        }

                        // Hue group actions always use the group hue icon and clear the area,
                        // taking the name from the group when it is found.
                        if (actionInfo.mActionResult.actionType == EditActionFragment.GROUP_ACTION) {
                            val tmpGroup = GroupsCenter.getInstace().getGroupByID(actionInfo.mActionResult.mGroupID)
                            actionIcon.setImageResource(R.drawable.group_hue)
                            if (tmpGroup != null) actionName.text = tmpGroup.mName
                            actionAreaName.text = ""
                        }
                    }
                }
            }
        }

        val endTime = System.currentTimeMillis()
        // The same ms-to-secs logging as in onCreateView.
        LogUtils.w("climax.4secure", "[ActionDisplayFragment][updateActionViews] time used = " + (endTime - startTime).toDouble() / 1000 + " secs")
    }

    /**
     * GONE removes the slot from layout, so the visible slots close up with no gaps.
     */
    fun hideAllActionViews() {
        for (i in 0 until NUM_MAX_ACTIONS) {
            mActionItemViews[i].visibility = View.GONE
        }
    }

    /**
     * Only long-click, and therefore delete, is toggled here. The short click to edit is gated by
     * mEditable inside its listener.
     */
    fun setActionItemsClickable(clickable: Boolean) {
        for (i in 0 until NUM_MAX_ACTIONS) {
            mActionItemViews[i].isLongClickable = clickable
        }
    }

    /**
     * Counts the entries the user would see, with a hue token counting together with the token
     * before it, so "A;H;B" gives 2. The hue check reads mActionString, which is what the only
     * caller passes. Unlike removeActionByIndex, this grouping runs for either delimiter.
     */
    private fun numberOfActions(actionString: String): Int {
        val GSSplitFlag = if (GlobalInfo.sXML_Version == 2) " " else ";"

        var actionsArray = ArrayList<String>()
        var actionsArray_pre = actionString.split(GSSplitFlag.toRegex()).filter { it.isNotEmpty() }.toTypedArray()

        // A hue colour action counts together with the action before it
        if (mActionString.contains("hue=")) {
            var allActions = ArrayList<String>()
            for (index in actionsArray_pre.indices) {
                if (actionsArray_pre[index].contains("hue=")) {
                    allActions.add(actionsArray_pre[index - 1] + ";" + actionsArray_pre[index] + ";")
                    allActions.remove(actionsArray_pre[index - 1] + ";")
                } else {
                    if (actionsArray_pre[index] != "")
                        allActions.add(actionsArray_pre[index] + ";")
                }
            }
            actionsArray_pre = allActions.toTypedArray()
        }
        return actionsArray_pre.size
    }

    /**
     * mHueDimMax ends one past the last index whose raw string holds "hue=", or 0 if there is
     * none. mHueDimCurrent is the last index whose raw string equals value, or 0. The result is
     * false only when the two are equal. For example, with [A, B+hue, C], value C at index 2 gives
     * false and value A gives true.
     */
    private fun isNotHueDimlevel(value: String): Boolean {
        var mHueDimMax = 0
        var mHueDimCurrent = 0

        for (i in 0 until mParsedActions.size) {
            if (mParsedActions.get(i).mRawActionString.contains("hue=")) {
                mHueDimMax = i + 1
            }
            if (mParsedActions.get(i).mRawActionString == value) {
                mHueDimCurrent = i
            }
        }

        if (mHueDimCurrent == mHueDimMax)  {
            return false
        }

        return true
    }

    companion object {
        /**
         * Sets the flag on the new instance before it is attached, so it is in place when the
         * editor is first launched.
         */
        fun newInstance(showApplyScene: Boolean = true): ActionDisplayFragment {
            val instance = ActionDisplayFragment()
            instance.mShowApplyScene = showApplyScene
            return instance
        }

        /**
         * The two request codes differ, so onActivityResult can tell an add result from an edit
         * result.
         */
        val ADD_NEW_ACTION_ACTIVITY_REQUEST = 500
        val EDIT_CURRENT_ACTION_ACTIVITY_REQUEST = 600
    }
}
