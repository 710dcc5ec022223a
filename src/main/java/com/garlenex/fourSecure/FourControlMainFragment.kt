/*
 * Runs the main control screen: it inflates a tabbed layout, wires up the activity's right-hand
 * navigation drawer, and swaps a Home Automation or Favorites child fragment into
 * fragmentContainer when a tab is picked. On creation it listens for token expiry, sends USER_INFO
 * and PANEL_READY REST requests, and asks PanelOnlineCenter for the panel's online state, then
 * keeps polling it. Each status result shows or hides an offline blocker and the tab indicator.
 * Tab changes are ignored while the panel is offline. The user info reply is stored in
 * GlobalInfo.sUserInfo and shown in the drawer header with a round avatar. The back key first
 * closes the drawer, then leaves HA inner pages, and otherwise asks whether to quit and logs out.
 */
package com.garlenex.fourSecure

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.AboutActivity
import com.garlenex.fourSecure.drawerMenu.notification.NotificationActivity
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.favoritesTab.FavoritesFragment
import com.garlenex.fourSecure.haTab.HAFragment
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.mainfragment.MainFragment
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.PanelOnlineCenter
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso

import org.json.JSONException
import org.json.JSONObject

/**
 * Overrides MainFragment members (isShowHAInnerFragments, updateToolbarTitle, doGetUserInfo,
 * onTokenExpired, onBackKeyPressed) so the shared base class can drive this screen.
 */
class FourControlMainFragment: MainFragment() {
    companion object {
        /**
         * Takes no arguments and builds a new instance on each call.
         */
        fun newInstance(): FourControlMainFragment {
            return FourControlMainFragment()
        }
    }

    // Private Variables

    private lateinit var mDrawerLayout: DrawerLayout
    /**
     * Drawer header views come from the activity's NavigationView in setupDrawer. init calls
     * setupDrawer before doGetUserInfo, so these fields are set before the user info reply writes
     * to them.
     */
    private lateinit var mUserAvatarImageView: ImageView
    private lateinit var mNameTextView: TextView
    private lateinit var mPhoneTextView: TextView
    private lateinit var mEmailTextView: TextView
    /**
     * lateinit, so handlePanelOnlineStatus and setupTabLayout only work after onCreateView has set
     * it.
     */
    private lateinit var mRoot: View
    /**
     * Covers the content while the panel reports offline. handlePanelOnlineStatus switches it
     * between VISIBLE and GONE.
     */
    private lateinit var mOfflineBlocker: View

    // Private Constants
    private var TAB_POSITION_HA: Int = 0
    /**
     * These are indexes passed to getTabAt, so HA must be the first tab and Favorites the second.
     * getTabAt(...)!! throws if the layout has fewer than two tabs.
     */
    private val TAB_POSITION_FAVORITE: Int = 1

    // current tab position (HA/Favorites)
    private var mCurrentTabPosition = 0

    // tab indicator setting
    private val TAB_INDICATOR_HEIGHT: Int = 5


    // Public Methods
    override fun isShowHAInnerFragments(): Boolean {
        // Returns true only while the HA tab is current and the HA fragment is showing inner
        // pages. After a switch to Favorites, mHAFragment is null, so this returns false.
        // onBackKeyPressed uses the result to choose between popping the back stack and the quit
        // dialog.
        if (mCurrentTabPosition == TAB_POSITION_HA){
            if (mHAFragment != null && mHAFragment!!.mIsVisitingInnerFragments){
                return true
            }
        }

        return false
    }

    // Lifecycle
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        //inflate root view
        mRoot = inflater.inflate(R.layout.fragment_main_control, container, false)
        // Found before init, because the panel-status listener set up in init may call
        // handlePanelOnlineStatus, which touches this view.
        mOfflineBlocker = mRoot.findViewById(R.id.offline_blocker)

        (mRoot.findViewById(R.id.tabs) as TabLayout).setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)

        // Registration is what lets onTokenExpired below log the user out.
        CommandFragment.addUniqueTokenExpirationListener(this)

        // init looks up drawer_layout and nav_right_view through requireActivity, so the host
        // activity's layout must already contain them when the view is created.
        init()

        return  mRoot
    }

    /**
     * The add button is kept so that tab switches and the HA fragment can change its visibility.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_right_drawer_open_button, menu)
        mMenuItemAddButton = menu.findItem(R.id.add_button)
    }

    /**
     * Stays null until the options menu is created. Every use goes through ?., so calls made
     * earlier simply skip the button.
     */
    private var mMenuItemAddButton: MenuItem? = null
    /**
     * Only open_drawer is handled here. Any other item falls through to MainFragment's handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        var consumed = false

        //open right drawer button
        if (item.itemId == R.id.open_drawer){
            // The drawer opens from Gravity.END, matching the right-hand navigation view set up in
            // setupDrawer.
            mDrawerLayout.openDrawer(Gravity.END)
            consumed = true
        }

        if (!consumed) {
            consumed = super.onOptionsItemSelected(item)
        }

        return consumed
    }

    /**
     * Pops one entry from the activity's back stack and does nothing when the stack is empty.
     * After popping, the HA inner-page flag is cleared, so isShowHAInnerFragments returns false
     * until HAFragment sets it again.
     */
    private fun backOnToolBarPressed(){
        val activityFragmentManager = requireActivity().supportFragmentManager
        if (activityFragmentManager.backStackEntryCount > 0){
            activityFragmentManager.popBackStack()

            //fragment in backstack is not any of the tabItemFragments, stop visiting inner fragments.
            mHAFragment?.mIsVisitingInnerFragments = false

            // Hides the add button and resets the title to the automation heading, which is the HA
            // tab's top-level state.
            mMenuItemAddButton?.isVisible = false
            updateToolbarTitle(R.string.v2_hd_automation)
        }

    }

    /**
     * The order matters here. The tab layout adds the first HA fragment, then the title is set to
     * the security heading. setupDrawer must run before doGetUserInfo, because the reply fills the
     * drawer views.
     */
    private fun init() {
        setupTabLayout(mRoot)

        updateToolbarTitle(R.string.v2_hd_security)
        setupDrawer()
        doGetUserInfo()
        doPanelReady()

        // Without this call, onCreateOptionsMenu is never invoked, and mMenuItemAddButton stays
        // null.
        setHasOptionsMenu(true)

            //************************************************************************
            //  v2 start - check panel online status by REST API
            mPanelOnlineListener = object: DataCenter.OnDataCenterUpdatedListener {
              // A successful update always refreshes the blocker. A failed update refreshes it
              // only when the base_url resource contains "v2"; otherwise the previous online state
              // stays on screen.
              override fun onDataUpdatedSuccessful() {
                  handlePanelOnlineStatus()
              }

              override fun onDataUpdatedFailed() {
                  if (UIHelper.getResString(R.string.base_url).contains(("v2"))) {
                      handlePanelOnlineStatus()
                  } // end of if have v2
              } // end of onDataUpdatedFailed

            override fun onDataUpdatedSuccessfulForControl() {
                // Leave blank, no needed
            }


        } // end of override object

        // Asks for one status update now and then starts periodic polling. Both report back
        // through the listener above.
        if (mPanelOnlineListener != null) {
            PanelOnlineCenter.getInstace().requestDataUpdate(null,
                this, mPanelOnlineListener!!, true) // Callbacked as above
            startPollingPanelOnlineCenterPeriodically(null)
        }

    } // end of init()

    /**
     * Reads the cached isOnline flag. For example, if it is false, the indicator height drops to 0
     * and the blocker appears; once it is true again, the blocker is hidden and the height goes
     * back to TAB_INDICATOR_HEIGHT (5). Tab icons are not changed here.
     */
    private fun handlePanelOnlineStatus(){
        if (PanelOnlineCenter.getInstace().isOnline) {

            val tabLayout = mRoot.findViewById(R.id.tabs) as TabLayout
            mOfflineBlocker.setVisibility(View.GONE)
            tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)

        } else {

            val tabLayout = mRoot.findViewById(R.id.tabs) as TabLayout
            tabLayout.setSelectedTabIndicatorHeight(0)
            mOfflineBlocker.setVisibility(View.VISIBLE)

        }


    }


    // Private Methods
    private fun setupDrawer() {
        // The drawer and navigation view belong to the activity's layout, not this fragment's
        // mRoot.
        mDrawerLayout = requireActivity().findViewById(R.id.drawer_layout)

        val navigationView = requireActivity().findViewById(R.id.nav_right_view) as NavigationView

        mUserAvatarImageView = navigationView.findViewById(R.id.avatar_imageView)
        mNameTextView = navigationView.findViewById(R.id.name_text_view)
        mPhoneTextView = navigationView.findViewById(R.id.phone_text_view)
        mEmailTextView = navigationView.findViewById(R.id.email_text_view)

        (navigationView.findViewById(R.id.video_setting) as LinearLayout).visibility = View.GONE
        (navigationView.findViewById(R.id.chime_setting) as LinearLayout).visibility = View.GONE
        (navigationView.findViewById(R.id.private_group) as LinearLayout).visibility = View.GONE
        (navigationView.findViewById(R.id.private_setting) as LinearLayout).visibility = View.GONE
        (navigationView.findViewById(R.id.code) as LinearLayout).visibility = View.GONE
        (navigationView.findViewById(R.id.startup) as LinearLayout).visibility = View.GONE
        (navigationView.findViewById(R.id.user_info) as LinearLayout).visibility = View.GONE

        //Notification
        val notificationSettingLinearLayout = navigationView.findViewById(R.id.notification_setting) as LinearLayout
        // Each drawer row uses the same child ids (icon_image_view, text_view), so lookups are
        // scoped to the row's LinearLayout to reach the right child.
        val notificationSettingImageView = notificationSettingLinearLayout.findViewById(R.id.icon_image_view) as ImageView
        val notificationSettingTextView = notificationSettingLinearLayout.findViewById(R.id.text_view) as TextView
        notificationSettingImageView.setImageResource(R.drawable.icon_about_2)
        notificationSettingTextView.setText(R.string.v2_hd_notification)

        //about
        val aboutLinearLayout = navigationView.findViewById(R.id.about) as LinearLayout
        val aboutImageView = aboutLinearLayout.findViewById(R.id.icon_image_view) as ImageView
        val aboutTextView = aboutLinearLayout.findViewById(R.id.text_view) as TextView
        aboutImageView.setImageResource(R.drawable.icon_about)
        aboutTextView.setText(R.string.v2_about)

        //logout
        val logoutLinearLayout = navigationView.findViewById(R.id.logout) as LinearLayout
        val logoutImageView = logoutLinearLayout.findViewById(R.id.icon_image_view) as ImageView
        val logoutTextView = logoutLinearLayout.findViewById(R.id.text_view) as TextView
        logoutImageView.setImageResource(R.drawable.icon_logout)
        logoutTextView.setText(R.string.v2_logout)

        //about
        aboutLinearLayout.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                startNewActivity(false, AboutActivity.newIntent(context))
            }
        })

        //logout
        logoutLinearLayout.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                // Casts the host to SingleFragmentActivity, so this throws ClassCastException if
                // the fragment is hosted by another activity type.
                UIHelper.logout(activity as SingleFragmentActivity, null)
            }
        })

        //notification
        notificationSettingLinearLayout.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                startNewActivity(false, NotificationActivity.newIntent(context))
            }
        })
    }

    /**
     * Holds the HA child that is currently attached. A new one is made on each HA tab selection,
     * and it is set to null when Favorites is chosen, so null means the Favorites tab is showing.
     */
    private var mHAFragment: HAFragment? = null




    //私有
    private fun changeTabIcons(tabLayout: TabLayout) {
        // while Home Automation active and on
        if (tabLayout.selectedTabPosition == TAB_POSITION_HA) {
            // The selected tab gets its "_on" icon. For example, with the panel online and
            // Favorites selected, HA shows tab_automation and Favorites shows tab_favorite_on.
            // When offline, both tabs get their offline icons, whatever is selected.
            tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation_on)
        } else {
            tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation)
        }

        if (PanelOnlineCenter.getInstace().isOnline) {

            // while Home Automation active and on
            if (tabLayout.selectedTabPosition == TAB_POSITION_HA) {
                tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation_on)
            } else {
                tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation)
            }

            if (tabLayout.selectedTabPosition == TAB_POSITION_FAVORITE) {
                tabLayout.getTabAt(TAB_POSITION_FAVORITE)!!.setIcon(R.drawable.tab_favorite_on)
            } else {
                tabLayout.getTabAt(TAB_POSITION_FAVORITE)!!.setIcon(R.drawable.tab_favorite)
            }


        } else { // while offline

            tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation_offline)
            tabLayout.getTabAt(TAB_POSITION_FAVORITE)!!.setIcon(R.drawable.tab_favorite_offline)
        }
    } // end of changeTabIcons()

    private fun setupTabLayout(v: View) {
        val tabLayout = v.findViewById(R.id.tabs) as TabLayout

        tabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener{
            // When the panel is offline, the handler returns early. The TabLayout still marks the
            // tab selected, but mCurrentTabPosition, the icons and the child fragment stay as they
            // were.
            override fun onTabSelected(tab: TabLayout.Tab) {

                if (!PanelOnlineCenter.getInstace().isOnline) {
                    return
                }

                //update tab position
                mCurrentTabPosition = tab.position

                changeTabIcons(tabLayout)

                if (tab.position ==  TAB_POSITION_HA) {

                    //create
                    mHAFragment = HAFragment.newInstance()
                    mHAFragment!!.mRoomMenuItem = mMenuItemAddButton

                    updateToolbarTitle(R.string.v2_hd_automation)
                    // visibility of RightDrawerOpenButton ('Plus' button) of HA tab is Gone
                    mMenuItemAddButton?.isVisible = false

                    // remove every other fragment
                    val fragmentManager = requireFragmentManager()
                    val fragmentList = fragmentManager.fragments
                    val removeList = ArrayList<Fragment>()
                    for (fragment in fragmentList) {
                        if (fragment !is FourControlMainFragment && fragment != null) {
                            removeList.add(fragment)
                        }
                    }

                    for (fragment in removeList) {
                        fragmentManager.beginTransaction().remove(fragment).commit()
                    }
                    // The add is committed after the removals. Commits run asynchronously, but in
                    // commit order, so the removals take effect before the new child appears.
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    if (mHAFragment != null)
                        fragmentTransaction.add(R.id.fragmentContainer, mHAFragment!!)
                    else
                        return

                    fragmentTransaction.commit()

                } // end of if 'Home Automation' Tab is clicked
                else if (tab.position == TAB_POSITION_FAVORITE) {
                    // Like the HA branch, Favorites gets a new instance on each selection after
                    // the same removal pass.
                    val favoritesFragment = FavoritesFragment.newInstance()

                    //update toolbar
                    updateToolbarTitle(R.string.v2_hd_favorite)
                    mMenuItemAddButton?.isVisible = false

                    // remove every other fragment
                    val fragmentManager = requireFragmentManager()
                    val fragmentList = fragmentManager.fragments
                    val removeList = ArrayList<Fragment>()
                    for (fragment in fragmentList) {
                        if (fragment !is FourControlMainFragment && fragment != null) {
                            removeList.add(fragment)
                        }
                    }

                    for (fragment in removeList) {
                        fragmentManager.beginTransaction().remove(fragment).commit()
                    }

                    val fragmentTransaction = fragmentManager.beginTransaction()
                    fragmentTransaction.add(R.id.fragmentContainer, favoritesFragment)
                    fragmentTransaction.commit()

                    // Clearing the field makes isShowHAInnerFragments return false and makes
                    // backOnToolBarPressed skip the HA flag while Favorites is showing.
                    mHAFragment = null // destroy home automation tab, ready to be reborn when it is clicked.

                }

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

        // Adds the first HA fragment directly. There is no removal pass and no toolbar update, and
        // this instance does not receive mMenuItemAddButton.
        mHAFragment = HAFragment.newInstance()  // home automation

        // If the fragment is not yet attached to a manager, nothing is added to the container.
        val fragmentManager = fragmentManager
        if (fragmentManager != null) {
            fragmentManager.beginTransaction().add(R.id.fragmentContainer, mHAFragment!!).commit()
        } // end of fragmentManager set into container of Home Automation Component

    }


    /**
     * Requires the host to be an AppCompatActivity. If there is no support action bar, the title
     * is left unchanged.
     */
    override fun updateToolbarTitle(titleResID: Int) {
        val supportActionBar = (activity as AppCompatActivity).supportActionBar
        if (supportActionBar != null) {
            supportActionBar.setTitle(titleResID)
        }
    }

    /**
     * Sends USER_INFO with an empty JSON body and the global token. Both listeners are built with
     * mShowProgressDialog set to false and hold this fragment as their reference.
     */
    override fun doGetUserInfo() {
        val requestJSONObject = JSONObject()
        sendRESTCommand(HomePortalCommands.USER_INFO, GlobalInfo.sToken,
                requestJSONObject, UserInfoResponseListener(this, false), UserInfoErrorListener(this, false), false, null)
    }

    /**
     * PANEL_READY uses the same request shape as USER_INFO, but its listeners do nothing with
     * either outcome.
     */
    private fun doPanelReady() {
        val RequestJSONObject = JSONObject()
        sendRESTCommand(HomePortalCommands.PANEL_READY, GlobalInfo.sToken,
                RequestJSONObject, PanelReadyResponseListener(this, false), PanelReadyErrorListener(this, false),false, null)
    }

    /**
     * The name field shows GlobalInfo.sUserID, not the first and last name parsed into UserInfo.
     */
    private fun updateUserInfoViews() {
        mNameTextView.text = GlobalInfo.sUserID
        mPhoneTextView.text = GlobalInfo.sUserInfo.mMobilePhone
        mEmailTextView.text = GlobalInfo.sUserInfo.mMailAddress
    }

    // Public Methods
    override fun onTokenExpired() {
        // An expired token forces the same logout as the drawer's logout row.
        UIHelper.logout(activity as SingleFragmentActivity, null)
    }

    /**
     * The branches are checked in order. If the activity is finishing, nothing happens. An open
     * right drawer is closed. If no HA inner page is showing, the quit dialog appears. Otherwise
     * one back-stack entry is popped.
     */
    override fun onBackKeyPressed() {
        val activity1 = activity as SingleFragmentActivity
        if (activity1.isFinishing){

        } else if (activity1.mDrawerLayout.isDrawerOpen(Gravity.END)){
            activity1.mDrawerLayout.closeDrawer(Gravity.END)

        } else if (!isShowHAInnerFragments()) {
            // The dialog has an empty title and only a positive button. Choosing it logs out,
            // unless the activity has started finishing since the dialog opened.
            val dialogBuilder = AlertDialog.Builder(activity1)

            //2.AlertDialog.Builder：设置title、message、若干个Button以及她们的事件监听器、cancelable等属性，并在最后调用其create()和show()方法来得到AlertDialog并显示。
            //setTitle
            dialogBuilder.setTitle("")
            //setMessage
            dialogBuilder.setMessage(R.string.v2_mg_confirm_quit)

            //setPostiveButton
            dialogBuilder.setPositiveButton(R.string.v2_yes, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    if (activity1.isFinishing)
                        return

                    UIHelper.logout(activity1, null)
                }
            })

            //3.AlertDialog：AlertDialog是Dialog的派生类，我们也可以直接通过AlertDialog.Builder中的create方法来获得；
            val ad = dialogBuilder.create()

            // Before showing, the dialog is added to the activity's mDialogs list.
            activity1.mDialogs.add(ad)

            ad.show()


        } else {//HA inner page
            backOnToolBarPressed()

        }
    }


    // VolleyListener
    private class UserInfoResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        /**
         * Parsing runs only when checkCommandResponseAndShowServerErrorToast returns true. Any
         * missing key throws JSONException, which is logged, and the rest is skipped. For example,
         * if "date_format" is missing, GlobalInfo.sUserInfo keeps its old value and avatarString
         * stays empty. If only "avatar" is missing, sUserInfo is updated but there is still no
         * avatar URL.
         */
        override fun onResponseExecute(responseJSONObject: JSONObject, referencedFragment: CommandFragment) {

            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJSONObject)) {
                var avatarString: String = ""
                try {
                    val dataJSONObject = responseJSONObject.getJSONObject("data")
                    val userID = dataJSONObject.getString("id")
                    val dealerID = dataJSONObject.getString("dealer_id")
                    val mailAddress = dataJSONObject.getString("mail_address")
                    val mobilePhone = dataJSONObject.getString("mobile_phone")
                    val name = dataJSONObject.getString("first_name") + " " + dataJSONObject.getString("last_name")
                    val dateFormat = dataJSONObject.getInt("date_format")
                    GlobalInfo.sUserInfo = UserInfo(userID, dealerID, mailAddress, mobilePhone, name, dateFormat)
                    avatarString = dataJSONObject.getString("avatar")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                // The cast holds because doGetUserInfo is the only place this listener is built,
                // and it passes this fragment.
                val fragment = referencedFragment as FourControlMainFragment

                // The views are refreshed even after a parse failure, so they may show the
                // previous GlobalInfo values.
                fragment.updateUserInfoViews()

                // An empty avatar string is turned into a null load, which shows the placeholder.
                // Otherwise the image is resized to 60×60 and cropped to a circle by
                // CircleTransform before it is shown in the drawer header.
                Picasso.with(fragment.context)
                        .load(if (avatarString.isEmpty()) null else avatarString)
                        .placeholder(R.drawable.icon_group_no_pic)
                        .error(R.drawable.icon_group_no_pic)
                        .transform(CircleTransform())
                        .resize(60, 60)
                        .into(fragment.mUserAvatarImageView)
            }
        }
    }

    private class UserInfoErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.USER_INFO) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    private class PanelReadyResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJSONObject: JSONObject, referencedFragment: CommandFragment) {

        }
    }

    private class PanelReadyErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.PANEL_READY) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }
}
