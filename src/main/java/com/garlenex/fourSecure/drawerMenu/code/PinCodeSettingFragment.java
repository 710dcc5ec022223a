/*
 * Fetches the panel's PIN code entries over REST, keeps them in one list and shows only the
 * selected area's entries in a RecyclerView, below a header row and an area-picker row. The
 * selected area is held both as a string (AreaClicked) and as an int (mCurrentAreaShown). It
 * changes through a spinner when the panel has three or more areas, or through tabs in the second
 * list row, which stays visible only for exactly two areas. Each area change or reload first
 * reports the previous rows as removed using mPreviousSize, then recounts and reports the new rows
 * as inserted. The add and remove menu items, and a tap on a row, open separate activities, and
 * returning from any of them triggers a full reload.
 */
package com.garlenex.fourSecure.drawerMenu.code;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.AreaSpinnerAdapter;
import com.garlenex.fourSecure.models.PanelCenter;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PinCodeSettingFragment extends CommandFragment {

    private RecyclerView mRecyclerView;
    private PincodeSettingAdapter mAdapter;

    /**
     * All entries kept after the load filter, across every area; the adapter derives the current
     * area's subset from it each time it needs one.
     */
    private ArrayList<PincodeSettings> mSettings = new ArrayList<>();
    private ArrayList<PincodeSettings> mAreaSelect = new ArrayList<>();
    /**
     * Number of data rows last reported as inserted; each area change or reload reports this many
     * rows removed at position 2 before inserting the new count.
     */
    private int mPreviousSize = 0;
    /**
     * Data-row count for the selected area; getItemCount adds 2 for the header and area-picker
     * rows.
     */
    private int mPincodeListLength;
    /**
     * ROW_TYPE_DATA (2) is also passed as the start position of the notifyItemRange calls, which
     * matches the position of the first data row.
     */
    static int ROW_TYPE_SECTION_HEADER = 1;
    static int ROW_TYPE_DATA = 2;
    /**
     * Request codes for the add/edit and remove activities; onActivityResult reloads on either.
     */
    static int ADD_OK = 1;
    static int REMOVE_OK = 0;
    private MenuItem mMenuAddButton;
    private MenuItem mMenuRemoveButton;
    /**
     * Highest PIN code number per area, read from a string resource in onCreateView; it is also
     * the size of the free-number table in doFindAvailableNumber.
     */
    private int mPincodelimit;
    private int requestCode;
    private ArrayList<String> mRemoveNo = new ArrayList<>();
    private String mNewNo;

    /**
     * Area numbers as strings; they are compared against each entry's area field and also form the
     * tab labels.
     */
    private String AREA1 = "1"; /**default value is area 1 shown*/
    private String AREA2 = "2";
    private String AREA3 = "3";
    private String AREA4 = "4";
    private String AREA5 = "5";
    /**
     * Selected area as a string, matched against getArea() in every filter; each selection path
     * keeps it equal to mCurrentAreaShown.
     */
    private String AreaClicked = AREA1;
    private int mCurrentAreaShown;
    /**
     * Callback that receives the 1-based area number after each selection change.
     */
    public interface AreaChangedListener {
        void onAreaChanged(int area);
    }
    private ArrayList<AreaChangedListener> mAreaChangedListeners;
    /**
     * Tab views of the area-picker row, paired with 1-based area numbers; rebuilt each time that
     * row is bound.
     */
    private ArrayList<AreaTextview> mAreas = null;

    /**
     * Pairs a tab view with the area it selects.
     */
    static class AreaTextview {
        public TextView mTextview;
        public int mArea;

        public AreaTextview(int i, TextView t) {
            mTextview = t;
            mArea = i;
        }
    }

    public static PinCodeSettingFragment newInstance() { return new PinCodeSettingFragment(); }

    /**
     * Builds the list and the area spinner, sets the per-area limit, then starts the fetch; until
     * the response arrives the adapter reports two rows, because mPincodeListLength is still 0.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pin_code_setting, container, false);

        initAreaSpinnerBlock(view);

        mRecyclerView = view.findViewById(R.id.recycler_view);

        mAdapter = new PincodeSettingAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        /**default value is area 1 shown*/
        mCurrentAreaShown = 1;
        // The limit resource depends on the SXML version; parseInt requires the resource to be a
        // plain decimal integer.
        if (GlobalInfo.INSTANCE.getSXML_Version() == 2)
            mPincodelimit = Integer.parseInt(UIHelper.INSTANCE.getResString(R.string.pincodelimitm));
        else
            mPincodelimit = Integer.parseInt(UIHelper.INSTANCE.getResString(R.string.pincodelimit));

        mAreaChangedListeners = new ArrayList<>();

        // checkMaxPincodeNumber tolerates a null mMenuAddButton, in case the response arrives
        // before onCreateOptionsMenu.
        setHasOptionsMenu(true);
        doGetPinCodeSettings();

        return view;
    }

    /**
     * Keeps references to the add and remove items so that checkMaxPincodeNumber can enable or
     * grey out the add item.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_add_remove_button, menu);
        mMenuAddButton = menu.findItem(R.id.add_button);
        mMenuAddButton.setIcon(R.drawable.icon_add_g);
        mMenuAddButton.setVisible(true);
        mMenuRemoveButton = menu.findItem(R.id.remove_button);
        mMenuRemoveButton.setIcon(R.drawable.icon_delete_g);
        mMenuRemoveButton.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_button) {
            // Add picks the lowest free number within the selected area and passes it, with the
            // area, to PinCodeAddActivity. For example, with numbers 1, 2 and 4 in use it passes
            // "3". An empty string is passed when every number up to the limit is taken.
            mNewNo = doFindAvailableNumber(doShowAreaPick(mSettings, AreaClicked));
            Intent AddIntent = new Intent();
            AddIntent.setClass(getActivity(), PinCodeAddActivity.class);
            AddIntent.putExtra("area", AreaClicked);
            AddIntent.putExtra("no", mNewNo);
            requestCode = ADD_OK;
            startActivityForResult(AddIntent, requestCode);
            return true;
        }
        else if (item.getItemId() == R.id.remove_button) {
            // Remove hands over only the selected area's entries, so the remove screen lists just
            // those.
            ArrayList<PincodeSettings> mShownPincodes = doShowAreaPick(mSettings,AreaClicked);
            Intent RemoveIntent = new Intent();
            RemoveIntent.setClass(getActivity(), PinCodeRemoveActivity.class);
            RemoveIntent.putExtra("array",mShownPincodes);
            RemoveIntent.putExtra("area", AreaClicked);
            requestCode = REMOVE_OK;
            startActivityForResult(RemoveIntent, requestCode);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the area spinner only for panels with three or more areas; smaller panels use the tab
     * row inside the list instead.
     */
    private void initAreaSpinnerBlock(View v) {
        final int totalNumberOfAreas =
                PanelCenter.Companion.getInstace().getPanel().getMNumberOfAreas();
        if (totalNumberOfAreas < 3) {
            return;
        }

        View spinnerBlock = v.findViewById(R.id.area_spinner_block);
        Spinner spinner = v.findViewById(R.id.area_spinner);

        ArrayList<String> areas = new ArrayList<>();
        for (int i = 0; i < totalNumberOfAreas; i++) {
            // Labels read "<area word> N", with N counting from 1.
            areas.add(String.format(Locale.getDefault(), "%s %d", getString(R.string.v2_area), (i + 1)));
        }

        AreaSpinnerAdapter areaSpinnerAdapter = new AreaSpinnerAdapter(requireContext(),
                R.layout.spinner_text, android.R.id.text1, areas);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The old area's rows are reported gone before the count changes, starting at
                // position 2 where data rows begin.
                if (mPreviousSize != 0) {
                    mAdapter.notifyItemRangeRemoved(ROW_TYPE_DATA, mPreviousSize);
                }

                String str = areas.get(position);
                // Recovers the area number from the label's second space-separated token, e.g.
                // "Area 3" gives 3.
                int area = Integer.parseInt(str.split(" ")[1]);

                mCurrentAreaShown = area;
                AreaClicked = String.valueOf(mCurrentAreaShown);

                mPincodeListLength = doGetAreaSize(mSettings, AreaClicked);
                mPreviousSize = mPincodeListLength;

                // Re-evaluates the add button against the new area's count.
                checkMaxPincodeNumber();

                for (AreaChangedListener listener : mAreaChangedListeners) {
                    listener.onAreaChanged(mCurrentAreaShown);
                }

                /**When we have pincode in the pick area, then show pincode names to user, else update header*/
                mAdapter.notifyItemRangeInserted(ROW_TYPE_DATA, mPincodeListLength);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spinner.setAdapter(areaSpinnerAdapter);
        spinnerBlock.setVisibility(View.VISIBLE);
    }

    /**
     * Requests all PIN entries with an empty JSON body and rebuilds mSettings from the "data"
     * array; the error listener adds no handling of its own.
     */
    private void doGetPinCodeSettings() {
        JSONObject jReq = new JSONObject();
        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_PIN_CODE(), GlobalInfo.INSTANCE.getSToken(), jReq, new VolleyResponseListener(this, true) {
            @Override
            public void onResponseExecute(JSONObject response, CommandFragment command) {
                if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)){
                    try {
                        PinCodeSettingFragment f=(PinCodeSettingFragment) command;
                        // The list is cleared and the old rows are reported removed before
                        // parsing, so a JSONException partway through leaves only the entries
                        // parsed so far.
                        f.mSettings.clear();
                        // Only the selected area's rows are on screen.
                        mAdapter.notifyItemRangeRemoved(ROW_TYPE_DATA, mPreviousSize);
                        JSONArray array = response.getJSONArray("data");
                        if (array != null && array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jSubObject = array.getJSONObject(i);
                                PincodeSettings mData = new PincodeSettings();

                                // Every field is read as a string; getString throws JSONException
                                // for a missing key, which ends the loop.
                                mData.setArea(jSubObject.getString("area"));
                                mData.setNo(jSubObject.getString("no"));
                                mData.setUserName(jSubObject.getString("user_name"));
                                mData.setUserCode(jSubObject.getString("user_code"));
                                mData.setLatch(jSubObject.getString("latch"));

                                // Entries numbered above the limit, or with an empty user name,
                                // are dropped; with a limit of 10, for example, entry number 11 is
                                // skipped. The number must parse as an integer.
                                if (Integer.parseInt(mData.getNo()) <= mPincodelimit && !mData.getUserName().equals("")){
                                    f.mSettings.add(mData);
                                }
                            }
                        }

                        // Only the selected area's count becomes the row count, inserted from
                        // position 2 where data rows begin.
                        mPincodeListLength = doGetAreaSize(f.mSettings, AreaClicked);
                        mPreviousSize = mPincodeListLength;
                        mAdapter.notifyItemRangeInserted(2, mPincodeListLength);

                    } catch (JSONException e) {
                        Helper.logExecptionStackTrace(e);
                    }

                    // Runs even after a parse failure, so the add button matches whatever was
                    // loaded.
                    checkMaxPincodeNumber();
                }
            }
        }, new VolleyErrorListener(this, true, HomePortalCommands.INSTANCE.getPANEL_PIN_CODE()) {
            @Override
            public void onErrorExecute(VolleyError error, CommandFragment command) {
            }
        }, true, null);
    }

    /**
     * Counts entries whose area string equals the selected area; the result equals
     * doShowAreaPick(...).size().
     */
    private int doGetAreaSize (ArrayList<PincodeSettings> data, String AreaSelected){

        int Icounter = 0;
        for (int i = 0; i < data.size(); i++)
        {
            if ( AreaSelected.equals(data.get(i).getArea()))
            {
                Icounter += 1;
            }
        }
        return Icounter;
    }

    /**
     * Returns a new list of the picked area's entries in load order; the adapter indexes into it,
     * so row order follows the server's order.
     */
    private ArrayList<PincodeSettings> doShowAreaPick (ArrayList<PincodeSettings> data, String PickArea){

        ArrayList<PincodeSettings> mArrayPincodes = new ArrayList<PincodeSettings>();

        for (int i = 0; i < data.size(); i++)
        {
            if (data.get(i).getArea().equals(PickArea))
            {
                mArrayPincodes.add(data.get(i));
            }
        }
        return mArrayPincodes;
    }

    /**
     * Finds the lowest number from 1 to mPincodelimit that the given entries do not use, or
     * returns an empty string when all are used.
     */
    private String doFindAvailableNumber ( ArrayList<PincodeSettings> data ){

        String number="";

        /**unused numbers stay null*/
        Boolean[] nolist = new Boolean[mPincodelimit];

        for (int i = 0; i < data.size(); i++)
        {
            // Number n marks slot n-1, so numbers must lie in 1..mPincodelimit; the load filter
            // already drops larger ones.
            int index = Integer.valueOf(data.get(i).getNo()) - 1;
            nolist[index] = true;
        }

        // The first null slot wins; e.g. with slots for 1, 2 and 4 marked, the result is "3".
        for (int i = 0; i < nolist.length; i++)
        {
            if ( nolist[i] == null )
            {
                number = String.valueOf( i + 1 );
                break;
            }
        }
        return number;
    }

    /**
     * Returns false and disables the add item, greyed by a multiply filter, once the selected area
     * holds mPincodelimit or more entries. Otherwise it enables the item with a white multiply
     * filter, which leaves the icon colours unchanged.
     */
    private Boolean checkMaxPincodeNumber( ){

        Boolean FiftyPincodes = true;
        int pickedListSize = doShowAreaPick(mSettings, AreaClicked).size();

        /**When the pick area has reached the pincode limit, then disable the Add button, else enable it*/
        if ( pickedListSize >= mPincodelimit )
        {
            FiftyPincodes = false;
            if (mMenuAddButton != null) {
                mMenuAddButton.setEnabled(false);
                Drawable icon = mMenuAddButton.getIcon();
                // mutate() keeps the colour filter from spreading to other uses of the same
                // drawable resource.
                icon.mutate();
                icon.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            }
        }
        else
        {
            if (mMenuAddButton != null) {
                mMenuAddButton.setEnabled(true);
                Drawable icon = mMenuAddButton.getIcon();
                icon.mutate();
                icon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            }

        }
        return FiftyPincodes;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes reload from the server whatever the result code, so backing out of a
        // screen also triggers a fetch.
        if ( requestCode == ADD_OK) {
            doGetPinCodeSettings();
        }
        else if ( requestCode == REMOVE_OK ) {
            doGetPinCodeSettings();
        }
    }

    /**
     * Position 0 is the header and position 1 the area tab row; positions from 2 on map, in order,
     * to the selected area's entries.
     */
    public class PincodeSettingAdapter extends RecyclerView.Adapter<PincodeSettingAdapter.ViewHolder> {

        @Override
        public PincodeSettingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                   int viewType) {
            View v;
            // Row 1 shares the data layout and view type with the PIN rows, so its holder can be
            // recycled for a data row and the reverse.
            if (viewType == ROW_TYPE_DATA) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pincode_settings_list_row, parent, false);
                return new ViewHolder(v);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notfication_list_section, parent, false);
                return new ViewHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(final PincodeSettingAdapter.ViewHolder holder, final int position) {

            int dataIndex;
            if(position == 0){
                String s = getContext().getResources().getString(R.string.v2_panel_pincode_setting);
                holder.mHeaderTextView.setText(s);
            }
            else if(position == 1){
                // Row 1 is the area tab row: it is not clickable, and its name and arrow are
                // hidden.
                holder.itemView.setEnabled(false);
                holder.mUserNameTextView.setVisibility(View.GONE);
                holder.mArrowIcon.setVisibility(View.GONE);
                holder.mAreaBlock.setVisibility(View.VISIBLE);

                final int totalNumberOfAreas =
                        PanelCenter.Companion.getInstace().getPanel().getMNumberOfAreas();
                // With three or more areas the spinner takes over, so this row is collapsed to
                // zero size. Data rows restore the size saved in the holder when they are bound.
                if (totalNumberOfAreas == 1 || totalNumberOfAreas > 2) {
                    //The whole View(replace data row of section row) will be removed when displaying 1 or more than 2 areas
                    RecyclerView.LayoutParams layoutParams =
                            (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                    holder.itemView.setVisibility(View.GONE);
                    layoutParams.height = 0;
                    layoutParams.width = 0;
                    holder.itemView.setLayoutParams(layoutParams);
                }

                // All five tab labels are set; updateAreaUI makes only the first N tabs visible.
                String S1 = getContext().getResources().getString(R.string.v2_area) + " " + AREA1;
                String S2 = getContext().getResources().getString(R.string.v2_area) + " " + AREA2;
                String S3 = getContext().getResources().getString(R.string.v2_area) + " " + AREA3;
                String S4 = getContext().getResources().getString(R.string.v2_area) + " " + AREA4;
                String S5 = getContext().getResources().getString(R.string.v2_area) + " " + AREA5;
                holder.mArea1Textview.setText(S1);
                holder.mArea2Textview.setText(S2);
                holder.mArea3Textview.setText(S3);
                holder.mArea4Textview.setText(S4);
                holder.mArea5Textview.setText(S5);

                updateAreaUI(holder.mAreaBlock);
            }
            else{
                // The row at position p shows entry p-2 of the selected area; e.g. position 4
                // shows the third entry.
                if (position == 2 || position < 3) {
                    dataIndex = 0;
                } else {
                    dataIndex = position - 2;
                }

                // Undoes any collapsing done when this holder last showed row 1, using the size
                // captured at creation.
                holder.itemView.setEnabled(true);
                holder.itemView.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams rowParams = holder.itemView.getLayoutParams();
                rowParams.width = holder.mRowWidth;
                rowParams.height = holder.mRowHeight;
                holder.itemView.setLayoutParams(rowParams);
                holder.mUserNameTextView.setVisibility(View.VISIBLE);
                holder.mArrowIcon.setVisibility(View.VISIBLE);
                holder.mAreaBlock.setVisibility(View.GONE);

                // Filters the whole list on every bind; the index stays below the area count
                // because getItemCount is derived from the same count.
                PincodeSettings mData = doShowAreaPick(mSettings, AreaClicked).get(dataIndex);
                String userDataTxt = mData.getUserName();
                holder.mUserNameTextView.setText(userDataTxt);
                // Tapping opens the add screen prefilled with this entry's number, name, code and
                // latch, under ADD_OK, so returning reloads.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent EditIntent = new Intent();
                        EditIntent.setClass(getActivity(), PinCodeAddActivity.class);
                        EditIntent.putExtra("area", AreaClicked);
                        EditIntent.putExtra("no", mData.getNo());
                        EditIntent.putExtra("username", mData.getUserName());
                        EditIntent.putExtra("pincode", mData.getUserCode());
                        EditIntent.putExtra("latch", mData.getLatch());
                        requestCode = ADD_OK;
                        startActivityForResult(EditIntent, requestCode);
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 uses the header layout; every other row, including the tab row, is a
            // data type.
            int type = ROW_TYPE_DATA;
            if (position == 0) {
                type = ROW_TYPE_SECTION_HEADER;
            }
            return type;
        }

        @Override
        public int getItemCount() {

            // The two fixed rows are counted even when the tab row is collapsed, so the list never
            // has fewer than two items.
            int DateLength = mPincodeListLength  + 2; /** A section row + one click menu + actual area pincode numbers */
            return DateLength;
        }

        /**
         * Holds views for both layouts; lookups of ids absent from the inflated layout return
         * null, so header holders use only mHeaderTextView.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView mUserNameTextView;
            private TextView mHeaderTextView;
            private ImageView  mArrowIcon;
            private LinearLayout mAreaBlock;
            private TextView mArea1Textview;
            private TextView mArea2Textview;
            private TextView mArea3Textview;
            private TextView mArea4Textview;
            private TextView mArea5Textview;
            private int mRowWidth;
            private int mRowHeight;

            public ViewHolder(View view) {
                super(view);
                // Captures the inflated row size so that onBindViewHolder can restore it after the
                // tab row has zeroed it.
                mRowWidth = view.getLayoutParams().width;
                mRowHeight = view.getLayoutParams().height;
                mUserNameTextView = view.findViewById(R.id.value_text_view);
                mHeaderTextView = view.findViewById(R.id.section_text);
                mArrowIcon = view.findViewById(R.id.extend);
                mAreaBlock = view.findViewById(R.id.areas);
                mArea1Textview = view.findViewById(R.id.area1_text_view);
                mArea2Textview = view.findViewById(R.id.area2_text_view);
                mArea3Textview = view.findViewById(R.id.area3_text_view);
                mArea4Textview = view.findViewById(R.id.area4_text_view);
                mArea5Textview = view.findViewById(R.id.area5_text_view);
            }
        }

        /**
         * Shows one tab per area and wires each tab to switch the list. It returns early when the
         * area count is zero or exceeds the tabs in the block. The last tab gets a right-edge
         * background and a lone tab a centred one.
         */
        private void updateAreaUI(LinearLayout mAreaBlock){
            //Update UI for only one block, since there is only one block for displying areas.
            final int totalNumberOfAreas =
                    PanelCenter.Companion.getInstace().getPanel().getMNumberOfAreas();
            int maxAreaCount = mAreaBlock.getChildCount();

            if (totalNumberOfAreas <= 0 || totalNumberOfAreas > maxAreaCount) {
                return;
            }

            mAreas = new ArrayList<>();
            for (int i = 0; i < totalNumberOfAreas; i++) {
                mAreaBlock.getChildAt(i).setVisibility(View.VISIBLE);
                mAreas.add(new AreaTextview(i + 1, (TextView) mAreaBlock.getChildAt(i)));
                if (i == (totalNumberOfAreas - 1) && totalNumberOfAreas != 1) {
                    mAreas.get(i).mTextview.setBackground(ActivityCompat.getDrawable(getContext(),
                            R.drawable.selector_area_button_right_white));
                }
            }

            if (totalNumberOfAreas == 1) {
                mAreas.get(0).mTextview.setBackground(ActivityCompat.getDrawable(getContext(),
                        R.drawable.selector_area_button_center_white));
            }

            for (int i = 0; i < totalNumberOfAreas; i++) {
                final int self = i;
                mAreas.get(i).mTextview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same order as the spinner path: old rows removed, area switched, new
                        // count computed, add button checked, listeners told, new rows inserted.
                        if (mPreviousSize != 0) {
                            notifyItemRangeRemoved(ROW_TYPE_DATA, mPreviousSize);
                        }

                        for (int i = 0; i < totalNumberOfAreas; i++) {
                            mAreas.get(i).mTextview.setSelected(false);
                        }
                        mAreas.get(self).mTextview.setSelected(true);
                        mCurrentAreaShown = mAreas.get(self).mArea;

                        // Tab index self maps to area self+1, e.g. the second tab selects area
                        // "2".
                        AreaClicked = String.valueOf(self+1);
                        mPincodeListLength = doGetAreaSize(mSettings, AreaClicked);
                        mPreviousSize = mPincodeListLength;

                        checkMaxPincodeNumber();

                        for (AreaChangedListener listener : mAreaChangedListeners) {
                            listener.onAreaChanged(mCurrentAreaShown);
                        }

                        /**When we have pincode in the pick area, then show pincode names to user, else update header*/
                        notifyItemRangeInserted(ROW_TYPE_DATA, mPincodeListLength);
                    }
                });
            }

            // Marks the tab of the area already shown (area 2 selects index 1), so rebinding the
            // row keeps the highlight.
            mAreas.get(mCurrentAreaShown - 1).mTextview.setSelected(true);
        }
    }
}
