/*
 * Shows one category of device groups in a scrolling list, with per-row on/off, level and shutter
 * controls and dialogs for creating, renaming and deleting groups. onCreateView uses mType to pick
 * the group list from GroupsCenter, gives it to ListAdapter, and registers a listener that
 * re-reads the list and rebinds all rows after every successful data update. Each row is drawn
 * from a TagGroup record kept in TagGroupsDatabaseHandler under the current MAC id, user id and
 * group id, and the record is created with defaults the first time a group is bound. After a group
 * is added, the bAddGroup and addGroupID pair makes the next successful update open
 * GroupAddDeviceActivity for that group.
 */
package com.garlenex.fourSecure.haTab.group

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.group.TagGroupDB.TagGroup
import com.garlenex.fourSecure.haTab.group.TagGroupDB.TagGroupsDatabaseHandler
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.GroupsCenter

class GroupListFragment : PollingCommandFragment() {
    /**
     * Assigned in onCreateOptionsMenu. The shutter mask's click handler dereferences it with !!,
     * so the options menu must exist before the mask is tapped.
     */
    internal var mMenuItemAddButton: MenuItem? = null
    private var mListEmptyView: View? = null
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: ListAdapter? = null
    /**
     * Assigned in onCreateView before the adapter is attached. Any call to getTagData made earlier
     * throws, because the property is still uninitialised.
     */
    lateinit var mTagDB: TagGroupsDatabaseHandler
    /**
     * Evaluated once, when the fragment is constructed. The radiator row reads
     * GlobalInfo.sTempertureFormat again at bind time instead of using this value.
     */
    internal val mIsTemperatureF = GlobalInfo.sTempertureFormat == "F"
    /**
     * checkMaxGroupNumber compares the current list size plus one against this limit. With 10
     * groups, 10 + 1 > 10, so an eleventh group is refused.
     */
    private val MAX_NUM_GROUPS = 10;
    var mGroups = ArrayList<Group>();
    /**
     * Values outside 0 to 5 match no branch in onCreateView or checkEmptyList. mGroups then stays
     * an empty list, and rows would show only their name.
     */
    var mType: Int = 0//0:switch, 1:dimmer, 2:hue, 3:shutter, 4:radiator, 5:thermostat
    var mPosition: Int = 0
    /**
     * Read together with bAddGroup in the update listener to look up the newly created group.
     */
    var addGroupID : String = ""
    val TAG: String = GroupListFragment::class.java.simpleName

    /**
     * When true, the next successful data update opens the add-device screen for addGroupID, then
     * clears the flag.
     */
    var bAddGroup : Boolean = false

    /**
     * Finds the cached display state for a group. If there is none, it creates a default TagGroup
     * and saves it, so binding a row can write to the database and later binds reuse that record.
     */
    fun getTagData(group: Group): TagGroup {
        var sMacID: String = GlobalInfo.sMacID
        var sUserID: String = GlobalInfo.sUserID

        var tag = mTagDB.getTag(sMacID, sUserID, group.mId)
        if (tag == null) {
            tag = TagGroup(sMacID, sUserID, group.mId)
            mTagDB.addTag(tag)
        }
        return tag
    }
    companion object {
        /**
         * Sets mType before the fragment is attached. onCreateView relies on it to choose which
         * GroupsCenter list to show.
         */
        fun newInstance(type : Int) : GroupListFragment{
            val fragment = GroupListFragment()
            fragment.mType = type
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_group_list, container, false)

        // Needed so that onCreateOptionsMenu is called and the add button is placed in the
        // toolbar.
        setHasOptionsMenu(true)
        mTagDB = TagGroupsDatabaseHandler(this.context)
        mListEmptyView = root.findViewById(R.id.list_empty)
        initShutterControlMask(root)
        // mGroups is replaced by whichever list GroupsCenter returns for this type. checkEmptyList
        // repeats the same selection on every update.
        when(mType) {
            0->{
                mGroups = com.garlenex.fourSecure.models.GroupsCenter.getInstace().getSwitchList()
            }
            1->{
                mGroups = com.garlenex.fourSecure.models.GroupsCenter.getInstace().getDimmerList()
            }
            2->{
                mGroups = com.garlenex.fourSecure.models.GroupsCenter.getInstace().getHueList()
            }
            3->{
                mGroups = com.garlenex.fourSecure.models.GroupsCenter.getInstace().getShutterList()
            }
            4->{
                mGroups = com.garlenex.fourSecure.models.GroupsCenter.getInstace().getRadiatorList()
            }
            5->{
                mGroups = com.garlenex.fourSecure.models.GroupsCenter.getInstace().getThermostaList()
            }
        }
        // The adapter keeps its own reference to the list. Because checkEmptyList later reassigns
        // mGroups, the listener must pass the new reference in through setTyepList.
        mAdapter = ListAdapter(mType, mGroups)
        mRecyclerView = root.findViewById(R.id.recycler_view)
        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)

        mRecyclerView!!.adapter = mAdapter

        // Stored in mGroupsCenterListener, which onResume passes to
        // GroupsCenter.requestDataUpdate, so every successful refresh runs
        // onDataUpdatedSuccessful.
        mGroupsCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                // Runs first because it reloads mGroups from GroupsCenter. The adapter then
                // receives that fresh list before notifyDataSetChanged rebinds every row.
                checkEmptyList()

                mAdapter!!.setTyepList(mType, mGroups)
                mAdapter!!.notifyDataSetChanged()

                if(bAddGroup){
                    var addedGroup = GroupsCenter.getInstace().getGroupByID(addGroupID)
                    addedGroup?.let{
                        val intent = GroupAddDeviceActivity.newIntent(context, it)

                        startNewActivity(false, intent)
                    }
                    // Cleared even when getGroupByID finds no group, so the add-device screen
                    // opens at most once per add.
                    bAddGroup = false;
                }
            }

            // Control-only updates do nothing to the list.
            override fun onDataUpdatedSuccessfulForControl() {

            }

            override fun onDataUpdatedFailed() {
            }
        }
        startPollingGroupsCenterPeriodically(null)

        // Sets the list or empty-view visibility right away, without waiting for the first data
        // update.
        checkEmptyList()

        return root
    }

    var mShutterControlMask: RelativeLayout? = null

    /**
     * Wires the shutter overlay in the fragment layout. Tapping the visible mask makes it
     * INVISIBLE and shows the add menu item again. The up, stop, down and level controls get
     * listeners that hold this fragment.
     */
    private fun initShutterControlMask(v: View) {
        mShutterControlMask = v.findViewById(R.id.shutter_control_mask)
        mShutterControlMask?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (v.visibility == View.VISIBLE) {
                    v.visibility = View.INVISIBLE
                    mMenuItemAddButton!!.isVisible = true

                }
            }
        })

        v.findViewById<Button>(R.id.btn_shutter_up)?.setOnClickListener(ShutterSwitchOnClickListener(this))
        v.findViewById<Button>(R.id.btn_shutter_stop)?.setOnClickListener(ShutterSwitchStopClickListener(this))
        v.findViewById<Button>(R.id.btn_shutter_down)?.setOnClickListener(ShutterSwitchOffClickListener(this))
        // Making the level button non-clickable lets taps on it reach layout_shutter_level, whose
        // listener handles the level change.
        v.findViewById<Button>(R.id.btn_shutter_level).isClickable = false
        v.findViewById<ViewGroup>(R.id.layout_shutter_level)?.setOnClickListener(ShutterLevelClickListener(this))

    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_right_drawer_open_button, menu)
        mMenuItemAddButton = menu.findItem(R.id.add_button)
        // Uses the group-specific icon and always shows the add button. The drawer button from the
        // same menu resource is hidden on the next line.
        mMenuItemAddButton?.let {
            it.setIcon(R.drawable.icon_add_group)
            it.isVisible = true
        }
        menu.findItem(R.id.open_drawer).isVisible = false
    }


    /**
     * The add button opens the create-group dialog and consumes the event. Every other item is
     * passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.add_button) {
            showEnterGroupNameDialog()
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Requests fresh data each time the fragment returns to the foreground, so the listener
     * redraws the list. The request is skipped if onCreateView has not yet set the listener.
     */
    override fun onResume() {
        super.onResume()
        if (mGroupsCenterListener != null) {
            GroupsCenter.getInstace().requestDataUpdate(null, this, mGroupsCenterListener!!, true)
        }
    }

    override fun onPause() {
        super.onPause()

    }

    /**
     * Scales a progress value from 0 to 1535 onto 0 to 254 with integer division. For example, 768
     * × 254 / 1535 gives 127, and 1535 gives 254. Larger inputs such as 1600 compute 264 and are
     * capped at 254.
     */
    private fun mapProgressToHueValue(progress: Int): Int {
        val hueval = progress * 254 / 1535
        return if (hueval > 254) 254 else hueval
    }

    /**
     * Shows the limit dialog and returns false when adding one more group would exceed
     * MAX_NUM_GROUPS.
     */
    private fun checkMaxGroupNumber(): Boolean {
        if (mGroups.size + 1 > MAX_NUM_GROUPS) {
            DialogUtils.showCommonDialog(context, getString(R.string.v2_mg_max_limit_reached))
            return false
        }
        return true
    }

    /**
     * Compares names ignoring case, and only within the current type's list. A group equal to
     * mGroup is exempt, so renaming a group to its own name, or changing only its case, passes.
     * Creating a group named "kitchen" fails if "Kitchen" already exists.
     */
    fun checkNameUnique(groupName: String, mGroup: Group?): Boolean {
        val isNameUnique = mGroups.all { group -> !groupName.equals(group.mName, true) || (mGroup != null && group == mGroup) }
        if (!isNameUnique) {
            DialogUtils.showCommonDialog(context, getString(R.string.v2_mg_name_exists_try_another))
            return false
        }
        return true
    }

    /**
     * Checks the group limit before building the dialog. The dialog is tracked in mDialogs, and
     * the submit listener receives the dialog and the text field so it can read the name and close
     * the dialog.
     */
    fun showEnterGroupNameDialog() {
        if (!checkMaxGroupNumber()) {
            return
        }
        val builder = AlertDialog.Builder(context)
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_create_group, null)
        val groupNameEditText = dialogView.findViewById<EditText>(R.id.group_name_edit_text)
        val submitButton = dialogView.findViewById<Button>(R.id.submit_button)
        val cancelButton = dialogView.findViewById<Button>(R.id.cancel_button)

        builder.setView(dialogView)
        val dlg = builder.create()
        dlg.setCancelable(true)
        dlg.setCanceledOnTouchOutside(true)
        mDialogs.add(dlg)
        dlg.show()

        submitButton.setOnClickListener(EnterGroupNameSubmitListener(this, dlg, groupNameEditText))
        cancelButton.setOnClickListener(EnterGroupNameCancelListener(dlg))
    }

    /**
     * Reuses the create-group layout, with the current name filled in and the title changed to
     * rename. No limit check is made, because renaming does not change the number of groups.
     */
    fun showRenameGroupNameDialog(group :Group  ) {
        val builder = AlertDialog.Builder(context)
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_create_group, null)
        val groupNameEditText = dialogView.findViewById<EditText>(R.id.group_name_edit_text)
        val submitButton = dialogView.findViewById<Button>(R.id.submit_button)
        val cancelButton = dialogView.findViewById<Button>(R.id.cancel_button)

        groupNameEditText.setText( group.mName )
        dialogView.findViewById<TextView>(R.id.title).setText( R.string.v2_ha_group_rename )

        builder.setView(dialogView)
        val dlg = builder.create()
        dlg.setCancelable(true)
        dlg.setCanceledOnTouchOutside(true)
        mDialogs.add(dlg)
        dlg.show()

        submitButton.setOnClickListener(RenameGroupSubmitListener(this, dlg, groupNameEditText, group))
        cancelButton.setOnClickListener(RenameGroupCancelListener(dlg))
    }

    /**
     * Reloads mGroups for the current type, then shows either the list or the empty view. The
     * views are dereferenced with !!, so this must run only after onCreateView has assigned them.
     */
    private fun checkEmptyList() {

        when(mType) {
            0->{
                mGroups = com.garlenex.fourSecure.models.GroupsCenter.getInstace().getSwitchList()
            }
            1->{
                mGroups = com.garlenex.fourSecure.models.GroupsCenter.getInstace().getDimmerList()
            }
            2->{
                mGroups = com.garlenex.fourSecure.models.GroupsCenter.getInstace().getHueList()
            }
            3->{
                mGroups = com.garlenex.fourSecure.models.GroupsCenter.getInstace().getShutterList()
            }
            4->{
                mGroups = com.garlenex.fourSecure.models.GroupsCenter.getInstace().getRadiatorList()
            }
            5->{
                mGroups = com.garlenex.fourSecure.models.GroupsCenter.getInstace().getThermostaList()
            }
        }
        if (mGroups.size > 0) {
            mRecyclerView!!.visibility = View.VISIBLE
            mListEmptyView!!.visibility = View.GONE
        } else {
            mRecyclerView!!.visibility = View.GONE
            mListEmptyView!!.visibility = View.VISIBLE
        }

    }

    /**
     * Holds its own type and list, which shadow the fragment's fields. As an inner class it can
     * reach getTagData, resources and the fragment's dialogs.
     */
    inner class ListAdapter(private var mGroupType: Int, private var mGroups: ArrayList<Group>) : RecyclerView.Adapter<ListRowViewHolder>() {
        /**
         * Gives the listener classes, which receive the adapter, a way to reach the owning
         * fragment.
         */
        val fragment: GroupListFragment get() = this@GroupListFragment

        /**
         * Only swaps the type and list references. The caller must call notifyDataSetChanged to
         * redraw the rows.
         */
        fun setTyepList(type: Int, mGrp:ArrayList<Group>){
            mGroupType = type
            mGroups = mGrp
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListRowViewHolder {
            val listRowView = LayoutInflater.from(activity).inflate(R.layout.group_list_row, parent, false)
            return ListRowViewHolder(listRowView)
        }

        /**
         * Row views are recycled, so every type-specific control is hidden first and only the ones
         * for mGroupType are shown again. Values come from the group's TagGroup record rather than
         * from the Group itself.
         */
        override fun onBindViewHolder(holder: ListRowViewHolder, p: Int) {
            val group: Group = mGroups[p]
            var tag : TagGroup = getTagData(group)

            holder.mNameTextView.text = group.mName
            holder.mSwitchOffButton.visibility = View.GONE
            holder.mSwitchOnButton.visibility = View.GONE
            holder.mDimmerOffButton.visibility = View.GONE
            holder.mDimmerOnButton.visibility = View.GONE
            holder.mDimmerOnColor.visibility = View.GONE
            holder.mDimmerLevelTextView.visibility = View.GONE
            holder.mShutterBlock.visibility = View.GONE
            holder.mRadiatorHeatTextView.visibility = View.GONE
            holder.mThermoModeImage.visibility = View.GONE

            when (mGroupType) {
                0 -> {//Switch
                    holder.mImageView.setImageResource(R.drawable.group_switch)
                    holder.mSwitchOffButton.visibility = View.VISIBLE
                    holder.mSwitchOnButton.visibility = View.VISIBLE
                }
                1 -> {//Dimmer
                    holder.mImageView.setImageResource(R.drawable.group_dimmer)
                    holder.mDimmerOffButton.visibility = View.VISIBLE
                    holder.mDimmerOnButton.visibility = View.VISIBLE
                    holder.mDimmerLevelTextView.visibility = View.VISIBLE
                    // The stored dimmer value is a step that is multiplied by ten, so "7" is shown
                    // as "70%".
                    holder.mDimmerLevelTextView.text = (tag.dimmer.toInt()*10).toString()+"%"
                }
                2 -> {//hue
                    holder.mImageView.setImageResource(R.drawable.group_hue)
                    holder.mDimmerOffButton.visibility = View.VISIBLE
                    holder.mDimmerOnButton.visibility = View.VISIBLE
                    holder.mDimmerOnColor.visibility = View.VISIBLE

                    val background: GradientDrawable = holder.mDimmerOnColor.getBackground() as GradientDrawable

                    // In colour mode, a non-empty hue_color is used directly as an ARGB integer,
                    // and 0 selects the default orange.
                    if(tag.hue_color.length > 0 && tag.hue_hue != "ctemp") {
                        if (tag.hue_color.toInt() == 0) {
                            background.setColor(Color.parseColor("#FFA757"));
                        } else
                            background.setColor(tag.hue_color.toInt());

                    }else {
                        // Temperature mode, or an empty colour, falls back to orange when
                        // hue_color is empty or 0. Otherwise, for example, hue_sat 250 gives
                        // 1,000,000 / 250 = 4000 K. That temperature is turned into RGB, converted
                        // to HSV and back, which yields an opaque colour.
                        if (tag.hue_color.isEmpty() || tag.hue_color.toInt() == 0) {
                            background.setColor(Color.parseColor("#FFA757"));
                        } else {
                            // hue_sat holds the colour temperature in mired; convert to kelvin
                            val sat  = tag.hue_sat.toInt()
                            val temp = Math.pow(10.0, 6.0)
                            val tempFinal = Math.round(temp / sat).toDouble()
                            val T = tempFinal

                            val data = UIHelper.temptoRGB(T)
                            val hsv = FloatArray(3)
                            Color.RGBToHSV( data[0].toInt(), data[1].toInt(), data[2].toInt(), hsv)
                            background.setColor(Color.HSVToColor(hsv));
                        }
                    }

                    holder.mDimmerLevelTextView.visibility = View.VISIBLE
                    holder.mDimmerLevelTextView.text = (tag.hue_bright.toInt()*10).toString()+"%"

                }
                3 -> {//shutter
                    holder.mImageView.setImageResource(R.drawable.group_shutter)
                    holder.mShutterBlock.visibility = View.VISIBLE
                    // Same ×10 scaling as dimmer and hue brightness, so a stored "4" is shown as
                    // "40%".
                    holder.mShutterLevelTextView.setText((tag.shutter.toInt()*10).toString()+"%")
                }
                4 -> {//Radiator
                    holder.mImageView.setImageResource(R.drawable.group_radiator)
                    holder.mSwitchOffButton.visibility = View.VISIBLE
                    holder.mSwitchOnButton.visibility = View.VISIBLE
                    holder.mRadiatorHeatTextView.visibility = View.VISIBLE
                    val unit = if (GlobalInfo.sTempertureFormat == "F") resources.getString(R.string.v2_degree_f)  else resources.getString(R.string.v2_degree_c)
                    // The radiator value is stored in hundredths, so "2150" is shown as 21.5
                    // followed by the °F or °C unit chosen from the global setting.
                    holder.mRadiatorHeatTextView.text = (tag.radiator.toFloat() / 100).toString()+unit
                }
                5 -> {//Thermostat
                    holder.mImageView.setImageResource(R.drawable.group_thermostat)
                    holder.mSwitchOffButton.visibility = View.VISIBLE
                    holder.mSwitchOnButton.visibility = View.VISIBLE
                    holder.mThermoModeImage.visibility = View.VISIBLE
                    // Modes "0" to "3" select auto, cool, heat and away icons. Any other value
                    // leaves whatever drawable the recycled view last held.
                    when(tag.thermostat_mode) {
                        "0" -> holder.mThermoModeImage.setImageDrawable(resources.getDrawable(R.drawable.icon_group_hvac_auto))
                        "1" -> holder.mThermoModeImage.setImageDrawable(resources.getDrawable(R.drawable.icon_group_hvac_cool))
                        "2" -> holder.mThermoModeImage.setImageDrawable(resources.getDrawable(R.drawable.icon_group_hvac_heat))
                        "3" -> holder.mThermoModeImage.setImageDrawable(resources.getDrawable(R.drawable.icon_group_hvac_away))
                    }
                }
            }
            // New listeners are attached on every bind, each holding this adapter and the bound
            // group, so recycled rows never act on a previous group.
            holder.mRoot.setOnLongClickListener(GroupItemLongClickListener(this, group))
            holder.mRoot.setOnClickListener(GroupItemClickListener(this, group))
            holder.mSwitchOffButton.setOnClickListener(GroupTurnOffClickListener(this, group))
            holder.mSwitchOnButton.setOnClickListener(GroupTurnOnClickListener(this, group))
            holder.mDimmerOffButton.setOnClickListener(GroupDimmerOffClickListener(this, group))
            holder.mDimmerOnButton.setOnClickListener(GroupLevelOnClickListener(this, group))

            // The shutter sub-buttons are made non-clickable so their taps fall through to
            // mShutterBlock. Its listener also receives the bind-time position.
            holder.mUpButton.isClickable = false
            holder.mDownButton.isClickable = false
            holder.mShutterButton.isClickable = false
            holder.mStopButton.isClickable = false
            holder.mShutterBlock.setOnClickListener(GroupShutterClickListener(this, p ,group))
        }

        override fun getItemCount(): Int {
            return mGroups.size
        }

        /**
         * Offers rename and delete as a list. The click listener gets the chosen index, which is 0
         * for rename and 1 for delete in this array order.
         */
        fun showRenameOrDeleteDialog(group: Group) {
            val builder = AlertDialog.Builder(context, R.style.AlertDialogStyle)
            builder.setItems(arrayOf<CharSequence>(UIHelper.getResString(R.string.v2_ha_group_rename),
                    UIHelper.getResString(R.string.v2_delete)), RenameOrDeleteClickListener(this, group))
            val dialog = builder.create()
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            mDialogs!!.add(dialog)
            dialog.show()
        }

        /**
         * Builds a confirmation with no title and OK/Cancel labels. DeleteGroupAction, holding
         * this adapter and the group, is handed to DialogUtils to perform the deletion.
         */
        fun showDeleteGroupDialog(group: Group) {
            val title :String? = null
            val posBtn  = getString(R.string.v2_ok)
            val negBtn  = getString(R.string.v2_cancel)
            val message = getString(R.string.v2_mg_confirm_delete)

            DialogUtils.showCommonDialog(context, title, posBtn, negBtn, message,  DeleteGroupAction(this, group))
        }
    }
    /**
     * Looks up each row's child views once, when the row is inflated, so binding only sets their
     * state. mRoot is the same view as itemView.
     */
    inner class ListRowViewHolder(mRoot: View) : RecyclerView.ViewHolder(mRoot) {
        var mRoot: View
         var mNameTextView: TextView
         var mImageView: ImageView

         var mSwitchOffButton: Button
         var mSwitchOnButton: Button

        var mDimmerOffButton: Button
         var mDimmerOnButton : ImageView
         var mDimmerOnColor : ImageView
         var mDownButton : Button
         var mStopButton : Button
         var mUpButton : Button
         var mDimmerLevelTextView: TextView
         var mRadiatorHeatTextView: TextView

        var mThermoModeImage: ImageView

        var mShutterButton : Button
         var mShutterBlock : View
         var mShutterLevelTextView: TextView

        /**
         * Every id must exist in group_list_row. The fields are non-null, so a missing view makes
         * construction throw.
         */
        init {
            this.mRoot = mRoot
            mNameTextView = itemView.findViewById(R.id.group_name_text_view)
            mImageView = itemView.findViewById(R.id.group_icon_image_view)
            mSwitchOffButton  = itemView.findViewById(R.id.switch_off)
            mSwitchOnButton  = itemView.findViewById(R.id.switch_on)
            mDimmerOffButton = itemView.findViewById(R.id.dimmer_off)
            mDimmerOnButton = itemView.findViewById(R.id.dimmer_on)
            mDimmerOnColor  = itemView.findViewById(R.id.dimmer_on_color)
            mDownButton = itemView.findViewById(R.id.btn_shutter_down)
            mStopButton = itemView.findViewById(R.id.btn_shutter_stop)
            mUpButton = itemView.findViewById(R.id.btn_shutter_up)

            mDimmerLevelTextView  = itemView.findViewById(R.id.dimmer_level)
            mRadiatorHeatTextView  = itemView.findViewById(R.id.radiator_heat)
            mThermoModeImage  = itemView.findViewById(R.id.thermo_mode_image)
            mShutterButton  = itemView.findViewById(R.id.btn_shutter_cur)
            mShutterBlock   = itemView.findViewById(R.id.btn_shutter_block)
            mShutterLevelTextView   = itemView.findViewById(R.id.shutter_level)
        }
    }
}
