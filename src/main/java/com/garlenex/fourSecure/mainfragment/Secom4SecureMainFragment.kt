/*
 * Builds the main tabbed screen and its right-hand drawer, and keeps both in step with the panel's
 * online state and the signed-in user. onCreateView inflates the layout and calls init, which
 * wires the tabs, starts the REST requests (panel list, user info, service plan, panel ready) and
 * registers weakly-held listeners on the panel-online and unread-event data centers before
 * starting their polling. Each tab change removes every child fragment except this MainFragment
 * and adds the page for that tab to fragmentContainer. The panel list returned by the panel-name
 * request later feeds the toolbar title and causes the drawer to be rebuilt. A successful panel
 * change from the private group screen resets everything to the home tab.
 */
package com.garlenex.fourSecure.mainfragment

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SecomZ1HomeFragment
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.announcementTab.Announcement
import com.garlenex.fourSecure.announcementTab.AnnouncementFragment
import com.garlenex.fourSecure.announcementTab.AnnouncementsManager
import com.garlenex.fourSecure.camTab.vdpList.IPCamDeviceFragment
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.AboutActivity
import com.garlenex.fourSecure.drawerMenu.fingerprint.FingerprintActivity
import com.garlenex.fourSecure.drawerMenu.notification.NotificationActivity
import com.garlenex.fourSecure.drawerMenu.privateGroup.PrivateGroupActivity
import com.garlenex.fourSecure.drawerMenu.privateSetting.PrivateSettingActivity
import com.garlenex.fourSecure.drawerMenu.startup.StartupActivity
import com.garlenex.fourSecure.drawerMenu.startup.StartupFragment
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.garlenex.fourSecure.eventTab.EventsFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.HAFragment
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LevelType
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.decryptedWithAES128
import com.garlenex.fourSecure.login.biometric.BiometricUtil
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.EventUnreadCenter
import com.garlenex.fourSecure.models.PanelOnlineCenter
import com.garlenex.fourSecure.scanLocalDevices.LanScanActivity
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso

import java.io.Serializable
import java.lang.ref.WeakReference

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Secom4SecureMainFragment : MainFragment() {
    /**
     * Tab indices: 0 home, 1 HA, 2 cams, 3 events, 4 announcements. These must match the order of
     * the tabs in the inflated layout, because no tabs are added in code and every lookup goes
     * through getTabAt with these numbers.
     */
    private var TAB_POSITION_HOME = 0
    private val TAB_POSITION_HA = 1
    private val TAB_POSITION_CAMS = 2
    private val TAB_POSITION_EVENTS = 3
    private val TAB_POSITION_ANNOUNCEMENTS = 4
    /**
     * Pixel height of the selected-tab indicator while the panel is online.
     * handlePanelOnlineStatus sets it to 0 when the panel goes offline and restores this value
     * when it comes back.
     */
    private val TAB_INDICATOR_HEIGHT = 5

    /**
     * Last tab handled by the tab listener or by switchToSecurityPage. The listener reads it
     * before overwriting it, so it can mark events as read when the user leaves the events tab.
     */
    private var mCurrentTabPosition = 0

    /**
     * Unread-event badge on the events tab's custom view, with its text and count below.
     * initCustomTab assigns them and EventUnreadListener updates them.
     */
    private var mBadge: View? = null
    private var mBadgeCount = 0
    private var mBadgeText: TextView? = null
    /**
     * gatewayList from the panel-name response, with an added "isCurrent" flag on each entry. It
     * stays null until that response arrives, and updateToolbarTitle skips the panel-name suffix
     * while it is null.
     */
    private var mPanelList: JSONArray? = null
    /**
     * String resource of the current tab's title. The panel-name response uses it to redraw the
     * title once the gateway name is known.
     */
    private var mCurrentTabStringID = 0
    /**
     * Overlay shown over the home tab while the panel is offline. It is hidden on other tabs and
     * whenever the panel is online.
     */
    private var mOfflineBlocker: View? = null

    //drawer menu
    private var mRoot: View? = null
    private var mDrawerLayout: DrawerLayout? = null
    private var mNameTextView: TextView? = null
    private var mPhoneTextView: TextView? = null
    private var mEmailTextView: TextView? = null
    private var mUserAvatarImageView: ImageView? = null
    /**
     * Assigned in setupTabLayout, which runs from init, and assigned again to the same view in
     * onCreateView.
     */
    private lateinit var mTabLayout: TabLayout
    /**
     * The add item from the options menu. It is hidden on every tab switch and handed to the HA
     * fragment as its room menu item. It stays null until onCreateOptionsMenu runs, so most uses
     * go through a safe call.
     */
    private var mMenuItemAddButton: MenuItem? = null
    /**
     * HA fragment kept across a visit to the HA tab. Every other tab switch sets it to null, so
     * the next HA visit creates a new one.
     */
    private var mHAFragment: HAFragment? = null
    /**
     * Last LAN-switch prompt shown. It is kept so that repeated offline results do not stack a new
     * dialog over one that is still showing.
     */
    private var mLanDialog: AlertDialog? = null

    /**
     * mRoot must be set before init runs, because setupTabLayout and handlePanelOnlineStatus look
     * up views through it with a non-null assertion.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRoot = inflater.inflate(R.layout.fragment_main, container, false)
        mOfflineBlocker = mRoot!!.findViewById(R.id.offline_blocker)
        val tabs = mRoot!!.findViewById<TabLayout>(R.id.tabs)
        tabs.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)

        //set uniqueTokenExpirationListener
        CommandFragment.addUniqueTokenExpirationListener(this)

        // Runs while the home tab is selected and SecomZ1HomeFragment has just been added. The
        // startup page is selected only afterwards.
        init(false)

        // The HA fragment is created before the startup tab is selected so that
        // switchToStartupPage can set fromStartupFlag on it. The HA branch of the tab listener
        // then reuses this instance instead of creating a new one.
        mHAFragment = HAFragment.newInstance()
        // Selecting the tab triggers the listener set up in setupTabLayout. That listener only
        // swaps content when the user is a Manager and, for the HA and cams tabs, when the panel
        // is online.
        switchToStartupPage(tabs)
        mTabLayout = tabs

        // init websocket
        WebsocketReceiver.getInstance().init()

        return mRoot
    }

    /**
     * Selects the tab that matches the saved startup page, which defaults to index 0. An index
     * that matches no StartupPage case leaves the home tab selected.
     */
    private fun switchToStartupPage(tabLayout: TabLayout) {
        val sharedPreferencesHelper = SharedPreferencesHelper(context)
        val setting = sharedPreferencesHelper.getStartupIndex(0)
        val tabAt = tabLayout.getTabAt(TAB_POSITION_HOME)

        // Home is already selected at this point, so this select() counts as a reselection, and
        // onTabReselected is empty. The home page that setupTabLayout added stays in place.
        if (setting == StartupFragment.StartupPage.SECURITY.index) {
            tabAt!!.select()
        } else if (setting == StartupFragment.StartupPage.AUTOMATION.index ||
            setting == StartupFragment.StartupPage.AUTO_SCENE.index ||
            setting == StartupFragment.StartupPage.AUTO_ROOM.index ||
            setting == StartupFragment.StartupPage.AUTO_GROUP.index ||
            setting == StartupFragment.StartupPage.AUTO_DEVICE.index ||
            setting == StartupFragment.StartupPage.AUTO_RULE.index) {
            // Every automation sub-page opens the HA tab. The flag is set on the pre-created HA
            // fragment before the tab is selected, so the fragment that gets shown carries it.
            mHAFragment?.fromStartupFlag = true
            tabLayout.getTabAt(TAB_POSITION_HA)!!.select()
        } else if (setting == StartupFragment.StartupPage.CAM.index) {
            tabLayout.getTabAt(TAB_POSITION_CAMS)!!.select()
        } else if (setting == StartupFragment.StartupPage.EVENT.index) {
            tabLayout.getTabAt(TAB_POSITION_EVENTS)!!.select()
        } else if (setting == StartupFragment.StartupPage.ANNOUNCEMENT.index) {
            tabLayout.getTabAt(TAB_POSITION_ANNOUNCEMENTS)!!.select()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Keeps a reference to the add item so that tab switches can hide it and the HA tab can hand
     * it to its fragment.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_right_drawer_open_button, menu)
        mMenuItemAddButton = menu.findItem(R.id.add_button)
    }

    /**
     * open_drawer opens the right-hand (END) drawer set up by setupDrawer. Other items go to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.open_drawer) {
            mDrawerLayout!!.openDrawer(GravityCompat.END)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Leaves an inner HA page by popping one back-stack entry, then clears the HA inner-page flag,
     * hides the add item and sets the automation title. When the back stack is empty, nothing
     * happens. The menu item is asserted non-null, so this needs the options menu to exist
     * already.
     */
    fun backOnToolBarPressed() {
        val fm = requireActivity().supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack()
            mHAFragment?.let {
                it.mIsVisitingInnerFragments = false
            }
            mMenuItemAddButton!!.isVisible = false
            updateToolbarTitle(R.string.v2_hd_automation)
        }
    }

    /**
     * Back key order: close the open right drawer first; otherwise step out of an inner HA page;
     * otherwise ask whether to quit, where Yes logs out. Nothing is done while the activity is
     * finishing.
     */
    override fun onBackKeyPressed() {
        val activity: SingleFragmentActivity = this.activity as SingleFragmentActivity
        if (!activity.isFinishing) {
            if (activity.mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                activity.mDrawerLayout.closeDrawer(GravityCompat.END)
            } else {
                // Only true when the HA tab is current and its fragment reports an inner page.
                if (!isShowHAInnerFragments()) {
                    val builder = AlertDialog.Builder(
                        activity
                    )
                    builder.setTitle("")
                    builder.setMessage(R.string.v2_mg_confirm_quit)
                    builder.setPositiveButton(R.string.v2_yes,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                                val activity: SingleFragmentActivity = getActivity() as SingleFragmentActivity
                                if (!activity.isFinishing) {
                                    UIHelper.logout(activity, null)
                                }
                            }
                        })
                    val dialog = builder.create()
                    // The dialog is added to the activity's dialog list as well as shown, so the
                    // activity keeps hold of every dialog it opened.
                    activity.mDialogs.add(dialog)
                    dialog.show()
                } else {
                    backOnToolBarPressed()
                }
            }
        }
    }

    /**
     * Order matters here. The tabs are set up first, because the title, drawer and listener steps
     * rely on views from mRoot. The listeners are created before the first requestDataUpdate calls
     * that receive them.
     */
    private fun init(shouldLoadVDPDirectly: Boolean) {
        // setupTabLayout receives the flag, and init is called only with false.
        setupTabLayout(mRoot!!, shouldLoadVDPDirectly)

        //request protal
        doGetPanelName()

        // Starts with the plain security title. The panel-name response redraws it with the
        // gateway name appended.
        updateToolbarTitle(R.string.v2_hd_security)
        mCurrentTabStringID = R.string.v2_hd_security

        // setupDrawer runs again when the panel-name response arrives and after a panel change, so
        // it must stay safe to repeat. It looks the views up again and replaces their click
        // listeners.
        setupDrawer()
        doGetUserInfo()
        doGetServicePlanInfo()
        doPanelReady()

        setHasOptionsMenu(true)

        // The listeners are kept in fields so that the periodic polling started below can reuse
        // the same instances.
        mPanelOnlineListener = PanelOnlineListener(this)
        mEventUreadOnlineListener = EventUnreadListener(this)

        //update online status
        PanelOnlineCenter.getInstace().requestDataUpdate(null, this, mPanelOnlineListener!!, true)
        startPollingPanelOnlineCenterPeriodically(null)

        //update unread event count
        EventUnreadCenter.getInstace()
            .requestDataUpdate(null, this, mEventUreadOnlineListener!!, true)
        startPollingEventUnreadCenterPeriodically(null)
    }

    /**
     * Forwards online-status updates to the fragment through a weak reference, so a data center
     * that outlives the fragment does not keep it in memory. It does nothing if the fragment has
     * been collected or is no longer added.
     */
    private class PanelOnlineListener constructor(fragment: MainFragment) :
        DataCenter.OnDataCenterUpdatedListener {
        internal var mMainFragmentWeakReference = WeakReference(fragment)

        override fun onDataUpdatedSuccessful() {
            val fragment = mMainFragmentWeakReference.get() as? Secom4SecureMainFragment ?: return
            if (fragment.isAdded()) {
                fragment.handlePanelOnlineStatus()
            }
        }

        /**
         * Failures are handled only when the base_url string resource contains "v2". In that case
         * the fragment re-reads PanelOnlineCenter.isOnline exactly as it does on success.
         * Otherwise a failed update leaves the tabs unchanged.
         */
        override fun onDataUpdatedFailed() {
            if (UIHelper.getResString(R.string.base_url).contains("v2")) {
                val fragment = mMainFragmentWeakReference.get() as? Secom4SecureMainFragment ?: return
                if (fragment.isAdded()) {
                    fragment.handlePanelOnlineStatus()
                }
            }
        }

        override fun onDataUpdatedSuccessfulForControl() {}
    }

    /**
     * Turns the unread-event count into the events-tab badge. Like PanelOnlineListener, it holds
     * the fragment only weakly and returns early if the fragment is gone or not added.
     */
    private class EventUnreadListener constructor(fragment: MainFragment) :
        DataCenter.OnDataCenterUpdatedListener {
        internal var mMainFragmentWeakReference = WeakReference(fragment)

        override fun onDataUpdatedSuccessful() {
            val fragment = mMainFragmentWeakReference.get() as? Secom4SecureMainFragment ?: return
            if (fragment.isAdded()) {
                // The count is asserted non-null. It is converted with Integer.valueOf below, and
                // any exception hides the badge and resets mBadgeCount to 0.
                val unreadCount = EventUnreadCenter.getInstace().mUnreadCount!!
                LogUtils.d("climax.4secure", "[MainFragment][mEventUreadOnlineListener] unreadCount = $unreadCount")
                val count: Int
                try {
                    count = Integer.valueOf(unreadCount)
                } catch (e: Exception) {
                    fragment.mBadge!!.visibility = View.INVISIBLE
                    fragment.mBadgeCount = 0
                    return
                }
                fragment.mBadgeCount = count

                // Examples: 150 shows "99+"; 7 shows "7"; 0 or a negative value hides the badge.
                // Between 1 and 99, the text comes from the raw unreadCount value rather than from
                // the parsed number.
                if (fragment.mBadgeCount > 99) {
                    fragment.mBadgeText!!.text = "99+"
                    fragment.mBadge!!.visibility = View.VISIBLE
                } else if (fragment.mBadgeCount <= 99 && fragment.mBadgeCount > 0) {
                    fragment.mBadgeText!!.text = unreadCount.toString()
                    fragment.mBadge!!.visibility = View.VISIBLE
                } else {
                    fragment.mBadge!!.visibility = View.INVISIBLE
                }
            }
        }

        override fun onDataUpdatedFailed() {}
        override fun onDataUpdatedSuccessfulForControl() {}
    }

    /**
     * Online: the HA and cams icons are restored, except on the tab that is current, so it keeps
     * its "on" icon. The blocker is hidden and the indicator regains its height. Offline: the
     * indicator is hidden, and the user is sent back to home from HA or cams. Both of those tabs
     * get offline icons, and an optional LAN prompt is shown.
     */
    private fun handlePanelOnlineStatus() {
        if (PanelOnlineCenter.getInstace().isOnline) {
            val tabs = mRoot!!.findViewById<TabLayout>(R.id.tabs)
            // Skipping the current tab keeps the "on" icon that changeTabIcons gave it.
            if (mCurrentTabPosition != TAB_POSITION_HA) {
                tabs.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation)
            }
            if (mCurrentTabPosition != TAB_POSITION_CAMS) {
                tabs.getTabAt(TAB_POSITION_CAMS)!!.setIcon(R.drawable.tab_cam)
            }
            mOfflineBlocker!!.visibility = View.GONE
            tabs.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        } else {
            // The layout is looked up through mRoot instead of mTabLayout, and both refer to the
            // tabs view.
            val tabs = mRoot!!.findViewById<TabLayout>(R.id.tabs)
            tabs.setSelectedTabIndicatorHeight(0)
            // The blocker covers only the home tab. Events and announcements stay usable while
            // offline.
            if (mCurrentTabPosition == TAB_POSITION_HOME) {
                mOfflineBlocker!!.visibility = View.VISIBLE
            }

            // HA and cams need the panel, so the user is moved to home. That selection runs the
            // tab listener, and for a Manager it swaps in the home page.
            if (mCurrentTabPosition != TAB_POSITION_HOME &&
                mCurrentTabPosition != TAB_POSITION_EVENTS &&
                mCurrentTabPosition != TAB_POSITION_ANNOUNCEMENTS) {
                tabs.getTabAt(TAB_POSITION_HOME)!!.select()
                mOfflineBlocker!!.visibility = View.VISIBLE
            }

            // The offline icons are set on every offline result, including on the tab that is
            // currently selected.
            tabs.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation_offline)
            tabs.getTabAt(TAB_POSITION_CAMS)!!.setIcon(R.drawable.tab_cam_offline)

            // The prompt appears only in flavors that enable the LAN scan, and only when no
            // earlier prompt is still showing. It cannot be cancelled with back or an outside tap,
            // so the user must pick OK or Cancel. OK opens LanScanActivity.
            if (FlavorFactory.getFlavorInstance().shouldShowLanScanFragment() && mLanDialog?.isShowing != true) {
                val builder = AlertDialog.Builder(
                    context
                )
                builder.setTitle("")
                builder.setMessage(R.string.v2_mg_switch_to_lan_logged_in)
                builder.setPositiveButton(R.string.v2_ok,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface, i: Int) {
                            startNewActivity(
                                false,
                                LanScanActivity.newIntent(context))
                        }
                    })
                builder.setNegativeButton(R.string.v2_cancel,
                    DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() })
                val dialog = builder.create()
                dialog.setCancelable(false)
                mLanDialog = dialog
                mDialogs.add(dialog)
                dialog.show()
            }
        }
    }

    /**
     * Fills the right-hand drawer from the activity's views. It sets icons and labels, hides
     * entries this screen does not use, wires click handlers, and shows or hides entries by user
     * level and panel. It needs the host activity to have the drawer_layout and nav_right_view
     * views.
     */
    private fun setupDrawer() {
        // The drawer belongs to the activity, not to this fragment's layout, so it is found
        // through requireActivity().
        mDrawerLayout = requireActivity().findViewById(R.id.drawer_layout)

        //Right Navigation View
        val navigationView =
            requireActivity().findViewById<NavigationView>(R.id.nav_right_view)

        mUserAvatarImageView = navigationView.findViewById(R.id.avatar_imageView)
        mNameTextView = navigationView.findViewById(R.id.name_text_view)
        mPhoneTextView = navigationView.findViewById(R.id.phone_text_view)
        mEmailTextView = navigationView.findViewById(R.id.email_text_view)

        // Video, chime, bypass, notification, smart alert, logout and code entries are hidden.
        // Several of them still get an icon and label set.
        val videoSetting = navigationView.findViewById<LinearLayout>(R.id.video_setting)
        videoSetting.visibility = View.GONE

        val chimeSetting = navigationView.findViewById<LinearLayout>(R.id.chime_setting)
        chimeSetting.visibility = View.GONE

        val deviceBypass = navigationView.findViewById<LinearLayout>(R.id.device_bypass)
        deviceBypass.visibility = View.GONE

        val userInfoLayout = navigationView.findViewById<LinearLayout>(R.id.user_info)
        val userInfoIcon = userInfoLayout.findViewById<ImageView>(R.id.icon_image_view)
        val userInfoText = userInfoLayout.findViewById<TextView>(R.id.text_view)
        userInfoIcon.setImageResource(R.drawable.icon_user_info)
        userInfoText.setText(R.string.v2_info_user)

        val notificationSetting = navigationView.findViewById<LinearLayout>(R.id.notification_setting)
        notificationSetting.visibility = View.GONE
        val notificationIcon = notificationSetting.findViewById<ImageView>(R.id.icon_image_view)
        val notificationText = notificationSetting.findViewById<TextView>(R.id.text_view)
        notificationIcon.setImageResource(R.drawable.icon_notification_setting)
        notificationText.setText(R.string.v2_hd_notification)

        val smartalertSetting = navigationView.findViewById<LinearLayout>(R.id.smartalert_setting)
        smartalertSetting.visibility = View.GONE
        val smartalertIcon = smartalertSetting.findViewById<ImageView>(R.id.icon_image_view)
        val smartalertText = smartalertSetting.findViewById<TextView>(R.id.text_view)
        smartalertIcon.setImageResource(R.drawable.icon_smart_alert)
        smartalertText.setText(R.string.v2_hd_smart_alert)

        val about = navigationView.findViewById<LinearLayout>(R.id.about)
        val aboutIcon = about.findViewById<ImageView>(R.id.icon_image_view)
        val aboutText = about.findViewById<TextView>(R.id.text_view)
        aboutIcon.setImageResource(R.drawable.icon_about)
        aboutText.setText(R.string.v2_about)

        val logout = navigationView.findViewById<LinearLayout>(R.id.logout)
        logout.visibility = View.GONE
        val logoutIcon = logout.findViewById<ImageView>(R.id.icon_image_view)
        val logoutText = logout.findViewById<TextView>(R.id.text_view)
        logoutIcon.setImageResource(R.drawable.icon_logout)
        logoutText.setText(R.string.v2_logout)

        val startupSetting = navigationView.findViewById<LinearLayout>(R.id.startup)
        val startupIcon = startupSetting.findViewById<ImageView>(R.id.icon_image_view)
        val startupText = startupSetting.findViewById<TextView>(R.id.text_view)
        startupIcon.setImageResource(R.drawable.icon_home_setting)
        startupText.setText(R.string.v2_hd_startup_page)

        val privateSetting = navigationView.findViewById<LinearLayout>(R.id.private_setting)
        val privateSettingIcon = privateSetting.findViewById<ImageView>(R.id.icon_image_view)
        val privateSettingText = privateSetting.findViewById<TextView>(R.id.text_view)
        privateSettingIcon.setImageResource(R.drawable.icon_private_setting)
        privateSettingText.setText(R.string.v2_setting_private)

        val privateGroup = navigationView.findViewById<LinearLayout>(R.id.private_group)
        val privateGroupIcon = privateGroup.findViewById<ImageView>(R.id.icon_image_view)
        val privateGroupText = privateGroup.findViewById<TextView>(R.id.text_view)
        privateGroupIcon.setImageResource(R.drawable.icon_private_group)
        privateGroupText.setText(R.string.v2_setting_private_group)

        // Biometrics is hidden unless the hardware exists and the flavor allows it. Even then, it
        // is hidden again when the user typed their credentials and the current panel MAC differs
        // from the MAC stored for the last logged-in user.
        val fingerprint = navigationView.findViewById<LinearLayout>(R.id.fingerprint)
        fingerprint.visibility = View.GONE
        if (BiometricUtil.isHardwareAvailable(context)) {
            if (FlavorFactory.getFlavorInstance().isShowFingerprint) {
                fingerprint.visibility = View.VISIBLE

                val sharedPreferencesHelper = SharedPreferencesHelper(context)
                // Each stored value is decrypted with decryptedWithAES128, and a null result
                // becomes an empty string. These values are read once here and captured by the
                // click handler below, so later changes are only seen after setupDrawer runs
                // again.
                val fingerprintBindingUser = sharedPreferencesHelper.getFingerprintBindingUser("").decryptedWithAES128()?:""
                val lastLoginUser = sharedPreferencesHelper.getLastLoginUserName("").decryptedWithAES128()?:""
                val bindingPanelMac = sharedPreferencesHelper.getPanelMacByUserID(lastLoginUser, "").decryptedWithAES128()?:""
                val loginType = sharedPreferencesHelper.getLoginType(Constants.LOGIN_FROM_EDITTEXT)
                val isLoginActive = sharedPreferencesHelper.getIsBioLoginActived(false)

                // Hide biometrics when the current panel is not the one stored for the last logged-in user
                if (GlobalInfo.sMacID != bindingPanelMac && loginType == Constants.LOGIN_FROM_EDITTEXT) {  //current logged-in panel != stored panel
                    fingerprint.visibility = View.GONE
                }

                val fingerprintIcon = fingerprint.findViewById<ImageView>(R.id.icon_image_view)
                val fingerprintText = fingerprint.findViewById<TextView>(R.id.text_view)
                fingerprintIcon.setImageResource(R.drawable.icon_fingerprint)
                fingerprintText.setText(R.string.v2_setting_biometrics)
                // Checks are made at click time: if no biometric is enrolled, a warning is shown.
                // If biometric login is active but bound to a different user than the last login,
                // a different warning is shown. Otherwise FingerprintActivity opens.
                fingerprint.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (BiometricUtil.hasBiometricEnrolled(context)) {
                            if (isLoginActive && lastLoginUser != fingerprintBindingUser) {
                                val warningMsg = getString(R.string.v2_mg_bio_info_linked)
                                showWarningDialog(warningMsg)
                            }
                            else {
                                startNewActivity(false, FingerprintActivity.newIntent(context))
                            }
                        } else {
                            val warningMsg = getString(R.string.v2_mg_bio_info_not_registered)
                            showWarningDialog(warningMsg)
                        }
                    }
                })
            }
        }


        val codeLayout = navigationView.findViewById<LinearLayout>(R.id.code)
        codeLayout.visibility = View.GONE

        userInfoLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = UserInfoActivity.newIntent(context)
                startNewActivity(false, intent)
            }
        })

        about.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = AboutActivity.newIntent(context)
                startNewActivity(false,intent)
            }
        })

        // When the events tab is current, all events are marked read before logging out. The same
        // happens in the tab listener when the user leaves that tab.
        logout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (mCurrentTabPosition == TAB_POSITION_EVENTS) {
                    doEventReadAll()
                }

                val activity: SingleFragmentActivity = getActivity() as SingleFragmentActivity
                UIHelper.logout(activity, null)
            }
        })

        notificationSetting.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = NotificationActivity.newIntent(context)
                startNewActivity(false,intent)
            }
        })

        // The startup screen receives the list of selectable tabs from getTabsForStartup as a
        // Serializable extra named "tabs".
        startupSetting.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = StartupActivity.newIntent(context)
                intent.putExtra("tabs", getTabsForStartup() as Serializable)
                startNewActivity(false,intent)
            }
        })

        privateSetting.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = PrivateSettingActivity.newIntent(context)
                startNewActivity(false,intent)
            }
        })

        // This is started for a result, and onActivityResult reacts when the result code is
        // CHANGE_PANEL_SUCCESS.
        privateGroup.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = PrivateGroupActivity.newIntent(context)
                startActivityForResult(intent, CHANGE_PANEL_REQUEST)
            }
        })

        navigationView.findViewById<ImageView>(R.id.logout_img).visibility = View.GONE

        // Normal users lose private group, private settings and the startup page. Every other
        // level gets them, but private settings and the startup page are hidden again when the
        // current panel is not the master panel.
        when (GlobalInfo.sSecomUserLevel) {
            LevelType.Normal -> {
                privateGroup.visibility = View.GONE
                privateSetting.visibility = View.GONE
                startupSetting.visibility = View.GONE
            }
            else -> {
                privateGroup.visibility = View.VISIBLE

                privateSetting.visibility = View.VISIBLE
                userInfoLayout.visibility = View.VISIBLE
                startupSetting.visibility = View.VISIBLE

                if (GlobalInfo.sMasterMacID != GlobalInfo.sMacID) {
                    privateSetting.visibility = View.GONE
                    startupSetting.visibility = View.GONE
                }
                else {
                    privateSetting.visibility = View.VISIBLE
                    startupSetting.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Values offered to the startup screen. 6 is dropped when the flavor hides announcements, for
     * example giving [0, 1, 2, 3].
     */
    override fun getTabsForStartup(): ArrayList<Int> {
        val tabs = arrayListOf(0, 1, 2, 3, 6)

        val flavorInstance = FlavorFactory.getFlavorInstance()
        if (!flavorInstance.isShowAnnouncement_Secom) {
            tabs.remove(6)
        }

        return tabs
    }

    /**
     * True only on the HA tab while its fragment reports an inner page. onBackKeyPressed uses it
     * to choose between popping that page and asking to quit.
     */
    override fun isShowHAInnerFragments(): Boolean {
        if (mCurrentTabPosition == TAB_POSITION_HA) {
            if (mHAFragment != null && mHAFragment!!.mIsVisitingInnerFragments) {
                return true
            }
        }
        return false
    }

    /**
     * Sets the icon of every tab from the selected position. HA and cams use offline icons
     * whenever the panel is offline, even when selected. Events and announcements have custom
     * views, so their images are found inside those views, and a missing custom view is skipped
     * through the safe calls.
     */
    private fun changeTabIcons(tabLayout: TabLayout) {
        if (tabLayout.selectedTabPosition == TAB_POSITION_HOME) {
            tabLayout.getTabAt(TAB_POSITION_HOME)!!.setIcon(R.drawable.tab_security_on)
        } else {
            tabLayout.getTabAt(TAB_POSITION_HOME)!!.setIcon(R.drawable.tab_security)
        }

        if (PanelOnlineCenter.getInstace().isOnline) {
            if (tabLayout.selectedTabPosition == TAB_POSITION_HA) {
                tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation_on)
            } else {
                tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation)
            }
            if (tabLayout.selectedTabPosition == TAB_POSITION_CAMS) {
                tabLayout.getTabAt(TAB_POSITION_CAMS)!!.setIcon(R.drawable.tab_cam_on)
            } else {
                tabLayout.getTabAt(TAB_POSITION_CAMS)!!.setIcon(R.drawable.tab_cam)
            }
        } else {
            tabLayout.getTabAt(TAB_POSITION_HA)!!.setIcon(R.drawable.tab_automation_offline)
            tabLayout.getTabAt(TAB_POSITION_CAMS)!!.setIcon(R.drawable.tab_cam_offline)
        }

        if (tabLayout.selectedTabPosition == TAB_POSITION_EVENTS) {
            val imageView = tabLayout
                .getTabAt(TAB_POSITION_EVENTS)!!
                .customView
                ?.findViewById<ImageView>(R.id.tab_events_image_view)
            imageView?.setImageResource(R.drawable.tab_event_on)
        } else {
            val imageView = tabLayout
                .getTabAt(TAB_POSITION_EVENTS)!!
                .customView
                ?.findViewById<ImageView>(R.id.tab_events_image_view)
            imageView?.setImageResource(R.drawable.tab_event)
        }

        if (tabLayout.selectedTabPosition == TAB_POSITION_ANNOUNCEMENTS) {
            val imageView = tabLayout
                .getTabAt(TAB_POSITION_ANNOUNCEMENTS)!!
                .customView
                ?.findViewById<ImageView>(R.id.tab_announce_image_view)
            imageView?.setImageResource(R.drawable.tab_announce_on)
        } else {
            val imageView = tabLayout
                .getTabAt(TAB_POSITION_ANNOUNCEMENTS)!!
                .customView
                ?.findViewById<ImageView>(R.id.tab_announce_image_view)
            imageView?.setImageResource(R.drawable.tab_announce)
        }
    }

    /**
     * Prepares the tabs, installs the selection listener and adds the home page as the first
     * content. The tabs themselves come from the inflated layout.
     */
    private fun setupTabLayout(v: View, shouldLoadVDPDirectly: Boolean) {
        mTabLayout = v.findViewById(R.id.tabs)
        // Gives the events tab its custom view. This sets mBadge and mBadgeText, which
        // EventUnreadListener and the tab listener later use with non-null assertions.
        initCustomTab(mTabLayout, TAB_POSITION_EVENTS)

        val flavorInstance = FlavorFactory.getFlavorInstance()
        val isShowAnnouncement_Secom = flavorInstance.isShowAnnouncement_Secom
        // With announcements off, the tab at position 4 is removed, leaving positions 0–3.
        if (isShowAnnouncement_Secom) {
            initCustomTab(mTabLayout, TAB_POSITION_ANNOUNCEMENTS)
        } else if (!isShowAnnouncement_Secom) {
            mTabLayout.removeTabAt(TAB_POSITION_ANNOUNCEMENTS)
        }

        // Tab taps are turned off for every level except Manager. The listener also returns early
        // for those users, so their content only changes through calls such as
        // switchToSecurityPage.
        if (GlobalInfo.sSecomUserLevel != LevelType.Manager) {
            disableTablayout()
        }

        // All page switching happens in onTabSelected. Reselecting or leaving a tab does nothing.
        mTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // While offline, selecting HA or cams returns at once. The content and
                // mCurrentTabPosition stay as they were.
                if (!PanelOnlineCenter.getInstace().isOnline && tab.getPosition() != TAB_POSITION_HOME &&
                    tab.getPosition() != TAB_POSITION_EVENTS && tab.getPosition() != TAB_POSITION_ANNOUNCEMENTS) {
                    return
                }

                // while offline, the blocker only covers the home tab
                if (!PanelOnlineCenter.getInstace().isOnline) {
                    // Reads the layout's selected position, which already refers to the newly
                    // selected tab.
                    if (mTabLayout.selectedTabPosition == TAB_POSITION_HOME) {
                        mOfflineBlocker!!.visibility = View.VISIBLE
                    }
                    else {
                        mOfflineBlocker!!.visibility = View.GONE
                    }
                }

                // Non-Manager users stop here, after the blocker has been updated.
                if (GlobalInfo.sSecomUserLevel != LevelType.Manager) {
                    return
                }

                // mCurrentTabPosition still holds the tab being left, so leaving events marks all
                // events read. It must be read before the next line overwrites it.
                if (mCurrentTabPosition == TAB_POSITION_EVENTS) {
                    doEventReadAll()
                }
                mCurrentTabPosition = tab.position
                changeTabIcons(mTabLayout)

                // Each branch sets the title and its string id, hides the add item, removes every
                // fragment except this MainFragment, and adds the new page. Every branch except
                // events restarts unread polling.
                if (tab.position == TAB_POSITION_HOME) {
                    val fragment = SecomZ1HomeFragment.newInstance()
                    mCurrentTabStringID = R.string.v2_hd_security
                    updateToolbarTitle(R.string.v2_hd_security)
                    mMenuItemAddButton?.isVisible = false

                    // Each removal is its own committed transaction. The add that follows is
                    // committed after them, so the container ends up with only the new page.
                    val fragmentManager = requireFragmentManager()
                    val fragmentList = fragmentManager.fragments
                    for (fragmentFromList in fragmentList) {
                        if (fragmentFromList !is MainFragment && fragmentFromList != null) {
                            fragmentManager.beginTransaction().remove(fragmentFromList).commit()
                        }
                    }
                    fragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment).commit()
                    // Dropping the HA fragment means the next visit to HA starts with a new
                    // instance.
                    mHAFragment = null
                    startPollingEventUnreadCenterPeriodically(null)
                }
                else if (tab.position == TAB_POSITION_HA) {
                    // The instance prepared in onCreateView is reused when it is still set, which
                    // carries fromStartupFlag.
                    if (mHAFragment == null) {
                        mHAFragment = HAFragment.newInstance()
                    }
                    // Gives the HA fragment the add item, so it can show the item for its own
                    // pages.
                    mHAFragment!!.mRoomMenuItem = mMenuItemAddButton
                    mCurrentTabStringID = R.string.v2_hd_automation
                    updateToolbarTitle(R.string.v2_hd_automation)
                    mMenuItemAddButton?.isVisible = false

                    val fragmentManager = requireFragmentManager()
                    val fragmentList = fragmentManager.fragments
                    for (fragmentFromList in fragmentList) {
                        if (fragmentFromList !is MainFragment && fragmentFromList != null) {
                            fragmentManager.beginTransaction().remove(fragmentFromList).commit()
                        }
                    }
                    fragmentManager.beginTransaction().add(R.id.fragmentContainer, mHAFragment ?: return).commit()
                    startPollingEventUnreadCenterPeriodically(null)
                }
                else if (tab.position == TAB_POSITION_CAMS) {
                    val fragment = IPCamDeviceFragment.newInstance()
                    mCurrentTabStringID = R.string.v2_hd_cam
                    updateToolbarTitle(R.string.v2_hd_cam)
                    mMenuItemAddButton?.isVisible = false

                    val fragmentManager = requireFragmentManager()
                    val fragmentList = fragmentManager.fragments
                    for (fragmentFromList in fragmentList) {
                        if (fragmentFromList !is MainFragment && fragmentFromList != null) {
                            fragmentManager.beginTransaction().remove(fragmentFromList).commit()
                        }
                    }
                    fragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment).commit()
                    mHAFragment = null
                    startPollingEventUnreadCenterPeriodically(null)
                }
                else if (tab.position == TAB_POSITION_EVENTS) {
                    // On the events tab, unread polling stops and the badge is hidden, because the
                    // list itself is on screen. Leaving the tab marks everything read and restarts
                    // polling.
                    val fragment = EventsFragment.newInstance()
                    mCurrentTabStringID = R.string.v2_hd_event
                    updateToolbarTitle(R.string.v2_hd_event)
                    mMenuItemAddButton?.isVisible = false

                    val fragmentManager = requireFragmentManager()
                    val fragmentList = fragmentManager.fragments
                    for (fragmentFromList in fragmentList) {
                        if (fragmentFromList !is MainFragment && fragmentFromList != null) {
                            fragmentManager.beginTransaction().remove(fragmentFromList).commit()
                        }
                    }
                    fragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment).commit()
                    mHAFragment = null
                    stopPollingEventUnreadCenterPeriodically()

                    mBadge!!.visibility = View.INVISIBLE
                }
                else if (tab.position == TAB_POSITION_ANNOUNCEMENTS) {
                    val fragment = AnnouncementFragment.newInstance()
                    mCurrentTabStringID = R.string.v2_hd_accouncement
                    updateToolbarTitle(R.string.v2_hd_accouncement)
                    mMenuItemAddButton?.isVisible = false

                    val fragmentManager = requireFragmentManager()
                    val fragmentList = fragmentManager.fragments
                    for (fragmentFromList in fragmentList) {
                        if (fragmentFromList !is MainFragment && fragmentFromList != null) {
                            fragmentManager.beginTransaction().remove(fragmentFromList).commit()
                        }
                    }
                    fragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment).commit()
                    mHAFragment = null
                    startPollingEventUnreadCenterPeriodically(null)

                    // Opening announcements hides the unread dot. Only the next
                    // AnnouncementsManager result can show it again.
                    mAnnouncementBadge!!.visibility = View.INVISIBLE
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // The initial page is added directly, because no tab-selected event fires for the already
        // selected home tab.
        val fragmentManager = requireFragmentManager()
        val fragment = SecomZ1HomeFragment.newInstance()
        fragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment).commit()
    }

    /**
     * Dot on the announcements tab. initCustomTab sets it and the AnnouncementsManager callback
     * toggles it.
     */
    private var mAnnouncementBadge: ImageView? = null

    /**
     * Only positions 3 (events) and 4 (announcements) get custom views. Other indexes are ignored.
     */
    private fun initCustomTab(tabLayout: TabLayout, index: Int) {
        val tabAt = tabLayout.getTabAt(index)
        // The events custom view carries the unread badge and its text view.
        if (index == TAB_POSITION_EVENTS) {
            val customTabView =
                LayoutInflater.from(context).inflate(R.layout.tab_item_events, null, false)

            tabAt!!.customView = customTabView

            mBadge = customTabView.findViewById(R.id.badge)
            mBadgeText = customTabView.findViewById(R.id.badge_textview)
        }
        else if (index == TAB_POSITION_ANNOUNCEMENTS) {
            val customTabView = LayoutInflater.from(context).inflate(R.layout.tab_item_announcements, null, false)

            tabAt!!.customView = customTabView

            //set unread badge
            mAnnouncementBadge = customTabView.findViewById(R.id.tab_announcement_unread_image_view)

            // Asks for an update straight away. The dot is visible when the callback reports
            // shouldUpdate, and invisible otherwise.
            AnnouncementsManager.instance(context).requestUpdate(object : AnnouncementsManager.OnUpdateListener {
                override fun onUpdated(shouldUpdate: Boolean, newData: ArrayList<Announcement>) {
                    if (shouldUpdate) {
                        mAnnouncementBadge!!.visibility = View.VISIBLE
                    }
                    else {
                        mAnnouncementBadge!!.visibility = View.INVISIBLE
                    }
                }
            })
        }
    }

    /**
     * Builds the action bar title from the resource. When the panel list is loaded, it appends " -
     * " and the gatewayName of the entry whose mac equals GlobalInfo.sMacID. For example,
     * "Security" with gateway "Home" becomes "Security - Home". If several entries match, the last
     * one wins. With no match or no list, the plain resource text is used.
     */
    override fun updateToolbarTitle(titleResID: Int) {
        val activity = activity as AppCompatActivity
        var title = getString(titleResID)
        // getString on an entry throws JSONException if the "mac" or "gatewayName" key is missing,
        // and nothing here catches it.
        if (mPanelList != null) {
            for (i in 0 until mPanelList!!.length()) {
                if (GlobalInfo.sMacID == mPanelList!!.getJSONObject(i).getString("mac")) {
                    title = getString(titleResID) + " - " + mPanelList!!.getJSONObject(i).getString("gatewayName")
                }
            }
        }

        if (activity.supportActionBar != null) {
            activity.supportActionBar!!.title = title
        }
    }

    /**
     * Sends the mark-all-read command with the body {"type":"all"} and no progress dialog. Both
     * listeners ignore the outcome, so a failure is silent.
     */
    private fun doEventReadAll() {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("type", "all")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        // The same sendRESTCommand shape is used for every request in this class: the command, the
        // session token, the JSON body, a response listener, an error listener, false and null.
        sendRESTCommand(
            HomePortalCommands.EVENT_READ_ALL,
            GlobalInfo.sToken,
            jsonObject,
            EventReadAllResponseListener(this, false),
            EventReadAllErrorListener(this, false),
            false,
            null
        )
    }

    /**
     * Its response handler is empty, so the server reply is not checked.
     */
    private class EventReadAllResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) :
        VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        }
    }

    private class EventReadAllErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean) :
        VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.EVENT_READ_ALL) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
    }

    /**
     * Requests the user profile with an empty body. UserInfoResponseListener stores the result and
     * fills the drawer header.
     */
    override fun doGetUserInfo() {
        val jsonObject = JSONObject()

        sendRESTCommand(
            HomePortalCommands.USER_INFO,
            GlobalInfo.sToken,
            jsonObject,
            UserInfoResponseListener(this, false),
            UserInfoErrorListener(this, false),
            false,
            null
        )
    }

    /**
     * On a successful reply, it stores the profile in GlobalInfo.sUserInfo, refreshes the drawer
     * text and loads the avatar. A reply that fails checkCommandResponseAndShowServerErrorToast
     * returns before any of this.
     */
    private class UserInfoResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) :
        VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val response = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            // The cast assumes the request came from this class, which holds for every place that
            // creates this listener here.
            val fragment = referencedFragment as Secom4SecureMainFragment
            if (response == false) {
                return
            }

            // The avatar stays empty if parsing throws before the avatar is read. In that case the
            // image load below uses a null path and shows the placeholder.
            var avatar = ""
            try {
                val data = responseJsonObject.getJSONObject("data")

                // A missing date_format defaults to 0. The other keys are read with getString and
                // throw if absent, and the catch below then leaves sUserInfo as it was.
                var dateFormat = 0
                if (data.has("date_format")) {
                    dateFormat = data.getInt("date_format")
                }

                // The display name is first_name and last_name joined by one space.
                GlobalInfo.sUserInfo = UserInfo(
                    data.getString("id"),
                    data.getString("dealer_id"),
                    data.getString("mail_address"),
                    data.getString("mobile_phone"),
                    data.getString("first_name") + " " + data.getString("last_name"),
                    dateFormat
                )

                avatar = data.getString("avatar")
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            // The text views are refreshed even after a JSON error, and then show whatever
            // GlobalInfo already held.
            fragment.updateUserInfoViews()
            // An empty avatar becomes a null path, so Picasso makes no request and shows the
            // placeholder. Otherwise the image is cropped to a circle at 60×60. The same icon is
            // shown while loading and on error.
            Picasso.with(fragment.context).load(if (avatar.isEmpty()) null else avatar)
                .placeholder(R.drawable.icon_group_no_pic)
                .error(R.drawable.icon_group_no_pic)
                .transform(CircleTransform())
                .resize(60, 60)
                .into(fragment.mUserAvatarImageView)
        }
    }

    private class UserInfoErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean) :
        VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.USER_INFO) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
    }

    /**
     * Fetches the service plan level with an empty body. Only the response listener acts on the
     * reply.
     */
    private fun doGetServicePlanInfo() {
        val jsonObject = JSONObject()

        sendRESTCommand(
            HomePortalCommands.VOUCHER_LEVEL_GET,
            GlobalInfo.sToken,
            jsonObject,
            ServicePlanInfoResponseListener(this, false),
            ServicePlanInfoErrorListener(this, false),
            false,
            null
        )
    }

    /**
     * Stores data.level in GlobalInfo.sServicePlanLevel. A failed check or a missing key leaves
     * the old value in place.
     */
    private class ServicePlanInfoResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) :
        VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject) == false) {
                return
            }

            try {
                val data = responseJsonObject.getJSONObject("data")
                GlobalInfo.sServicePlanLevel = data.getString("level")

            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
        }
    }

    private class ServicePlanInfoErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean) :
        VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.VOUCHER_LEVEL_GET) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
    }

    /**
     * Fills the drawer header. The name view shows GlobalInfo.sUserID, not the joined first and
     * last name kept in sUserInfo.
     */
    private fun updateUserInfoViews() {
        mNameTextView!!.text = GlobalInfo.sUserID
        mPhoneTextView!!.text = GlobalInfo.sUserInfo.mMobilePhone
        mEmailTextView!!.text = GlobalInfo.sUserInfo.mMailAddress
    }

    /**
     * Sends the panel-ready command with an empty body. Both its listeners ignore the outcome.
     */
    private fun doPanelReady() {
        val jsonObject = JSONObject()
        sendRESTCommand(
            HomePortalCommands.PANEL_READY,
            GlobalInfo.sToken,
            jsonObject,
            PanelReadyResponseListener(this, false),
            PanelReadyErrorListener(this, false),
            false,
            null
        )
    }

    private class PanelReadyResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) :
        VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        }
    }

    private class PanelReadyErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean) :
        VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.PANEL_READY) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
    }

    /**
     * Requests the private-group panel list. GetPanelNameResponseListener stores it, marks the
     * current panel, updates the title and rebuilds the drawer.
     */
    private fun doGetPanelName() {
        val jsonObject = JSONObject()
        sendRESTCommand(
            HomePortalCommands.PANEL_PRIVATE_GROUP,
            GlobalInfo.sToken,
            jsonObject,
            GetPanelNameResponseListener(this, false),
            GetPanelNameErrorListener(this, false),
            false,
            null
        )
    }

    /**
     * gatewayName of the current panel, empty until the panel-name response finds a matching mac.
     */
    private var mPanelName: String = ""
    /**
     * Request code for PrivateGroupActivity. CHANGE_PANEL_SUCCESS below is the result code that
     * onActivityResult treats as a panel change.
     */
    private val CHANGE_PANEL_REQUEST = 201
    private val CHANGE_PANEL_SUCCESS = 200

    /**
     * Walks the gatewayList. The entry whose mac equals GlobalInfo.sMacID gets "isCurrent" true
     * and supplies mPanelName and GlobalInfo.sSecomAccessLevel, and every other entry gets false.
     */
    private class GetPanelNameResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) :
        VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val response = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            val fragment = referencedFragment as Secom4SecureMainFragment
            if (response == false) {
                return
            }

            try {
                val data = responseJsonObject.getJSONObject("data")
                // The list is stored before it is walked. A JSONException partway through leaves
                // it stored with only some entries flagged.
                fragment.mPanelList = data.getJSONArray("gatewayList")
                for (i in 0 until fragment.mPanelList!!.length()) {
                    // mark the panel that is currently logged in
                    if (GlobalInfo.sMacID == fragment.mPanelList!!.getJSONObject(i).getString("mac")) {
                        fragment.mPanelList!!.getJSONObject(i).put("isCurrent", true)
                        fragment.mPanelName =
                            fragment.mPanelList!!.getJSONObject(i).getString("gatewayName")
                        GlobalInfo.sSecomAccessLevel =
                            fragment.mPanelList!!.getJSONObject(i).getString("accessLevel")
                    }
                    else {
                        fragment.mPanelList!!.getJSONObject(i).put("isCurrent", false)
                    }
                }
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            // The title is redrawn only once a gateway name was found. It uses the title id of the
            // tab currently shown.
            if (fragment.mPanelName.isNotEmpty() && fragment.mPanelName != "") {
                fragment.updateToolbarTitle(fragment.mCurrentTabStringID)
            }

            // Rebuilt after every successful reply, so the drawer's level-based visibility is
            // recomputed.
            fragment.setupDrawer()
        }
    }

    private class GetPanelNameErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean) :
        VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.PANEL_PRIVATE_GROUP) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
    }

    /**
     * Shows a message in the warning layout with a single OK button that dismisses it. The dialog
     * is added to mDialogs along with the others this fragment opens.
     */
    private fun showWarningDialog(msg: String) {
        val builder = AlertDialog.Builder(
            context
        )

        val customView = LayoutInflater.from(context).inflate(R.layout.dialog_warning_message, null)
        builder.setView(customView)

        val button = customView.findViewById<Button>(R.id.ok_button)
        val text1 = customView.findViewById<TextView>(R.id.text2)
        text1.text = msg

        val dialog = builder.create()
        // Back closes the dialog, but a tap outside it does not.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        button.setOnClickListener { dialog.dismiss() }

        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * Returns to the security page after a panel change. Normal and ManagerFromOther users get a
     * disabled tab strip, and other levels get it enabled again. In both cases unread polling
     * restarts.
     */
    private fun setToHomePage(tabLayout: TabLayout) {
        when (GlobalInfo.sSecomUserLevel) {
            LevelType.Normal, LevelType.ManagerFromOther -> {
                disableTablayout()
                switchToSecurityPage(tabLayout)
                startPollingEventUnreadCenterPeriodically(null)
            }
            else -> {
                enableTablayout()
                switchToSecurityPage(tabLayout)
                startPollingEventUnreadCenterPeriodically(null)
            }
        }
    }

    /**
     * Selects the home tab and swaps in a new home page itself, without relying on the tab
     * listener. The listener returns early for non-Managers and does not fire when home is already
     * selected.
     */
    private fun switchToSecurityPage(tabLayout: TabLayout) {
        val tabAt = tabLayout.getTabAt(TAB_POSITION_HOME)
        tabAt!!.select()
        // Set here because the listener may not run, and changeTabIcons plus later tab switches
        // depend on this value.
        mCurrentTabPosition = tabAt.position

        changeTabIcons(tabLayout)

        //switch to Z1HomeFragment
        val fragment = SecomZ1HomeFragment.newInstance()
        updateToolbarTitle(R.string.v2_hd_security)
        mMenuItemAddButton?.isVisible = false

        // The same removal as in the tab listener: every fragment except this MainFragment is
        // removed, each in its own transaction, before the home page is added.
        val fragmentManager = requireFragmentManager()
        val fragmentList = fragmentManager.fragments
        for (fragmentFromList in fragmentList) {
            if (fragmentFromList !is MainFragment && fragmentFromList != null) {
                fragmentManager.beginTransaction().remove(fragmentFromList).commit()
            }
        }
        fragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment).commit()
        mHAFragment = null
    }

    /**
     * A TabLayout's first child is the strip holding one view per tab. The cast assumes that child
     * is a LinearLayout, which it is for the material TabLayout. Disabling the strip and each tab
     * view stops taps from selecting tabs.
     */
    private fun disableTablayout() {
        // enableTablayout below undoes this in the same way.
        val tabStrip = mTabLayout.getChildAt(0) as LinearLayout
        tabStrip.isEnabled = false

        for (i in 0 until tabStrip.childCount) {
            tabStrip.getChildAt(i).isEnabled = false
        }
    }

    private fun enableTablayout() {
        val tabStrip = mTabLayout.getChildAt(0) as LinearLayout
        tabStrip.isEnabled = true

        for (i in 0 until tabStrip.childCount) {
            tabStrip.getChildAt(i).isEnabled = true
        }
    }

    /**
     * Handles only the private group result. When it returns CHANGE_PANEL_SUCCESS for
     * CHANGE_PANEL_REQUEST, the title is reset, and unless the activity is finishing the drawer is
     * rebuilt and the home tab restored.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Example: a result of 200 with request code 201 takes this path, and any other pair is
        // ignored.
        if (resultCode == CHANGE_PANEL_SUCCESS && requestCode == CHANGE_PANEL_REQUEST) {
            val activity: SingleFragmentActivity = getActivity() as SingleFragmentActivity
            updateToolbarTitle(R.string.v2_hd_security)
            if (!activity.isFinishing) {
                setupDrawer()
                setToHomePage(mTabLayout)
                // An open drawer is closed after a 500 ms delay. The handler is created on the
                // thread running onActivityResult and posts the close there.
                if (activity.mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                    val handler = Handler()
                    val r = Runnable { activity.mDrawerLayout.closeDrawer(GravityCompat.END) }
                    handler.postDelayed(r, 500)
                }
            }
        }
    }

    /**
     * Called through the listener registered in onCreateView, and logs out at once with no prompt.
     */
    override fun onTokenExpired() {
        val activity: SingleFragmentActivity = this.activity as SingleFragmentActivity
        UIHelper.logout(activity, null)
    }

    companion object {
        /**
         * Returns the screen typed as MainFragment, so callers only see the base type.
         */
        fun newInstance(): MainFragment {
            return Secom4SecureMainFragment()
        }
    }
}
