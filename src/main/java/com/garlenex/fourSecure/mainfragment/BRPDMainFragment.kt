/*
 * Builds the main screen for the BRPD variant. It shows the events list in a child container and
 * sets up the right-hand navigation drawer, which belongs to the host activity. It also asks the
 * server for user info and unread-event data. Each server request goes through sendRESTCommand
 * with a pair of nested listeners, and each listener casts referencedFragment back to
 * BRPDMainFragment to update its views or open an activity. The drawer views saved as fields in
 * setupDrawer are read later by the response handlers, and static GlobalInfo fields supply the
 * token, user and panel, so setupDrawer must run before doGetUserInfo.
 */
package com.garlenex.fourSecure.mainfragment

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.android.volley.NetworkResponse
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.AboutActivity
import com.garlenex.fourSecure.drawerMenu.GPSAlertActivity
import com.garlenex.fourSecure.drawerMenu.accountList.AccountListActivity
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDActivity
import com.garlenex.fourSecure.drawerMenu.notification.NotificationActivity
import com.garlenex.fourSecure.drawerMenu.reporting.ReportingActivity
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.garlenex.fourSecure.eventTab.EventsFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Chiper.AES128Chiper
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.encryptedWithAES128
import com.garlenex.fourSecure.helpers.toCheckEnable
import com.garlenex.fourSecure.login.PanelSelectionActivity
import com.garlenex.fourSecure.login.PanelSelectionFragment
import com.garlenex.fourSecure.models.EventUnreadCenter
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import java.io.File
import java.util.Objects

import org.json.JSONException
import org.json.JSONObject

/**
 * Main fragment for the BRPD variant. Every drawer entry is wired here, and its server results
 * come back through the private listener classes declared below.
 */
class BRPDMainFragment : MainFragment() {
    /**
     * The inflated fragment layout, returned by onCreateView. The drawer views below come from the
     * activity, not from this root.
     */
    private var mRoot: View? = null
    /**
     * Avatar in the drawer header, set in setupDrawer. UserInfoResponseListener loads a circular
     * 60x60 image into it.
     */
    private var mUserAvatarImageView: ImageView? = null
    /**
     * Assigned in setupDrawer and dereferenced with !! in updateUserInfoViews, so setupDrawer must
     * run before any USER_INFO response arrives.
     */
    private var mNameTextView: TextView? = null
    private var mPhoneTextView: TextView? = null
    private var mEmailTextView: TextView? = null

    /**
     * Assigned only when the flavor shows the panel name in settings. Otherwise it stays null, and
     * updatePanelNameUI checks for that before writing to it.
     */
    private var mPanelNameTextView: TextView? = null
    /**
     * Panel icon in the drawer's panel-management header. It is filled from a cached file or a
     * default resource once the view has been posted.
     */
    private var mPanelIconImageView: ImageView? = null

    /**
     * Taken from the host activity, not from mRoot. The options menu and the back key use it with
     * !!, so the activity layout must contain R.id.drawer_layout.
     */
    private var mDrawerLayout: DrawerLayout? = null

    /**
     * Inflates without attaching, because the fragment manager adds the view to the container.
     * init runs every time the view is recreated, so the drawer listeners are set again each time.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRoot = inflater.inflate(R.layout.fragment_main_brpd, container, false)

        init()

        return mRoot
    }

    /**
     * Registers for token-expiry callbacks on every resume. It also rereads GlobalInfo.sPanelName,
     * so the panel name is current when the fragment returns to the front, for example after
     * PanelSelectionActivity closes.
     */
    override fun onResume() {
        super.onResume()
        addUniqueTokenExpirationListener(this)
        updatePanelNameUI()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Only called because init calls setHasOptionsMenu(true). It adds the button that opens the
     * right drawer.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_right_drawer_open_button, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            // Opens the drawer on the END side, which is the same side onBackKeyPressed checks and
            // closes.
            R.id.open_drawer -> {
                mDrawerLayout!!.openDrawer(GravityCompat.END)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
  
    /**
     * Runs in a fixed order. The title comes first, then the drawer views are looked up. The
     * events list is added next, and only then are user info and unread-event data requested, so
     * the response handlers find their views already set.
     */
    private fun init() {
        updateToolbarTitle(R.string.v2_hd_event)

        // Must come before doGetUserInfo, because UserInfoResponseListener writes into the text
        // views found here.
        setupDrawer()

        val fragmentManager = childFragmentManager
        // Uses childFragmentManager and adds the events list into R.id.fragmentContainer only
        // when it is not already there.
        if (fragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val fragment = EventsFragment.newInstance()
            fragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment).commit()
        }

        this.doGetUserInfo()
        setHasOptionsMenu(true)

        // The listener is kept in the inherited field and handed, together with this fragment, to
        // EventUnreadCenter. Periodic polling then starts with no extra argument.
        mEventUreadOnlineListener = EventUnreadOnlineListener()
        EventUnreadCenter.getInstace().requestDataUpdate(null, this, mEventUreadOnlineListener!!, true)
        startPollingEventUnreadCenterPeriodically(null)
    }

    /**
     * Looks up every drawer entry in the activity's right NavigationView, and each run block
     * handles one entry. A block may hide the entry, set its icon and label, choose its visibility
     * from the flavor, the feature plan or the user role, or attach a click handler. The
     * my_gps_alert, notification_setting and about entries are configured in one block and given
     * their click handler in a later one.
     */
    private fun setupDrawer() {
        val activity = requireActivity()
        mDrawerLayout = activity.findViewById(R.id.drawer_layout)

        val navViewRight = activity.findViewById<NavigationView>(R.id.nav_right_view)
        mUserAvatarImageView = navViewRight.findViewById(R.id.avatar_imageView)
        mNameTextView = navViewRight.findViewById(R.id.name_text_view)
        mPhoneTextView = navViewRight.findViewById(R.id.phone_text_view)
        mEmailTextView = navViewRight.findViewById(R.id.email_text_view)

        // These four entries (private group, private setting, video, chime) are always hidden in
        // this variant.
        run {
            val privateGroupViewItem = navViewRight.findViewById<View>(R.id.private_group)
            privateGroupViewItem.setVisibility(View.GONE)
        }

        run {
            val privateFModeViewItem = navViewRight.findViewById<View>(R.id.private_setting)
            privateFModeViewItem.setVisibility(View.GONE)
        }

        run {
            val privateFModeViewItem = navViewRight.findViewById<View>(R.id.video_setting)
            privateFModeViewItem.setVisibility(View.GONE)
        }

         run {
            val privateChimeViewItem = navViewRight.findViewById<View>(R.id.chime_setting)
            privateChimeViewItem.setVisibility(View.GONE)
        }

        run {
            val flavor = FlavorFactory.getFlavorInstance()
            // A single-panel flavor shows the user-info entry. A multi-panel flavor hides the
            // header and its separator and instead shows a bottom logout block and the account
            // list.
            if (flavor.isEnableSinglePanel()) {
                val userInfoViewItem = navViewRight.findViewById<View>(R.id.user_info)
                userInfoViewItem.setVisibility(View.VISIBLE)
                val iconImageView = userInfoViewItem.findViewById<ImageView>(R.id.icon_image_view)
                val textView = userInfoViewItem.findViewById<TextView>(R.id.text_view)
                iconImageView.setImageResource(R.drawable.icon_user_info)
                textView.setText(R.string.v2_info_user)
                userInfoViewItem.setOnClickListener {
                    val intent = UserInfoActivity.newIntent(context)
                    startNewActivity(false, intent)
                }
            } else {
                val headerBlock = navViewRight.findViewById<View>(R.id.header)
                headerBlock.setVisibility(View.GONE)
                val headerSeparator = navViewRight.findViewById<View>(R.id.header_separator)
                headerSeparator.setVisibility(View.GONE)
                val logoutBottomBlock = navViewRight.findViewById<View>(R.id.logout_bottom_block)
                logoutBottomBlock.setVisibility(View.VISIBLE)
                logoutBottomBlock.setOnClickListener {
                    // The cast requires the host activity to be a SingleFragmentActivity. The
                    // callback given to the confirm dialog sends EVENT_READ_ALL.
                    UIHelper.showConfirmExitDialog(this@BRPDMainFragment.activity as SingleFragmentActivity) {
                        this.doEventReadAll()
                    }
                }

                val accountList = navViewRight.findViewById<View>(R.id.account_list)

                // The entry is only made visible for a master user. For other users it keeps the
                // layout's default visibility, but the click handler below is still attached.
                if (GlobalInfo.sIsMasterUser) {
                    accountList.setVisibility(View.VISIBLE)
                }
                accountList.setOnClickListener{ _ ->
                    startNewActivity(false, AccountListActivity.newIntent(context))
                }

                val accountListIconImageView = accountList.findViewById<ImageView>(R.id.icon_image_view)
                accountListIconImageView.setImageResource(R.drawable.icon_user_info)
                val accountListTextView = accountList.findViewById<TextView>(R.id.text_view)
                accountListTextView.setText(getString(R.string.v2_account_list))
            }
        }

        // Gets its icon and label but is hidden. Its click handler, which calls doGetMobileLite,
        // is attached further down.
        run {
            val myGPSAlertViewItem = navViewRight.findViewById<View>(R.id.my_gps_alert)
            val iconImageView = myGPSAlertViewItem.findViewById<ImageView>(R.id.icon_image_view)
            val textView = myGPSAlertViewItem.findViewById<TextView>(R.id.text_view)
            iconImageView.setImageResource(R.drawable.icon_my_gp_salert)
            textView.text = this.getString(R.string.v2_mygps_title)
            myGPSAlertViewItem.setVisibility(View.GONE)
        }

        // Notification
        run {
            val notificationSetting = navViewRight.findViewById<View>(R.id.notification_setting)
            val iconImageView = notificationSetting.findViewById<ImageView>(R.id.icon_image_view)
            val textView = notificationSetting.findViewById<TextView>(R.id.text_view)
            iconImageView.setImageResource(R.drawable.icon_about_2)
            textView.setText(R.string.v2_hd_notification)
            // Visible only when the feature plan's notification value passes toCheckEnable.
            val isNotification = toCheckEnable(GlobalInfo.sFeaturePlan.notification)
            notificationSetting.visibility = if (isNotification) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        // Startup Setting
        run {
            val startupSetting = navViewRight.findViewById<View>(R.id.startup)
            startupSetting.visibility = View.GONE
        }

        run {
            val aboutViewItem = navViewRight.findViewById<View>(R.id.about)
            val iconImageView = aboutViewItem.findViewById<ImageView>(R.id.icon_image_view)
            val textView = aboutViewItem.findViewById<TextView>(R.id.text_view)
            iconImageView.setImageResource(R.drawable.icon_about)
            textView.setText(R.string.v2_about)
        }

        // logout (hide this one)
        run {
            val logoutViewItem = navViewRight.findViewById<View>(R.id.logout)
            logoutViewItem.visibility = View.GONE
        }

        // When the flavor shows the panel name in settings, the panel-management header is shown,
        // and its icon, name view and switch button are set up.
        run {
            val flavorObj = FlavorFactory.getFlavorInstance()
            if (flavorObj.isShowPanelNameAtSettings()) {
                val headerPanelManagementBlock = navViewRight.findViewById<View>(R.id.header_panel_management)
                headerPanelManagementBlock.visibility = View.VISIBLE

                mPanelIconImageView = navViewRight.findViewById(R.id.panel_icon_image_view)
                val panelIconImageView = mPanelIconImageView
                // The icon is set only after the view has been posted, and the file name is built
                // when the posted code runs. For example, user "u1" and MAC "AB" give "u1_AB.jpg"
                // under PanelSelectionFragment.FILE_PATH. When that file is absent, the default
                // panel icon is used.
                panelIconImageView?.post {
                    val fileName = String.format("%s_%s.jpg", GlobalInfo.sUserID, GlobalInfo.sMacID)
                    val file = File(PanelSelectionFragment.FILE_PATH, fileName)
                    if (file.exists()) {
                        getPanelIconFromStorage(file, panelIconImageView)
                    } else {
                        panelIconImageView.setImageResource(getDefaultPanelIconResId())
                    }
                }

                mPanelNameTextView = navViewRight.findViewById(R.id.panel_name_text_view)

                val switchPanelImageView = navViewRight.findViewById<ImageView>(R.id.switch_panel_image_view)
                switchPanelImageView.setOnClickListener {
                    startNewActivity(false, PanelSelectionActivity.newIntent(context))
                }

                run {
                    val flavor = FlavorFactory.getFlavorInstance()
                    // The switch-panel button is only shown for multi-panel flavors. A
                    // single-panel flavor has nothing to switch to.
                    if (!flavor.isEnableSinglePanel()) {
                        switchPanelImageView.setVisibility(View.VISIBLE)
                    }
                }
            }
        }

        run {
            val myGPSAlertViewItem = navViewRight.findViewById<View>(R.id.my_gps_alert)
            myGPSAlertViewItem.setOnClickListener {
                doGetMobileLite()
            }
        }

        run {
            val notificationSetting = navViewRight.findViewById<View>(R.id.notification_setting)
            notificationSetting.setOnClickListener {
                val intent = NotificationActivity.newIntent(context)
                startNewActivity(false, intent)
            }
        }

        run {
            run {
                val deviceBypass = navViewRight.findViewById<View>(R.id.code)
                deviceBypass.visibility = View.GONE
            }

            run {
                val deviceBypass = navViewRight.findViewById<View>(R.id.device_bypass)
                deviceBypass.visibility = View.GONE
            }

            run {
                val brpd = navViewRight.findViewById<View>(R.id.brpd)
                val iconImageView = brpd.findViewById<ImageView>(R.id.icon_image_view)
                val textView = brpd.findViewById<TextView>(R.id.text_view)
                iconImageView.setImageResource(R.drawable.icon_bluetooth)
                textView.text = this.getString(R.string.v2_de_type_brpd)
                brpd.visibility = View.VISIBLE

                // Opens BRPDActivity straight away when the "remembered" flag is set. Otherwise
                // showCheckRememberMeDialog runs first, and its OK button sets the flag and opens
                // the same activity.
                brpd.setOnClickListener { _ ->
                    val sharedPref = SharedPreferencesHelper(this.requireContext())
                    if (!sharedPref.getIsUserRemembered(false)) {// false: default value if not set
                        showCheckRememberMeDialog()
                    } else {
                        startNewActivity(false, BRPDActivity.newIntent(context))
                    }
                }
            }
        }

        run {
            val flavor = FlavorFactory.getFlavorInstance()
            val reportingViewItem = navViewRight.findViewById<View>(R.id.reporting)
            val iconImageView = reportingViewItem.findViewById<ImageView>(R.id.icon_image_view)
            val textView = reportingViewItem.findViewById<TextView>(R.id.text_view)
            iconImageView.setImageResource(R.drawable.icon_reporting)
            textView.text = this.getString(R.string.v2_setting_reporting)
            // The label and icon are always set, but the entry is shown only if the flavor enables
            // the reporting setting.
            if (flavor.isShowReportingSetting()) {
                reportingViewItem.visibility = View.VISIBLE
            } else {
                reportingViewItem.visibility = View.GONE
            }

            reportingViewItem.setOnClickListener { view ->
                val intent = ReportingActivity.newIntent(context)
                startNewActivity(false, intent)
            }
        }

        run {
            val aboutViewItem = navViewRight.findViewById<View>(R.id.about)
            aboutViewItem.setOnClickListener {
                val intent = AboutActivity.newIntent(context)
                startNewActivity(false, intent)
            }
        }

        run {
            // The header logout image runs the same confirm-exit flow as the bottom logout block.
            val logout = navViewRight.findViewById<ImageView>(R.id.logout_img)
            logout.setOnClickListener {
                UIHelper.showConfirmExitDialog(this@BRPDMainFragment.activity as SingleFragmentActivity) {
                    this.doEventReadAll()
                }
            }
        }
    }

    /**
     * The panel name is only written in multi-panel flavors, and only if the header view was set
     * up in setupDrawer. The toolbar title is reset on every call.
     */
    override fun updatePanelNameUI() {
        val flavor = FlavorFactory.getFlavorInstance()
        if (!flavor.isEnableSinglePanel()) {
            if (mPanelNameTextView != null) {
                mPanelNameTextView!!.text = GlobalInfo.sPanelName
            }
        }
        this.updateToolbarTitle(R.string.v2_hd_event)
    }

    /**
     * Sends {"type":"all"} with the current token and no spinner. Both listeners do nothing beyond
     * their base classes, so the reply is not used here.
     */
    fun doEventReadAll() {
        val params = JSONObject()
        try {
            params.put("type", "all")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        this.sendRESTCommand(HomePortalCommands.EVENT_READ_ALL, GlobalInfo.sToken, params, EventReadAllResponseListener(this, /*showSpinner*/false), EventReadAllErrorListener(this, false), false, null)
    }

    /**
     * Sends an empty JSON body. UserInfoResponseListener then fills GlobalInfo.sUserInfo and the
     * drawer header views.
     */
    override fun doGetUserInfo() {
        val commandData = JSONObject()
        this.sendRESTCommand(HomePortalCommands.USER_INFO, GlobalInfo.sToken, commandData, UserInfoResponseListener(this, false), UserInfoErrorListener(this, false), false, null)
    }

    /**
     * Asks to remember the login before opening BRPD; the dialog is tracked in mDialogs.
     */
    private fun showCheckRememberMeDialog() {
        // Builds the dialog from the shared warning layout. The title is hidden and the cancel
        // button is shown, and the dialog is added to mDialogs before it is shown.
        val context = context
        val dialogBuilder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        // Inflated with a null parent, because the dialog supplies the container through setView.
        val dialogView = inflater.inflate(R.layout.dialog_warning_message, null)
        dialogBuilder.setView(dialogView)

        val okButton = dialogView.findViewById<Button>(R.id.ok_button)
        val cancelButton = dialogView.findViewById<Button>(R.id.cancel_button)
        val separatorCancel = dialogView.findViewById<View>(R.id.separator_cancel)
        val titleTextView = dialogView.findViewById<TextView>(R.id.title)
        val separatorTitle = dialogView.findViewById<View>(R.id.separator_title)
        val text2TextView = dialogView.findViewById<TextView>(R.id.text2)

        titleTextView.visibility = View.GONE
        separatorTitle.visibility = View.GONE

        cancelButton.visibility = View.VISIBLE
        separatorCancel.visibility = View.VISIBLE

        text2TextView.text = UIHelper.getResString(R.string.v2_mg_login_info_remembered)
        okButton.text = UIHelper.getResString(R.string.v2_ok)
        cancelButton.text = UIHelper.getResString(R.string.v2_cancel)

        val alertDialog = dialogBuilder.create()
        // The dialog closes with the back key but not with a touch outside it, so it ends only
        // through a button or back.
        alertDialog.setCancelable(true)
        alertDialog.setCanceledOnTouchOutside(false)

        // Decrypts the saved user name and password, and Objects.toString turns a null result into
        // "". Only when both are non-empty is a one-entry map such as {"a":"b"} turned into JSON,
        // encrypted and passed to putCredentialMap. The remembered flag is set either way, so
        // later taps on the BRPD entry skip this dialog.
        okButton.setOnClickListener { _ ->
            val userName: String = Objects.toString(AES128Chiper.decrypt(SharedPreferencesHelper(context).getLastLoginUserName("")), "")
            val password: String = Objects.toString(AES128Chiper.decrypt(SharedPreferencesHelper(context).getPassword("")), "")
            var length = userName.length
            if (length > 0) {
                length = password.length
                if (length > 0) {
                    val map: MutableMap<String, String> = HashMap()
                    map[userName] = password
                    val gson = Gson()
                    val json = gson.toJson(map)
                    SharedPreferencesHelper(context).putCredentialMap(Objects.toString(json.encryptedWithAES128(), ""))
                }
            }
            SharedPreferencesHelper(context).putIsUserRemembered(true)
            alertDialog.dismiss()
            startNewActivity(false, BRPDActivity.newIntent(context))
        }

        cancelButton.setOnClickListener { alertDialog.dismiss() }

        // Tracked in the inherited dialog list together with the other dialogs this fragment
        // shows.
        mDialogs.add(alertDialog)

        alertDialog.show()
    }

    /**
     * Shows the user ID, not the full name, alongside the phone and email from
     * GlobalInfo.sUserInfo. All three views must already be set by setupDrawer.
     */
    private fun updateUserInfoViews() {
        mNameTextView!!.text = GlobalInfo.sUserID
        mPhoneTextView!!.text = GlobalInfo.sUserInfo.mMobilePhone
        mEmailTextView!!.text = GlobalInfo.sUserInfo.mMailAddress
    }

    /**
     * Logs out through the host activity, which must be a SingleFragmentActivity.
     */
    override fun onTokenExpired() {
        UIHelper.logout(this.activity as SingleFragmentActivity, null)
    }

    /**
     * The first back press closes an open right drawer. With the drawer closed, a quit
     * confirmation is shown, and only if the activity is not finishing. Its positive button checks
     * the activity again before logging out, and it has no negative button. The dialog is tracked
     * in the activity's mDialogs, not the fragment's.
     */
    override fun onBackKeyPressed() {
        if (mDrawerLayout!!.isDrawerOpen(GravityCompat.END)) {
            mDrawerLayout!!.closeDrawer(GravityCompat.END)
        } else {
            val activity = this.activity as SingleFragmentActivity?
            if (!activity!!.isFinishing) {
                val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(activity)
                dialogBuilder.setTitle("")
                dialogBuilder.setMessage(R.string.v2_mg_confirm_quit)
                dialogBuilder.setPositiveButton(R.string.v2_yes) { _, _ ->
                    val activity = this.activity as SingleFragmentActivity?
                    if (!activity!!.isFinishing) UIHelper.logout(activity, null)
                }
                val dialog = dialogBuilder.create()
                activity.mDialogs.add(dialog)
                dialog.show()
            }
        }
    }

    /**
     * Sends MOBILELITE_ACCESS_GET with the spinner on for both listeners. A successful reply opens
     * GPSAlertActivity, and a "998" code in either the reply or the error body shows the
     * no-MobileLite warning.
     */
    private fun doGetMobileLite() {
        val params = JSONObject()
        this.sendRESTCommand(HomePortalCommands.MOBILELITE_ACCESS_GET, GlobalInfo.sToken, params, GetMobileLiteResponseListener(this, true), GetMobileLiteErrorListener(this, true, HomePortalCommands.MOBILELITE_ACCESS_GET), true, null)
    }

    /**
     * Shows a warning message; the dialog is tracked in mDialogs.
     */
    private fun showWarningDialog(message: String) {
        // Shows the message in the shared warning layout with a single OK button. The title and
        // its separator are hidden only when the message text equals the no-MobileLite string.
        val context = context
        val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.dialog_warning_message, null)
        dialogBuilder.setView(dialogView)

        val okButton = dialogView.findViewById<Button>(R.id.ok_button)
        val text2TextView = dialogView.findViewById<TextView>(R.id.text2)
        val titleTextView = dialogView.findViewById<TextView>(R.id.title)
        val separatorTitle = dialogView.findViewById<View>(R.id.separator_title)
        text2TextView.setText(message)

        if (message == UIHelper.getResString(R.string.v2_mg_mygps_no_ml_available)) {
            titleTextView.setVisibility(View.GONE)
            separatorTitle.setVisibility(View.GONE)
        }

        val alertDialog = dialogBuilder.create()
        alertDialog.setCancelable(true)
        alertDialog.setCanceledOnTouchOutside(false)

        okButton.setOnClickListener { alertDialog.dismiss() }

        mDialogs.add(alertDialog)

        alertDialog.show()
    }

    /**
     * Passes the fragment and spinner flag to the base listener. Its handler takes no action on
     * the reply.
     */
    private class EventReadAllResponseListener(outerClass: CommandFragment, showSpinner: Boolean) : VolleyResponseListener(outerClass, showSpinner) {
        public override fun onResponseExecute(response: JSONObject, referencedFragment: CommandFragment) {
        }
    }

    /**
     * Names EVENT_READ_ALL as the command for the base error handling and adds nothing of its own.
     */
    private class EventReadAllErrorListener(outerClass: CommandFragment, showSpinner: Boolean) : VolleyErrorListener(outerClass, showSpinner, HomePortalCommands.EVENT_READ_ALL) {
        override fun onErrorExecute(error: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    /**
     * Handles the USER_INFO reply, which only does its work when
     * checkCommandResponseAndShowServerErrorToast reports success.
     */
    private class UserInfoResponseListener(outerClass: CommandFragment, showSpinner: Boolean) : VolleyResponseListener(outerClass, showSpinner) {
        public override fun onResponseExecute(response: JSONObject, referencedFragment: CommandFragment) {
            // Builds the full name as first name, a space, then last name. For example, "Ann" and
            // "Lee" become "Ann Lee".
            val success = checkCommandResponseAndShowServerErrorToast(response)
            val fragment = referencedFragment as BRPDMainFragment
            if (success) {
                var avatarUrl: String?
                try {
                    val data = response.getJSONObject("data")

                    GlobalInfo.sUserInfo = UserInfo(data.getString("id"), data.getString("dealer_id"), data.getString("mail_address"),
                            data.getString("mobile_phone"),
                            data.getString("first_name") + " " + data.getString("last_name"),
                            data.getInt("date_format"))
                    // Read after sUserInfo is assigned, so a missing "avatar" keeps the new user
                    // info and only the avatar falls back to "". An error in an earlier field
                    // leaves the previous sUserInfo in place. The drawer views are updated in both
                    // cases.
                    avatarUrl = data.getString("avatar")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                    avatarUrl = ""
                }

                fragment.updateUserInfoViews()
                // Picasso rejects an empty path; a null path shows the placeholder
                Picasso.with(fragment.context).load(if (avatarUrl.isNullOrEmpty()) null else avatarUrl)
                        .placeholder(R.drawable.icon_group_no_pic)
                        .error(R.drawable.icon_group_no_pic)
                        .transform(CircleTransform()).resize(60, 60).into(fragment.mUserAvatarImageView)
            }
        }
    }

    /**
     * Names USER_INFO as the command for the base error handling and adds nothing of its own.
     */
    private class UserInfoErrorListener(outerClass: CommandFragment, showSpinner: Boolean) : VolleyErrorListener(outerClass, showSpinner, HomePortalCommands.USER_INFO) {
        override fun onErrorExecute(error: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    /**
     * Get MobileLite.
     */
    private class GetMobileLiteResponseListener(outerClass: CommandFragment, showSpinner: Boolean) : VolleyResponseListener(outerClass, showSpinner) {
        /**
         * On success, a reply with a "data" object opens GPSAlertActivity with its auth_token and
         * redirect_url. optString gives "" for either key when it is missing, and a reply without
         * "data" does nothing. A failure shows the warning only for code "998".
         */
        public override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val success = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val fragment = referencedFragment as BRPDMainFragment
            if (success) {
                try {
                    if (responseJsonObject.has("data")) {
                        val data = responseJsonObject.getJSONObject("data")
                        val authToken = data.optString("auth_token")
                        val redirectURL = data.optString("redirect_url")
                        fragment.startNewActivity(false, GPSAlertActivity.newIntent(fragment.requireContext(), authToken, redirectURL))
                    }
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }
            } else {
                // code 998: no MobileLite account available
                val responseCode: String = responseJsonObject.optString("code")
                val errorMessage: String = responseJsonObject.optString("message")
                when (responseCode) {
                    "998" -> fragment.showWarningDialog(UIHelper.getResString(R.string.v2_mg_mygps_no_ml_available))
                }
            }
        }
    }

    /**
     * Handles a failed MOBILELITE_ACCESS_GET by first passing the error to the shared client
     * handler.
     */
    private class GetMobileLiteErrorListener : VolleyErrorListener {
        constructor(outerClass: CommandFragment, showSpinner: Boolean, commandName: String) : super(outerClass, showSpinner, commandName)

        /**
         * A response with a body and a status below 500, such as 400, has its body parsed for a
         * code. A status of 500 or more, such as 503, or a missing body goes to
         * handleHTTPErrorCode. With no network response at all, only the shared client handler
         * runs.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            VolleyClient.handleVolleyClientError(HomePortalCommands.MOBILELITE_ACCESS_GET, volleyError)

            val response: NetworkResponse? = volleyError.networkResponse
            val fragment = referencedFragment as BRPDMainFragment

            if (response != null) {
                val statusCode: Int = response.statusCode
                val errorMessage: String? = volleyError.message

                if (response.data != null && statusCode < 500) {
                    try {
                        // Reads the same bytes as response.data, which the check above has shown
                        // are not null.
                        val b: ByteArray? = volleyError.networkResponse?.data
                        val body = String(b!!, Charsets.UTF_8)
                        LogUtils.d("climax.4secure", "[MainFragment][doGetMobileLite Error] body = $body")

                        val gson = Gson()
                        // Gson reads an untyped JSON object as a map, and JSON numbers become
                        // Double. A numeric "code" is therefore read as its integer text, and a
                        // missing "message" is read as null. Other parse failures are caught, and
                        // no dialog is shown.
                        val json = gson.fromJson(body, MutableMap::class.java) as MutableMap<String, Any>?
                        if (json != null) {
                            // Only a body that parses to a non-null map and has a "code" key is
                            // checked further. Only "998" leads to a dialog.
                            LogUtils.d("climax.4secure", "[MainFragment][doGetMobileLite Error] body json = $json")
                            if (json.containsKey("code")) {
                                val responseCode = ErrorHandler.codeText(json["code"])
                                val errorMsg = json["message"] as? String
                                when (responseCode) {
                                    "998" -> fragment.showWarningDialog(UIHelper.getResString(R.string.v2_mg_mygps_no_ml_available))
                                }
                            }
                        }

                    } catch (e: Exception) {
                        // Any failure while decoding or parsing is printed and dropped, so no
                        // dialog appears.
                        e.printStackTrace()
                    }
                } else {
                    VolleyErrorListener.handleHTTPErrorCode(statusCode)
                }
            }
        }
    }

    /**
     * Factory used to create the fragment, which takes no arguments.
     */
    companion object {
        fun newInstance(): BRPDMainFragment {
            return BRPDMainFragment()
        }
    }
}
