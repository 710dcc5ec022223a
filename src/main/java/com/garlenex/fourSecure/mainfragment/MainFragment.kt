/*
 * The main post-login screen: on view creation it sends the startup REST requests, and once the
 * voucher answer arrives the drawer, the tab host and the background polling are built. Tabs come
 * from mTabList, which initTabList fills; createTabLayout runs only once, turns each entry into a
 * TabLayout tab at the same position, and selects the tab chosen as startup page. showTab then
 * swaps that tab's fragment into the container, updates icons, title and offline blocker, and
 * stops or restarts the unread-count polling. mShownTabPosition, mTabEvent and mTabSecurity are
 * shared by tab handling, polling, the badge and the back handling, and all of them compare
 * positions within mTabList.
 */
package com.garlenex.fourSecure.mainfragment

import android.content.DialogInterface
import android.content.Intent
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
import androidx.fragment.app.FragmentManager
import com.android.volley.VolleyError
import com.garlenex.fourSecure.BackPressedFragment
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.announcementTab.AnnouncementFragment
import com.garlenex.fourSecure.camTab.vdpList.IPCamDeviceFragment
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.AboutActivity
import com.garlenex.fourSecure.drawerMenu.ByPassActivity
import com.garlenex.fourSecure.drawerMenu.accountList.AccountListActivity
import com.garlenex.fourSecure.drawerMenu.code.PinCodeSettingActivity
import com.garlenex.fourSecure.drawerMenu.fingerprint.FingerprintActivity
import com.garlenex.fourSecure.drawerMenu.reporting.ReportingActivity
import com.garlenex.fourSecure.login.biometric.BiometricUtil
import com.garlenex.fourSecure.drawerMenu.notification.NotificationActivity
import com.garlenex.fourSecure.drawerMenu.arAssistant.ARAssistantActivity
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDActivity
import com.garlenex.fourSecure.drawerMenu.smartalert.GeofenceSettingData
import com.garlenex.fourSecure.drawerMenu.smartalert.SmartAlertActivity
import com.garlenex.fourSecure.drawerMenu.startup.StartupActivity
import com.garlenex.fourSecure.drawerMenu.startup.StartupFragment
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.allDevicesTab.AllDevicesFragment
import com.garlenex.fourSecure.eventTab.EventsFragment
import com.garlenex.fourSecure.haTab.HAFragment
import com.garlenex.fourSecure.healthcareTab.HCDeviceListFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.BitmapUtils
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.toCheckEnable
import com.garlenex.fourSecure.homeTab.HomeFragment
import com.garlenex.fourSecure.homeTab.ModeChangeFragment
import com.garlenex.fourSecure.login.PanelSelectionActivity
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.EventUnreadCenter
import com.garlenex.fourSecure.models.Panel
import com.garlenex.fourSecure.models.PanelOnlineCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.lang.ref.WeakReference

/**
 * The main screen after login (default flavor): a tab host built from a list of TabIndex, a right
 * drawer with the user, the panel and the exits, and the background refresh of panel online state
 * and unread events.
 *
 * On start it asks the server for the voucher (service plan) level; the drawer, the tabs and the
 * polling are built once that answer arrives (VoucherLevelResponseListener, or the "030" error,
 * which still builds them). It also asks for the panel info (drawer panel name), the user info
 * (drawer header), panel ready, the geofence settings (when the flavor supports geofencing) and
 * the Hikvision/EZVIZ user token (when such cameras are supported).
 *
 * Each tab shows its fragment in R.id.fragmentContainer. Only tabs whose fragment is in the build
 * get an entry in mTabList (see initTabList).
 */
open class MainFragment : PollingCommandFragment(), CommandFragment.TokenExpirationListener, BackPressedFragment {

    /**
     * Position in mTabList (and so in the TabLayout), not a startup-page tab number; only showTab
     * changes it, and onTabSelected reads it before showTab runs to learn which tab is being left.
     */
    var mShownTabPosition: Int = 0
    /**
     * Kept in the same order as the TabLayout's tabs, so a tab's position is its index here;
     * initTabList clears and refills it.
     */
    val mTabList = ArrayList<TabIndex>()
    /**
     * Null when the health care tab takes the security tab's place; then the offline blocker is
     * never shown.
     */
    var mTabSecurity: TabIndex? = null
    /**
     * Always set by initTabList; createTabLayout matches it by identity to give that tab the badge
     * layout, and other code finds its position with indexOf.
     */
    var mTabEvent: TabIndex? = null

    /**
     * Identity 0 counts as installer; createDrawer hides panel management for it.
     */
    val isInstaller: Boolean
        get() = GlobalInfo.sLoginIdentity == 0

    private var mRoot: View? = null
    private var mTabLayout: TabLayout? = null
    private var mOfflineBlocker: View? = null
    private var mDrawerLayout: DrawerLayout? = null
    private var mUserAvatarImageView: ImageView? = null
    private var mNameTextView: TextView? = null
    private var mPhoneTextView: TextView? = null
    private var mEmailTextView: TextView? = null
    private var mPanelNameTextView: TextView? = null
    private var mPanelIconImageView: ImageView? = null
    private var mMenuItemAddButton: MenuItem? = null
    /**
     * Empty means no avatar: updateUserInfoViews then shows the default picture;
     * UserInfoResponseListener sets it from the "avatar" key.
     */
    private var mAvatarUrl: String = ""
    /**
     * Set on the first createTabLayout call and never cleared here, so every later call returns at
     * once.
     */
    private var mUiCreated = false
    /**
     * True once showTab has run; createTabLayout checks it to avoid adding the start tab's
     * fragment a second time.
     */
    private var mTabShown = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRoot = inflater.inflate(R.layout.fragment_main_tabs, container, false)
        mTabLayout = mRoot!!.findViewById(R.id.tabs)
        mOfflineBlocker = mRoot!!.findViewById(R.id.offline_blocker)
        // The indicator is 5 px while the panel is online; handlePanelOnlineStatus sets it to 0
        // when offline and back to 5 when online.
        mTabLayout!!.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)

        // Registered again in onResume, so onTokenExpired still reaches this fragment after it
        // returns to the front.
        CommandFragment.addUniqueTokenExpirationListener(this)
        setHasOptionsMenu(true)
        // Shown until the first showTab call puts the selected tab's title in place.
        updateToolbarTitle(mainTitleResId())

        // These requests are sent without waiting for each other, so their answers may arrive in
        // any order.
        doGetVoucherLevel()
        doGetPanelInfo()
        doGetUserInfo()
        doPanelReady()
        if (FlavorFactory.getFlavorInstance().isSupportGeofencing) {
            doGetGeofencingSetting()
        }
        if (FlavorFactory.getFlavorInstance().isSupportHikvisionDevices || FlavorFactory.getFlavorInstance().isSupportEzvizDevices) {
            ApiCommandSender(this).doGetHikvisionUserToken(HikvisionTokenListener())
        }
        if (FlavorFactory.getFlavorInstance().isSupportDaHuaDevices) {
            // Only an answer that passes the server check stores a token; a missing accessToken
            // key gives an empty string through optString.
            ApiCommandSender(this).doGetDahuaToken(object : ApiCommandSender.OnSendCommandListener {
                override fun onPreExecute() {}
                override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject))
                        GlobalInfo.sDaHuaToken = responseJsonObject.getJSONObject("data").optString("accessToken")
                }
                // Errors are ignored, so GlobalInfo.sDaHuaToken keeps whatever value it held
                // before.
                override fun onErrorResponse(volleyError: VolleyError, referencedFragment: CommandFragment, command: String) {}
            })
        }

        WebsocketReceiver.getInstance().init()
        return mRoot
    }

    override fun onResume() {
        super.onResume()
        CommandFragment.addUniqueTokenExpirationListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_right_drawer_open_button, menu)
        mMenuItemAddButton = menu.findItem(R.id.add_button)
        // Hidden at start; showTab hides it again on every tab change.
        mMenuItemAddButton?.isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.open_drawer) {
            // The drawer opens from the END edge, the same edge onBackKeyPressed checks and
            // closes.
            mDrawerLayout?.openDrawer(Gravity.END)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    //region server requests
    private fun doGetVoucherLevel() {
        // Sent with the session token and an empty parameter object.
        sendRESTCommand(HomePortalCommands.VOUCHER_LEVEL_GET, GlobalInfo.sToken, JSONObject(),
            VoucherLevelResponseListener(this, false, this, false),
            VoucherLevelErrorListener(this, false, HomePortalCommands.VOUCHER_LEVEL_GET, this, false, HomePortalCommands.VOUCHER_LEVEL_GET),
            false, null)
    }

    private fun doGetPanelInfo() {
        sendRESTCommand(HomePortalCommands.PANEL_INFO, GlobalInfo.sToken, JSONObject(),
            PanelInfoResponseListener(this, false, this, false),
            PanelInfoErrorListener(this, false, HomePortalCommands.PANEL_INFO, this, false, HomePortalCommands.PANEL_INFO),
            false, null)
    }

    private fun doGetGeofencingSetting() {
        sendRESTCommand(HomePortalCommands.GEOFENCING_GET, GlobalInfo.sToken, JSONObject(),
            GeofencingSettingResponseListener(this, false, this, false),
            GeofencingSettingErrorListener(this, false, this, false, HomePortalCommands.GEOFENCING_GET),
            false, null)
    }

    private fun doPanelReady() {
        // Both the answer and any error are dropped.
        sendRESTCommand(HomePortalCommands.PANEL_READY, GlobalInfo.sToken, JSONObject(),
            IgnoredResponseListener(this),
            IgnoredErrorListener(this, HomePortalCommands.PANEL_READY),
            false, null)
    }

    /** Marks every event read (sent when the Events tab is left or the app is exited from it). */
    fun markAllEventsRead() {
        // The parameter object is {"type":"all"}; if put fails, the exception is only logged and
        // the request still goes out.
        val params = JSONObject()
        try {
            params.put("type", "all")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        sendRESTCommand(HomePortalCommands.EVENT_READ_ALL, GlobalInfo.sToken, params,
            IgnoredResponseListener(this),
            IgnoredErrorListener(this, HomePortalCommands.EVENT_READ_ALL),
            false, null)
    }

    open fun doGetUserInfo() {
        // Errors are ignored, so the drawer header keeps the GlobalInfo values already shown.
        sendRESTCommand(HomePortalCommands.USER_INFO, GlobalInfo.sToken, JSONObject(),
            UserInfoResponseListener(this),
            IgnoredErrorListener(this, HomePortalCommands.USER_INFO),
            false, null)
    }
    //endregion

    //region drawer
    /**
     * Fills the right drawer of the host activity: user header, panel management (current panel,
     * switch panel), the settings rows and the exits. Rows whose screens are not in the build stay
     * hidden (hook: show and wire them when their activity comes in).
     */
    fun createDrawer() {
        // The drawer belongs to the host activity, so its views are looked up there, not in mRoot;
        // when detached nothing is built.
        val activity = activity ?: return
        mDrawerLayout = activity.findViewById(R.id.drawer_layout)
        val navigationView = activity.findViewById<NavigationView>(R.id.nav_right_view) ?: return

        mUserAvatarImageView = navigationView.findViewById(R.id.avatar_imageView)
        mNameTextView = navigationView.findViewById(R.id.name_text_view)
        mPhoneTextView = navigationView.findViewById(R.id.phone_text_view)
        mEmailTextView = navigationView.findViewById(R.id.email_text_view)
        // Fills the header from the current GlobalInfo; UserInfoResponseListener calls this again
        // when fresh data arrives.
        updateUserInfoViews()

        // panel management
        val panelManagement = navigationView.findViewById<View>(R.id.header_panel_management)
        mPanelIconImageView = navigationView.findViewById(R.id.panel_icon_image_view)
        mPanelNameTextView = navigationView.findViewById(R.id.panel_name_text_view)
        val switchPanel = navigationView.findViewById<ImageView>(R.id.switch_panel_image_view)
        if (FlavorFactory.getFlavorInstance().isShowPanelManagement && !isInstaller) {
            panelManagement.visibility = View.VISIBLE
            // The icon load is posted to the view's message queue rather than run inline.
            mPanelIconImageView?.post(PanelIconLoader(mPanelIconImageView!!, this))
            updatePanelNameUI()
            // The switch icon shows only when the user owns more than one panel, e.g. a count of 1
            // hides it.
            switchPanel.visibility = if (GlobalInfo.sOwnPanelsCount > 1) View.VISIBLE else View.GONE
            switchPanel.setOnClickListener {
                startNewActivity(true, PanelSelectionActivity.newIntent(requireContext()))
            }
        } else {
            panelManagement.visibility = View.GONE
        }

        // Every row in the list is hidden first; smartalert_setting and brpd become visible again
        // below when the plan or flavor offers them.
        for (rowId in HIDDEN_DRAWER_ROWS) {
            navigationView.findViewById<View>(rowId)?.visibility = View.GONE
        }
        // smart alert (auto reminder, geofencing) when the feature plan offers it
        if (GlobalInfo.sFeaturePlan.smartAlert.toCheckEnable()) {
            showDrawerRow(navigationView, R.id.smartalert_setting, R.drawable.icon_smart_alert, R.string.v2_hd_smart_alert) {
                startNewActivity(false, SmartAlertActivity.newIntent(requireContext()))
            }
        }
        // the bluetooth panic device (BRPD) for flavors or feature plans with it; it needs a remembered login
        if (FlavorFactory.getFlavorInstance().isSupportBRPD || GlobalInfo.sFeaturePlan.brpd.toCheckEnable()) {
            showDrawerRow(navigationView, R.id.brpd, R.drawable.icon_bluetooth, R.string.v2_de_type_brpd) {
                // With no stored choice the default is false, so the reminder dialog shows instead
                // of BRPDActivity.
                if (SharedPreferencesHelper(requireContext()).getIsUserRemembered(false)) {
                    startNewActivity(false, BRPDActivity.newIntent(requireContext()))
                } else {
                    mDialogs.add(DialogUtils.showCommonDialog(requireContext(), title = null,
                        message = getString(R.string.v2_mg_widget_enable_check_remember_me_first)))
                }
            }
        }

        // settings rows, shown as the feature plan and the flavor say
        val plan = GlobalInfo.sFeaturePlan
        val flavor = FlavorFactory.getFlavorInstance()
        // Each intent lambda is called only when its row is clicked, so the startup row reads
        // mTabList as it is at click time; rows not offered are set to GONE.
        initDrawerRow(navigationView, R.id.user_info, R.drawable.icon_user_info, R.string.v2_info_user, toCheckEnable(plan.user_info)) { UserInfoActivity.newIntent(context) }
        initDrawerRow(navigationView, R.id.account_list, R.drawable.icon_user_info, R.string.v2_account_list, toCheckEnable(plan.account_list) && GlobalInfo.sIsMasterUser) { AccountListActivity.newIntent(requireContext()) }
        initDrawerRow(navigationView, R.id.notification_setting, R.drawable.icon_notification_setting, R.string.v2_hd_notification, toCheckEnable(plan.notification)) { NotificationActivity.newIntent(requireContext()) }
        // The startup screen gets the tab numbers of the tabs shown, so it can offer only pages
        // that exist.
        initDrawerRow(navigationView, R.id.startup, R.drawable.icon_home_setting, R.string.v2_hd_startup_page, toCheckEnable(plan.startupPage)) { StartupActivity.newIntent(context).putExtra(StartupFragment.EXTRA_KEY_TABS, getTabsForStartup()) }
        initDrawerRow(navigationView, R.id.device_bypass, R.drawable.icon_bypass, R.string.v2_bypass, flavor.isShowDeviceBypass) { ByPassActivity.newIntent(requireContext()) }
        initDrawerRow(navigationView, R.id.about, R.drawable.icon_about, R.string.v2_about, true) { AboutActivity.newIntent(context) }
        initDrawerRow(navigationView, R.id.code, R.drawable.icon_code, R.string.v2_panel_pincode_setting, toCheckEnable(plan.code)) { PinCodeSettingActivity.newIntent(requireContext()) }
        // Needs both the flavor flag and biometric hardware on the device.
        initDrawerRow(navigationView, R.id.fingerprint, R.drawable.icon_fingerprint, R.string.v2_setting_biometrics, flavor.isShowFingerprint && BiometricUtil.isHardwareAvailable(requireContext())) { FingerprintActivity.newIntent(requireContext()) }
        initDrawerRow(navigationView, R.id.reporting, R.drawable.icon_reporting, R.string.v2_setting_reporting, flavor.isShowReportingSetting) { ReportingActivity.newIntent(requireContext()) }
        // AR assistant: shown when the panel's feature plan has ar_assistant
        initDrawerRow(navigationView, R.id.ar_assistant, R.drawable.ar_ic_cam_plane, R.string.v2_ar_assistant, toCheckEnable(GlobalInfo.sFeaturePlan.arAssitant)) { ARAssistantActivity.newIntent(requireContext()) }

        // exits: the logout row, the header's logout icon and the bottom logout block
        val logout = navigationView.findViewById<LinearLayout>(R.id.logout)
        // The logout row gets its icon and text here, like the other rows; the three exit views
        // each get their own listener.
        logout.findViewById<ImageView>(R.id.icon_image_view).setImageResource(R.drawable.icon_logout)
        logout.findViewById<TextView>(R.id.text_view).setText(R.string.v2_logout)
        logout.setOnClickListener(DrawerExitListener1(this))
        navigationView.findViewById<ImageView>(R.id.logout_img).setOnClickListener(DrawerExitListener19(this))
        navigationView.findViewById<View>(R.id.logout_bottom_block).setOnClickListener(DrawerExitListener20(this))
    }

    /**
     * A missing row is skipped quietly; an existing row must hold icon_image_view and text_view,
     * which are filled before it is shown.
     */
    private fun showDrawerRow(navigationView: View, rowId: Int, iconResId: Int, textResId: Int, onClick: () -> Unit) {
        val row = navigationView.findViewById<View>(rowId) ?: return
        row.findViewById<ImageView>(R.id.icon_image_view).setImageResource(iconResId)
        row.findViewById<TextView>(R.id.text_view).setText(textResId)
        row.visibility = View.VISIBLE
        row.setOnClickListener { onClick() }
    }

    /**
     * Wraps the intent builder in a click handler that opens the activity; when not visible, the
     * row is set to GONE.
     */
    private fun initDrawerRow(navigationView: View, rowId: Int, iconId: Int, textId: Int, visible: Boolean, intent: () -> Intent) {
        if (visible) showDrawerRow(navigationView, rowId, iconId, textId) { startNewActivity(false, intent()) }
        else navigationView.findViewById<View>(rowId).visibility = View.GONE
    }

    private fun updateUserInfoViews() {
        // The name line shows the login ID from GlobalInfo, not the first and last name.
        mNameTextView?.text = GlobalInfo.sUserID
        mPhoneTextView?.text = GlobalInfo.sUserInfo.mMobilePhone
        mEmailTextView?.text = GlobalInfo.sUserInfo.mMailAddress
        // Until createDrawer has found the avatar view, only the text fields are updated.
        val avatarView = mUserAvatarImageView ?: return
        if (mAvatarUrl.isEmpty()) {
            avatarView.setImageResource(R.drawable.icon_group_no_pic)
        } else {
            // Picasso loads the image in the background, crops it to a circle at 60×60, and shows
            // the default picture while loading and on failure.
            Picasso.with(context).load(mAvatarUrl)
                .placeholder(R.drawable.icon_group_no_pic)
                .error(R.drawable.icon_group_no_pic)
                .transform(CircleTransform())
                .resize(60, 60)
                .into(avatarView)
        }
    }

    open fun updatePanelNameUI() {
        mPanelNameTextView?.text = GlobalInfo.sPanelName
    }

    /**
     * A file that BitmapUtils cannot load (null) falls back to the built-in icon for the panel
     * type.
     */
    fun getPanelIconFromStorage(file: File, imageView: ImageView) {
        val bitmap = BitmapUtils.loadFromStorage(file)
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap)
        } else {
            imageView.setImageResource(getDefaultPanelIconResId())
        }
    }

    /** The built-in icon for the current panel type (the same icons as the panel list). */
    fun getDefaultPanelIconResId(): Int {
        // All cases are exact matches except "Z", which matches any type starting with Z, e.g.
        // "ZX1" gives btn_new_z1; "GXC" is not "GX", so it gets the cubic icon; any other type
        // gets the gateway icon.
        val type = GlobalInfo.sPanelType
        return when {
            type == "H" -> R.drawable.btn_new_panel
            type == "M" -> R.drawable.btn_new_panel_m
            type == "VDP" -> R.drawable.btn_new_vdp3
            type == "VL" -> R.drawable.btn_new_vl
            type.startsWith("Z") -> R.drawable.btn_new_z1
            type == "GX" || type == "MX" -> R.drawable.btn_new_gx
            type == "GXC" -> R.drawable.btn_new_gx_cubic
            type == "BRPD" -> R.drawable.btn_new_brpd
            type == "1052_K60" -> R.drawable.btn_new_mx1052
            else -> R.drawable.btn_security_gateway
        }
    }
    //endregion

    //region tabs
    /**
     * The tabs in the order they are shown; TabIndex.index is the tab's startup-page tab number
     * (StartupFragment TAB_*), each shown by its feature-plan flag: security, all devices,
     * automation, health care (feature healthcare; on GX apps and ZX panels it takes the security
     * tab's place, as the startup page options do), cameras, events (EventsFragment, always;
     * mTabEvent, with the unread badge of tab_item_events) and announcements
     * (AnnouncementFragment, flavor isShowAnnouncement_Secom).
     */
    protected open fun initTabList() {
        // Cleared first so that a second call does not add the tabs twice.
        mTabList.clear()
        val healthCare = GlobalInfo.sFeaturePlan.healthcare.toCheckEnable()
        // When this is null, startup page 0 finds no matching tab and startupTabPosition falls
        // back to position 0.
        mTabSecurity = if (healthCare && (AppType.current == AppType._GX || Panel.isZXPanel())) null
            else TabIndex(R.string.v2_hd_security, TAB_SECURITY, R.drawable.tab_security, R.drawable.tab_security_on, HomeFragment.newInstance())
        mTabSecurity?.let { mTabList.add(it) }
        if (GlobalInfo.sFeaturePlan.alldevice.toCheckEnable()) {
            val allDevices = AllDevicesFragment.newInstance()
            mTabList.add(TabIndex(R.string.v2_hd_all_device, TAB_ALL_DEVICE, R.drawable.tab_all_device, R.drawable.tab_all_device_on, allDevices))
            // The area picked on the home tab's mode-change view (made anew each time that tab shows) is the one this tab lists.
            parentFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                    (f as? ModeChangeFragment)?.addOnAreaChangedListener(allDevices)
                }
            }, false)
        }
        if (GlobalInfo.sFeaturePlan.ha.toCheckEnable()) {
            mTabList.add(TabIndex(R.string.v2_hd_automation, TAB_AUTOMATION, R.drawable.tab_automation, R.drawable.tab_automation_on, HAFragment.newInstance()))
        }
        if (healthCare) {
            mTabList.add(TabIndex(R.string.v2_hd_healthcare, TAB_HEALTH_CARE, R.drawable.tab_healthcare, R.drawable.tab_healthcare_on, HCDeviceListFragment.newInstance()))
        }
        if (GlobalInfo.sFeaturePlan.ipCam.toCheckEnable()) {
            mTabList.add(TabIndex(R.string.v2_hd_cam, TAB_CAM, R.drawable.tab_cam, R.drawable.tab_cam_on, IPCamDeviceFragment.newInstance()))
        }
        // The Events tab is added in every case, so mTabList is never empty after this method.
        mTabEvent = TabIndex(R.string.v2_hd_event, TAB_EVENT, R.drawable.tab_event, R.drawable.tab_event_on, EventsFragment.newInstance())
        mTabList.add(mTabEvent!!)
        if (FlavorFactory.getFlavorInstance().isShowAnnouncement_Secom) {
            mTabList.add(TabIndex(R.string.v2_hd_accouncement, TAB_ANNOUNCEMENT, R.drawable.tab_announce, R.drawable.tab_announce_on, AnnouncementFragment.newInstance()))
        }
    }

    fun createTabLayout() {
        if (mUiCreated) {
            return
        }
        mUiCreated = true
        initTabList()
        // Without a TabLayout, mTabList is filled but no tabs or listener are set up.
        val tabLayout = mTabLayout ?: return

        for (tabIndex in mTabList) {
            val tab = tabLayout.newTab()
            // The badge layout replaces the default tab view for the Events tab only; the icon is
            // still set on it.
            if (tabIndex === mTabEvent) {
                tab.setCustomView(R.layout.tab_item_events)
            }
            tab.setIcon(tabIndex.icon)
            // Whether titles show depends on the flavor; icons are always set.
            if (FlavorFactory.getFlavorInstance().isShowTabText) {
                tab.setText(tabIndex.title)
            }
            // Added unselected so that building the tabs fires no selection callback before the
            // listener exists.
            tabLayout.addTab(tab, false)
        }

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Leaving the Events tab marks all events read.
                if (mTabEvent != null && mShownTabPosition == mTabList.indexOf(mTabEvent)) {
                    markAllEventsRead()
                }
                showTab(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // Tabs were added unselected, so select() fires onTabSelected and showTab; showTab is
        // called directly only if that did not happen.
        val startTab = startupTabPosition()
        tabLayout.getTabAt(startTab)?.select()
        if (!mTabShown) {
            showTab(startTab)
        }
    }

    private fun startupTabPosition(): Int {
        // The saved startup page defaults to 0 (security) when none is stored.
        val startupPage = SharedPreferencesHelper(requireContext()).getStartupIndex(0)
        // Maps the saved page to a tab number, e.g. page 3 gives TAB_AUTOMATION and page 9 gives
        // TAB_ALL_DEVICE; unknown values give TAB_SECURITY.
        val tabNumber = when (startupPage) {
            0 -> TAB_SECURITY
            in 1..6 -> TAB_AUTOMATION
            7 -> TAB_CAM
            8 -> TAB_EVENT
            9 -> TAB_ALL_DEVICE
            10 -> TAB_HEALTH_CARE
            11 -> TAB_ANNOUNCEMENT
            else -> TAB_SECURITY
        }
        // If that tab is not shown, e.g. page 7 with the camera tab off, the first tab (position
        // 0) is used.
        val position = mTabList.indexOfFirst { it.index == tabNumber }
        return if (position >= 0) position else 0
    }

    private fun showTab(position: Int) {
        // Positions outside mTabList are ignored and leave the current tab in place.
        if (position < 0 || position >= mTabList.size) {
            return
        }
        mShownTabPosition = position
        mTabShown = true
        changeTabIcons()
        val tabIndex = mTabList[position]
        updateToolbarTitle(tabIndex.title)
        mMenuItemAddButton?.isVisible = false

        // The Events tab lists the events itself, so unread polling stops there; other tabs
        // restart it, but only after startPolling has set the listener.
        if (mTabEvent != null && position == mTabList.indexOf(mTabEvent)) {
            stopPollingEventUnreadCenterPeriodically()
        } else if (mEventUreadOnlineListener != null) {
            startPollingEventUnreadCenterPeriodically(null)
        }

        // Every fragment in the parent manager except MainFragment instances is removed with
        // commitNow, so the old tab is gone before the new one is added.
        val fragmentManager = parentFragmentManager
        for (fragment in fragmentManager.fragments) {
            if (fragment !is MainFragment && fragment != null) {
                fragmentManager.beginTransaction().remove(fragment).commitNow()
            }
        }
        // The fragment object made in initTabList is added again each time its tab is shown, so
        // state kept in its fields carries over between visits.
        fragmentManager.beginTransaction().add(R.id.fragmentContainer, tabIndex.fragment).commit()
        // The blocker depends on which tab is shown, so it is recomputed on each switch.
        handlePanelOnlineStatus()
    }

    private fun changeTabIcons() {
        val tabLayout = mTabLayout ?: return
        for ((i, tabIndex) in mTabList.withIndex()) {
            // The shown tab gets its "on" icon and every other tab its normal icon.
            tabLayout.getTabAt(i)?.setIcon(if (i == mShownTabPosition) tabIndex.icon_on else tabIndex.icon)
        }
    }

    /** The toolbar title shown before the first tab is chosen. */
    protected open fun mainTitleResId(): Int = R.string.v2_hd_security

    /** The startup-page tab numbers of the tabs shown, for the startup page setting. */
    open fun getTabsForStartup(): ArrayList<Int> {
        // Listed in tab order, as startup-page tab numbers, not positions.
        val tabs = ArrayList<Int>()
        for (tabIndex in mTabList) {
            tabs.add(tabIndex.index)
        }
        return tabs
    }

    /** True while the automation tab shows one of its inner pages (back then leaves that page). */
    open fun isShowHAInnerFragments(): Boolean {
        // The base screen has no inner automation pages, so back always goes to onBackKeyPressed's
        // own handling.
        return false
    }
    //endregion

    //region polling
    /**
     * Starts the background refresh: panel online state (offline shows the blocker over the
     * security tab) and the unread event count.
     */
    fun startPolling() {
        // One request is made at once so the offline state is known without waiting for the first
        // periodic round.
        mPanelOnlineListener = PanelOnlineListener(this)
        PanelOnlineCenter.getInstace().requestDataUpdate(null, this, mPanelOnlineListener!!, false)
        startPollingPanelOnlineCenterPeriodically(null)

        mEventUreadOnlineListener = EventUnreadOnlineListener()
        EventUnreadCenter.getInstace().requestDataUpdate(null, this, mEventUreadOnlineListener!!, false)
        // The same rule as showTab: no periodic unread polling while the Events tab is shown.
        if (mTabEvent == null || mShownTabPosition != mTabList.indexOf(mTabEvent)) {
            startPollingEventUnreadCenterPeriodically(null)
        }
    }

    private fun handlePanelOnlineStatus() {
        val tabLayout = mTabLayout ?: return
        // Offline hides the tab indicator and shows the blocker only while the security tab is
        // shown; online hides the blocker and restores the indicator.
        if (PanelOnlineCenter.getInstace().isOnline) {
            mOfflineBlocker?.visibility = View.GONE
            tabLayout.setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        } else {
            tabLayout.setSelectedTabIndicatorHeight(0)
            mOfflineBlocker?.visibility =
                if (mTabSecurity != null && mShownTabPosition == mTabList.indexOf(mTabSecurity)) View.VISIBLE else View.GONE
        }
    }

    private class PanelOnlineListener(fragment: MainFragment) : DataCenter.OnDataCenterUpdatedListener {
        /**
         * The weak reference lets the fragment be collected while this listener is still held;
         * updates then, or while not added, are dropped.
         */
        private val mFragmentWeakReference = WeakReference(fragment)

        override fun onDataUpdatedSuccessful() {
            val fragment = mFragmentWeakReference.get()
            if (fragment != null && fragment.isAdded) {
                fragment.handlePanelOnlineStatus()
            }
        }

        override fun onDataUpdatedFailed() {
            // An HTTP 410 answer marks the panel offline in PanelOnlineCenter.
            onDataUpdatedSuccessful()
        }

        override fun onDataUpdatedSuccessfulForControl() {}
    }

    /** The unread-count listener; BRPDMainFragment, which has no Events tab, sets it too. */
    protected inner class EventUnreadOnlineListener : DataCenter.OnDataCenterUpdatedListener {
        override fun onDataUpdatedSuccessful() {
            if (isAdded) {
                updateEventBadge(EventUnreadCenter.getInstace().mUnreadCount)
            }
        }

        override fun onDataUpdatedFailed() {}
        override fun onDataUpdatedSuccessfulForControl() {}
    }

    /**
     * Shows the unread count on the Events tab (capped at "99+"). Hook: the badge view comes with
     * the Events tab's custom view (tab_item_events: badge, badge_textview).
     */
    private fun updateEventBadge(unreadCount: String?) {
        val eventTab = mTabEvent ?: return
        val customView = mTabLayout?.getTabAt(mTabList.indexOf(eventTab))?.customView ?: return
        val badge = customView.findViewById<View>(R.id.badge) ?: return
        val badgeText = customView.findViewById<TextView>(R.id.badge_textview) ?: return
        // A null or non-numeric count counts as 0, e.g. "150" shows "99+", "7" shows "7", and 0
        // makes the badge INVISIBLE, so it still takes its space.
        val count = unreadCount?.toIntOrNull() ?: 0
        when {
            count > 99 -> {
                badgeText.text = "99+"
                badge.visibility = View.VISIBLE
            }
            count > 0 -> {
                badgeText.text = count.toString()
                badge.visibility = View.VISIBLE
            }
            else -> badge.visibility = View.INVISIBLE
        }
    }
    //endregion

    /** A copy of GeoFencingFragment.getGeoSetting: the GEOFENCING_GET "data" object. */
    fun getGeoSetting(jsonObject: JSONObject?): GeofenceSettingData? {
        // Missing keys give "" through optString and an empty list through optJSONArray; a null
        // object gives null.
        if (jsonObject != null) {
            val enteringEnable = jsonObject.optString("entering_enable")
            val enteringScenesArray = jsonObject.optJSONArray("entering_scenes")
            val exitingEnable = jsonObject.optString("exiting_enable")
            val exitingScenesArray = jsonObject.optJSONArray("exiting_scenes")
            val exitingArmAlert = jsonObject.optString("exiting_arm_alert")

            val enterings = ArrayList<String>()
            if (enteringScenesArray != null) {
                for (i in 0 until enteringScenesArray.length()) {
                    // Array elements must be strings; any other type throws ClassCastException
                    // here.
                    enterings.add(enteringScenesArray.get(i) as String)
                }
            }
            val exitings = ArrayList<String>()
            if (exitingScenesArray != null) {
                for (i in 0 until exitingScenesArray.length()) {
                    exitings.add(exitingScenesArray.get(i) as String)
                }
            }
            return GeofenceSettingData(enteringEnable, enterings, exitingEnable, exitings, exitingArmAlert)
        }
        return null
    }

    /** Plain-function form of the String extension, for subclasses that call it that way. */
    fun toCheckEnable(value: String): Boolean = value.toCheckEnable()

    /**
     * Does nothing when the host is not an AppCompatActivity or has no action bar.
     */
    open fun updateToolbarTitle(titleResID: Int) {
        val hostActivity = activity as? AppCompatActivity ?: return
        hostActivity.supportActionBar?.setTitle(titleResID)
    }

    /**
     * Back closes the drawer first; otherwise it asks before quitting, and confirming logs out.
     */
    override fun onBackKeyPressed() {
        // Back is handled only inside a SingleFragmentActivity that is not finishing.
        val hostActivity = activity as? SingleFragmentActivity ?: return
        if (hostActivity.isFinishing) {
            return
        }
        if (mDrawerLayout?.isDrawerOpen(Gravity.END) == true) {
            mDrawerLayout?.closeDrawer(Gravity.END)
            return
        }
        val builder = AlertDialog.Builder(hostActivity)
        // Empty title, so only the quit question shows.
        builder.setTitle("")
        builder.setMessage(R.string.v2_mg_confirm_quit)
        builder.setPositiveButton(R.string.v2_yes, object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                // The activity is read again at click time, because the dialog can outlive the one
                // it was built for.
                val current = activity as? SingleFragmentActivity ?: return
                if (!current.isFinishing) {
                    // When quitting from the Events tab, events are marked read before logging
                    // out, as when leaving that tab.
                    if (mTabEvent != null && mShownTabPosition == mTabList.indexOf(mTabEvent)) {
                        markAllEventsRead()
                    }
                    UIHelper.logout(current, null)
                }
            }
        })
        builder.setNegativeButton(R.string.v2_cancel, null)
        val dialog = builder.create()
        // The dialog is kept in the host's mDialogs list before it is shown.
        hostActivity.mDialogs.add(dialog)
        dialog.show()
    }

    override fun onTokenExpired() {
        // An expired token logs out at once, without asking.
        val hostActivity = activity as? SingleFragmentActivity ?: return
        UIHelper.logout(hostActivity, null)
    }

    //region listeners
    private class UserInfoResponseListener(outerclass: MainFragment) : VolleyResponseListener(outerclass, false) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // An answer that fails the server check changes nothing, not even the drawer views.
            if (!CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                return
            }
            // Throws ClassCastException if the referenced fragment is not a MainFragment.
            val fragment = referencedFragment as MainFragment
            try {
                val data = responseJsonObject.getJSONObject("data")
                // A missing date_format gives 0.
                val dateFormat = if (data.has("date_format")) data.getInt("date_format") else 0
                // getString throws when a key is missing; sUserInfo and mAvatarUrl then keep their
                // old values, but the views below are still refreshed.
                GlobalInfo.sUserInfo = UserInfo(
                    data.getString("id"),
                    data.getString("dealer_id"),
                    data.getString("mail_address"),
                    data.getString("mobile_phone"),
                    data.getString("first_name") + " " + data.getString("last_name"),
                    dateFormat
                )
                fragment.mAvatarUrl = data.optString("avatar", "")
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
            // Runs after a parse failure too, so the header reflects whatever GlobalInfo now
            // holds.
            fragment.updateUserInfoViews()
        }
    }

    /** For requests whose answer changes nothing on this screen. */
    private class IgnoredResponseListener(outerclass: CommandFragment) : VolleyResponseListener(outerclass, false) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {}
    }

    private class IgnoredErrorListener(outerclass: CommandFragment, command: String) : VolleyErrorListener(outerclass, false, command) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
    }
    //endregion

    companion object {
        /**
         * Startup-page tab numbers stored in TabIndex.index, not positions: e.g. in
         * FourDoorClimaxMainFragment TAB_CAM (2) sits at position 0 and TAB_EVENT (3) at position
         * 1.
         */
        const val TAB_SECURITY = 0
        const val TAB_AUTOMATION = 1
        const val TAB_CAM = 2
        const val TAB_EVENT = 3
        const val TAB_ALL_DEVICE = 4
        const val TAB_HEALTH_CARE = 5
        const val TAB_ANNOUNCEMENT = 6
        /**
         * Passed to setSelectedTabIndicatorHeight, which takes pixels.
         */
        private const val TAB_INDICATOR_HEIGHT = 5

        /** Drawer rows this main screen hides: rows of other variants, and those shown below only when offered. */
        private val HIDDEN_DRAWER_ROWS = intArrayOf(
            R.id.video_setting, R.id.chime_setting, R.id.smartalert_setting,
            R.id.private_setting, R.id.private_group, R.id.my_gps_alert, R.id.brpd
        )

        fun newInstance(): MainFragment {
            return MainFragment()
        }
    }
}

/**
 * MainFragment's shown tab and read-all under the names the drawer's exit listeners
 * (DrawerExitListener1, 19, 20) call. The variant main screens (BRPD-, FourDoorSecom-,
 * Secom4Secure- and FourControlMainFragment) keep members of these names of their own.
 */
val MainFragment.mCurrentTabPosition: Int get() = mShownTabPosition

/**
 * Sends the same EVENT_READ_ALL request as markAllEventsRead, under the name the exit listeners
 * call.
 */
fun MainFragment.doEventReadAll() = markAllEventsRead()
