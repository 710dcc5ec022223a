/*
 * Shows the installer's own profile header and the list of alarm panels the installer manages,
 * with a search mode, add, edit, delete and a tap that opens the code login for a panel. Each time
 * the fragment resumes it sends two REST commands. Their JSON replies are parsed into UserInfo and
 * Panel objects and written to the shared userInfoLiveData and panelsLiveData. Observers
 * registered once the views exist then redraw the header and the list. The current search text is
 * reapplied whenever the panel list changes, and the nested adapter keeps its own copy of the rows
 * shown.
 */
package com.garlenex.fourSecure.installer.login

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.installer.Panel
import com.garlenex.fourSecure.installer.UserInfo
import com.garlenex.fourSecure.installer.panelsLiveData
import com.garlenex.fourSecure.installer.userInfoLiveData
import com.squareup.picasso.Picasso
import org.json.JSONObject

class InstallerPanelSelectionFragment : CommandFragment() {

    /**
     * Switches the screen between header mode (false) and search mode (true); the observer in
     * observeData does the view changes, so the click handlers only set this value.
     */
    private val isShowSearchLiveData = MutableLiveData<Boolean>().apply { value = false }

    private lateinit var mSearchView: SearchView
    private lateinit var mSearchBlock: View
    private lateinit var mSearchImageView: ImageView
    /**
     * Last text reported by the search view; null until it reports one, and reused by the panel
     * observer so a list refresh keeps the current filter.
     */
    private var mQueryText: String? = null

    private lateinit var mCancelSearchTextView: TextView

    private lateinit var mUserHeader: View
    private lateinit var mNameTextView: TextView
    private lateinit var mAvatarImageView: ImageView

    private lateinit var mPanelsRecyclerView: RecyclerView
    private lateinit var mAddPanelImageView: ImageView
    private lateinit var mPanelsRecyclerViewAdapter: PanelsRecyclerViewAdapter
    private lateinit var mEmptyListTextView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // All views are looked up and given listeners before observeData runs, because the
        // observers touch these lateinit views as soon as values are delivered.
        val v = inflater.inflate(R.layout.fragment_installer_panel_selection, container, false)

        initUserHeader(v)
        initSearchBlock(v)
        initPanelList(v)

        observeData()

        return v
    }

    /**
     * Runs on every return to this screen, for example after the add, edit or login activities
     * finish, so both the profile and the panel list are fetched again.
     */
    override fun onResume() {
        super.onResume()
        doGetInstallerInfo()
        doGetInstallerPanel()
    }

    /**
     * Observers are bound to the fragment, not to its view, so they stay registered after the view
     * is destroyed. Removing them here keeps a recreated view from gaining a second set of
     * observers that point at the old views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        removeObserveData()
    }

    private fun initUserHeader(v: View) {
        mUserHeader = v.findViewById(R.id.user_header)
        mUserHeader.setOnClickListener {
            startNewActivity(false, UserInfoActivity.newIntent(context).apply {
                putExtra("avatar_url", userInfoLiveData.value!!.avatarUrl)
            })
        }

        mAvatarImageView = v.findViewById(R.id.avatar_imageView)
        mNameTextView = v.findViewById(R.id.name_text_view)

        v.findViewById<View>(R.id.logout_block).setOnClickListener {
            UIHelper.showConfirmExitDialog(activity as SingleFragmentActivity)
        }


    }

    private fun initSearchBlock(v: View) {
        mSearchBlock = v.findViewById(R.id.search_block)
        // Starts in header mode. The LiveData value is also reset to false so a new view never
        // reopens in search mode.
        mSearchBlock.visibility = View.GONE
        isShowSearchLiveData.value = false

        mSearchView = v.findViewById(R.id.search_view)
        // Both flags keep the query field expanded instead of collapsing it to an icon; clearFocus
        // afterwards keeps the keyboard from opening when the screen first appears.
        mSearchView.isIconified = false
        mSearchView.isIconifiedByDefault = false
        mSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            // Refilters on every keystroke. The adapter is only replaced when filterPanels returns
            // a list, so a null text leaves the current rows unchanged.
            override fun onQueryTextChange(newText: String?): Boolean {
                mQueryText = newText
                val filteredList = filterPanels(newText)
                if (filteredList != null) {
                    mPanelsRecyclerViewAdapter.setData(filteredList)
                    mPanelsRecyclerViewAdapter.notifyDataSetChanged()
                }
                return true
            }
        })
        mSearchView.clearFocus()

        mCancelSearchTextView = v.findViewById(R.id.cancel_search_text_view)
        mCancelSearchTextView.setOnClickListener {
            isShowSearchLiveData.value = false
        }


    }

    /**
     * Matches the query as a case-insensitive substring of either the panel name or the MAC. For
     * example, "ab" keeps a panel named "Lab" and one with MAC "AB:01:..". An empty query keeps
     * every panel, and a null query returns null. It reads panelsLiveData.value, which
     * initPanelList sets to an empty list, so the value is never null after setup.
     */
    private fun filterPanels(queryText: String?): ArrayList<Panel>? {
        if (queryText != null) {
            val sourceList = panelsLiveData.value!!
            val filteredList = ArrayList<Panel>()
            for (panel in sourceList) {
                if (panel.name.contains(queryText, true) || panel.mac.contains(queryText, true)) {
                    filteredList.add(panel)
                }
            }
            return filteredList
        }
        return null
    }

    private fun initPanelList(v: View) {
        initButtons(v)
        mEmptyListTextView = v.findViewById(R.id.list_empty)
        mPanelsRecyclerView = v.findViewById(R.id.panel_list)
        mPanelsRecyclerView.layoutManager = LinearLayoutManager(context)
        mPanelsRecyclerViewAdapter = PanelsRecyclerViewAdapter(this)
        mPanelsRecyclerView.adapter = mPanelsRecyclerViewAdapter
        // Clears panels left over from an earlier view. When observers start, the panel observer
        // sees this empty list first and shows the empty-list text until the server reply arrives.
        panelsLiveData.value = ArrayList<Panel>()
    }

    private fun initButtons(v: View) {
        mAddPanelImageView = v.findViewById(R.id.add_panel_button)
        mAddPanelImageView.setOnClickListener {
            startNewActivity(false, InstallerAddPanelActivity.newIntent(context, InstallerAddPanelActivity.Operation.ADD))
        }
        mSearchImageView = v.findViewById(R.id.search_panel_button)
        mSearchImageView.setOnClickListener {
            isShowSearchLiveData.value = true
        }
    }

    private fun observeData() {

        // When search opens, focus moves to the query field and the keyboard is shown for it. The
        // search icon and the user header are hidden so the search block takes their place. When
        // search closes, the query is reset to "" without submitting. The text listener then
        // refilters with the empty string, which brings back the full list before the header
        // returns.
        isShowSearchLiveData.observe(this, Observer<Boolean> { isShow ->
            if (isShow) {
                mSearchBlock.visibility = View.VISIBLE
                mSearchView.requestFocus()
                UIHelper.showSoftKeyboard(requireActivity() as Activity, mSearchView.findFocus())
                mSearchImageView.visibility = View.GONE
                mUserHeader.visibility = View.GONE
            } else {
                mSearchBlock.visibility = View.GONE
                mSearchView.setQuery("", false)
                mSearchView.clearFocus()
                UIHelper.hideSoftKeyboard(requireActivity() as Activity)
                mSearchImageView.visibility = View.VISIBLE
                mUserHeader.visibility = View.VISIBLE
            }
        })

        // The header is only filled while it is visible. A value that arrives during search mode
        // is skipped, and the header keeps its older content until a later value arrives.
        userInfoLiveData.observe(this, Observer<UserInfo> { userInfo ->
            if (mUserHeader.visibility == View.VISIBLE) {
                mNameTextView.text = userInfo.userId
                // Posting defers the load until the avatar view has been laid out, so the width
                // and height passed to resize are the measured size rather than zero. An empty URL
                // is turned into null, which makes Picasso show the placeholder without a request.
                mAvatarImageView.post {
                    Picasso.with(context)
                            .load(if (userInfo.avatarUrl.isEmpty()) null else userInfo.avatarUrl)
                            .placeholder(R.drawable.icon_group_no_pic)
                            .error(R.drawable.icon_group_no_pic)
                            .centerCrop()
                            .transform(CircleTransform())
                            .resize(mAvatarImageView.width, mAvatarImageView.height)
                            .into(mAvatarImageView)
                }
            }
        })

        // An empty or null list shows the empty-list text. Otherwise the list is shown through the
        // current query, so new server data respects an active search.
        panelsLiveData.observe(this, Observer<ArrayList<Panel>> { panelList ->
            if (panelList == null || panelList.isEmpty()) {
                mEmptyListTextView.visibility = View.VISIBLE
                mPanelsRecyclerView.visibility = View.GONE
            } else {
                mEmptyListTextView.visibility = View.GONE
                mPanelsRecyclerView.visibility = View.VISIBLE
                val filteredList = filterPanels(mQueryText)
                if (filteredList != null) {
                    mPanelsRecyclerViewAdapter.setData(filteredList)
                    mPanelsRecyclerViewAdapter.notifyDataSetChanged()
                }
            }
        })
    }

    private fun removeObserveData() {
        isShowSearchLiveData.removeObservers(this)
        userInfoLiveData.removeObservers(this)
        panelsLiveData.removeObservers(this)
    }

    /**
     * Sends the installer info command with an empty JSON body and the stored token. Every field
     * missing from the "data" object becomes "", so UserInfo always receives non-null strings.
     * Setting userInfoLiveData triggers the header observer.
     */
    private fun doGetInstallerInfo() {
        val commandCode = HomePortalCommands.INSTALLER_INFO_GET
        val commandJson = JSONObject()
        sendRESTCommand(commandCode, GlobalInfo.sToken, commandJson,
                object: VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject,
                                                   referencedFragment: CommandFragment) {
                        if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            val dataJson = responseJsonObject.getJSONObject("data")
                            val userId = dataJson.optString("user_id", "")
                            val name = dataJson.optString("name", "")
                            val email = dataJson.optString("email", "")
                            val mobilePhone = dataJson.optString("phone", "")
                            val avatarUrl = dataJson.optString("avatar", "")
                            val userInfo = UserInfo(userId, name, email, mobilePhone, avatarUrl)
                            userInfoLiveData.value = userInfo
                        }
                    }
                },
                object: VolleyErrorListener(this@InstallerPanelSelectionFragment, true, commandCode) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        // do nothing
                    }
                }, true, null)
    }

    /**
     * Sends the panel list command and turns each object in the "data" array into a Panel, with ""
     * for any missing field. The whole list is then published at once, so the observer redraws
     * once per reply rather than once per panel.
     */
    private fun doGetInstallerPanel() {
        val commandCode = HomePortalCommands.INSTALLER_PANEL_GET
        val commandJson = JSONObject()
        sendRESTCommand(commandCode, GlobalInfo.sToken, commandJson,
                object: VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject,
                                                   referencedFragment: CommandFragment) {
                        if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            val dataJsonArray = responseJsonObject.getJSONArray("data")
                            val panelList = ArrayList<Panel>()
                            for (i in 0 until dataJsonArray.length()) {
                                val panelJson = dataJsonArray.getJSONObject(i)
                                val id = panelJson.optString("id", "")
                                val installerId = panelJson.optString("installer_id", "")
                                val mac = panelJson.optString("mac", "")
                                val name = panelJson.optString("name", "")
                                val address = panelJson.optString("address", "")
                                val zipcode = panelJson.optString("zipcode", "")
                                val city = panelJson.optString("city", "")
                                val state = panelJson.optString("state", "")
                                val countryCode = panelJson.optString("country_code", "")
                                val mobilePhone = panelJson.optString("mobile_phone", "")
                                val dealerId = panelJson.optString("dealer_id", "")
                                val panel = Panel(id, installerId, mac, name, address, zipcode,
                                        city, state, countryCode, mobilePhone, dealerId)
                                panelList.add(panel)
                            }
                            // Replaces the shared list, which also keeps filterPanels working on
                            // the latest server data.
                            panelsLiveData.value = panelList
                        }

                    }
                },
                object: VolleyErrorListener(this@InstallerPanelSelectionFragment, true, commandCode) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        // do nothing
                    }
                }, true, null)
    }


    /**
     * Holds the rows being shown, which may be a filtered subset of panelsLiveData. Its handlers
     * call back into the fragment to start activities, show dialogs and refresh the list after a
     * delete.
     */
    class PanelsRecyclerViewAdapter(val fragment: InstallerPanelSelectionFragment)
        : RecyclerView.Adapter<PanelsRecyclerViewAdapter.ViewHolder>() {

        private val mLayoutInflater by lazy { LayoutInflater.from(fragment.context) }

        /**
         * A private copy of the rows. It changes only through setData, so later changes to the
         * caller's list do not touch what is displayed.
         */
        private val mPanelList = ArrayList<Panel>()

        /**
         * Labels shown in the long-press dialog. The chosen item is matched by its text against
         * the same two strings, so the order here only sets the order on screen.
         */
        internal val mOptions = arrayOf(fragment.getString(R.string.v2_edit),
                fragment.getString(R.string.v2_delete))

        class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val mRootView: View = itemView.findViewById(R.id.root_view)
            val mPanelNameTextView: TextView = itemView.findViewById(R.id.panel_name_text_view)
            val mPanelMacTextView: TextView = itemView.findViewById(R.id.panel_mac_text_view)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = mLayoutInflater.inflate(R.layout.login_installer_panel_item,
                    parent, false)
            return ViewHolder(itemView)
        }

        /**
         * Listeners are set again on every bind, so a recycled holder always acts on the panel at
         * its current position. A tap opens the code login for that panel; a long press opens the
         * edit or delete options.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val panel = mPanelList[position]

            holder.apply {
                mPanelNameTextView.text = panel.name
                mPanelMacTextView.text = panel.mac
                mRootView.setOnLongClickListener {
                    showOptionsDialog(panel)
                    true
                }
                mRootView.setOnClickListener {
                    LogUtils.d("climax.4secure", "Login panel = $panel")
                    fragment.startNewActivity(false,
                            InstallerCodeLoginActivity.newIntent(fragment.context, panel))
                }
            }
        }

        override fun getItemCount(): Int {
            return mPanelList.size
        }

        /**
         * Copies the given list instead of keeping a reference to it. Callers must call
         * notifyDataSetChanged afterwards, as both callers in the fragment do.
         */
        fun setData(panelList: ArrayList<Panel>) {
            mPanelList.apply {
                clear()
                addAll(panelList)
            }
        }

        /**
         * The dialog closes before the chosen action runs. Edit opens the add-panel activity in
         * EDIT mode with the panel attached as "panel_info". Delete asks for confirmation first
         * and then deletes the panel by its MAC.
         */
        fun showOptionsDialog(panel: Panel) {
            val builder = AlertDialog.Builder(fragment.context,
                    R.style.AlertDialogStyle)
            builder.setItems(mOptions) { dialog, it ->
                dialog.dismiss()
                when (mOptions[it]) {
                    fragment.getString(R.string.v2_edit) -> {
                        fragment.startNewActivity(false,
                                InstallerAddPanelActivity.newIntent(fragment.context,
                                        InstallerAddPanelActivity.Operation.EDIT).apply {
                                    putExtra("panel_info", panel)
                                })
                    }
                    fragment.getString(R.string.v2_delete) -> {
                        DialogUtils.showConfirmDeleteDialog(fragment.context) {
                            doDeleteInstallerPanel(panel.mac)
                        }
                    }
                }
            }

            val dialog = builder.create()
            // The dialog is added to the fragment's mDialogs list before it is shown.
            fragment.mDialogs.add(dialog)
            dialog.show()
        }

        /**
         * A blank MAC returns at once, so no delete command is sent for a panel whose MAC was
         * missing from the server reply. The progress dialog opened in onPreExecute is closed on
         * both success and error. Only a successful response fetches the panel list again, and
         * that refresh updates the list through panelsLiveData.
         */
        internal fun doDeleteInstallerPanel(panelMac: String) {
            if (panelMac.isBlank()) return

            ApiCommandSender(fragment).doDeleteCommand(
                    HomePortalCommands.INSTALLER_PANEL_DELETE, arrayListOf(panelMac),
                    object : ApiCommandSender.OnSendCommandListener {
                        override fun onPreExecute() {
                            fragment.showCommandSentDialog()
                        }

                        override fun onResponse(responseJsonObject: JSONObject,
                                                referencedFragment: CommandFragment) {
                            fragment.clearCommandSentDialog()
                            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                                fragment.doGetInstallerPanel()
                            }
                        }

                        override fun onErrorResponse(volleyError: VolleyError,
                                                     referencedFragment: CommandFragment, command: String) {
                            fragment.clearCommandSentDialog()
                        }
                    })
        }
    }

}
