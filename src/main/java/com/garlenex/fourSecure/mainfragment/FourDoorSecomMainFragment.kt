package com.garlenex.fourSecure.mainfragment

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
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
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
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
import com.garlenex.fourSecure.drawerMenu.ChimeActivity
import com.garlenex.fourSecure.drawerMenu.VideoAdjustmentActivity
import com.garlenex.fourSecure.drawerMenu.notification.NotificationActivity
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.garlenex.fourSecure.eventTab.EventsFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.EventUnreadCenter
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

/**
 * Main screen with three tabs: Home (camera list), Events and Announcements. It also fills in the
 * right-hand navigation drawer. Tab content is swapped through the fragment manager in
 * R.id.fragmentContainer.
 */
class FourDoorSecomMainFragment : MainFragment() {
    /**
     * These tab indices follow the tab order in the layout. TAB_POSITION_ANNOUNCEMENTS is removed
     * at runtime when the flavor disables announcements.
     */
    private val TAB_POSITION_HOME = 0
    private val TAB_POSITION_EVENTS = 1
    private val TAB_POSITION_ANNOUNCEMENTS = 2
    private val TAB_INDICATOR_HEIGHT = 3
    /**
     * Holds the previously selected tab until onTabSelected overwrites it. It starts at Home,
     * matching the tab shown on creation.
     */
    private var mCurrentTabPosition: Int = 0
    private var mDrawerLayout: DrawerLayout? = null
    private var mUserAvatarImageView: ImageView? = null
    private var mNameTextView: TextView? = null
    private var mPhoneTextView: TextView? = null
    private var mEmailTextView: TextView? = null
    private var mBadge: View? = null
    private var mAnnouncementBadge: ImageView? = null
    private var mBadgeText: TextView? = null
    private var mBadgeCount: Int = 0
    private var mRoot: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRoot = inflater.inflate(R.layout.fragment_main_vdp, container, false)
        (mRoot!!.findViewById<View>(R.id.tabs) as TabLayout)
                .setSelectedTabIndicatorHeight(TAB_INDICATOR_HEIGHT)
        // init() reads mRoot, so it must run after the inflation above.
        init()
        return mRoot
    }

    override fun onResume() {
        super.onResume()
        // Registered on every resume so that token expiry reaches onTokenExpired, which logs out.
        CommandFragment.addUniqueTokenExpirationListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_right_drawer_open_button, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.open_drawer) {
            // The drawer opens from the END edge, matching the nav_right_view panel used in
            // setupDrawer.
            mDrawerLayout!!.openDrawer(Gravity.END)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun init() {
        // Must run before changeTabIcons and before the unread listener below. It installs the
        // custom tab views and assigns mBadge, mBadgeText and mAnnouncementBadge, which both later
        // steps dereference.
        setupTabLayout(mRoot!!)
        changeTabIcons(mRoot!!.findViewById<View>(R.id.tabs) as TabLayout)
        updateToolbarTitle(R.string.v2_de_type_video_door_phone)
        setupDrawer()

        // Both requests run without a progress dialog; their listeners are built with
        // showProgressDialog = false.
        doGetUserInfo()
        doPanelReady()
        setHasOptionsMenu(true)

        // The listener must exist before requestDataUpdate below, because it is passed there with
        // !!.
        mEventUreadOnlineListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                val unreadCount = EventUnreadCenter.getInstace().mUnreadCount
                LogUtils.d("climax.4secure", "[MainFragment][mEventUreadOnlineListener] unreadCount = " + unreadCount!!)

                try {
                    // A count that cannot be parsed hides the badge and resets the count to 0
                    // instead of showing a wrong number.
                    mBadgeCount = Integer.valueOf(unreadCount)!!
                } catch (e: Exception) {
                    mBadge!!.visibility = View.INVISIBLE
                    mBadgeCount = 0
                    return
                }

                // The badge is capped so it fits: 150 shows "99+", 5 shows "5", and 0 or a
                // negative count hides it.
                if (mBadgeCount > 99) {
                    mBadgeText!!.text = "99+"
                    mBadge!!.visibility = View.VISIBLE
                } else if (mBadgeCount <= 99 && mBadgeCount > 0) {
                    // Shows the value as received, not the parsed mBadgeCount.
                    mBadgeText!!.text = unreadCount.toString()
                    mBadge!!.visibility = View.VISIBLE
                } else {
                    mBadge!!.visibility = View.INVISIBLE
                }
            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {

            }
        }

        // Fetches the unread count once right away, so the badge does not wait for the first
        // polling cycle.
        EventUnreadCenter.getInstace().requestDataUpdate(
                null,
                this,
                mEventUreadOnlineListener!!,
                true)
        startPollingEventUnreadCenterPeriodically(null)
    }

    private fun setupDrawer() {
        mDrawerLayout = requireActivity().findViewById<View>(R.id.drawer_layout) as DrawerLayout
        val nav_view = requireActivity().findViewById<View>(R.id.nav_right_view) as NavigationView
        mUserAvatarImageView = nav_view.findViewById<View>(R.id.avatar_imageView) as ImageView
        mNameTextView = nav_view.findViewById<View>(R.id.name_text_view) as TextView
        mPhoneTextView = nav_view.findViewById<View>(R.id.phone_text_view) as TextView
        mEmailTextView = nav_view.findViewById<View>(R.id.email_text_view) as TextView
        val fingerprintManager = FingerprintManagerCompat.from(context)

        (nav_view.findViewById<View>(R.id.private_group) as LinearLayout).visibility = View.GONE
        (nav_view.findViewById<View>(R.id.private_setting) as LinearLayout).visibility = View.GONE
        (nav_view.findViewById<View>(R.id.code) as LinearLayout).visibility = View.GONE
        (nav_view.findViewById<View>(R.id.startup) as LinearLayout).visibility = View.GONE
        (nav_view.findViewById<View>(R.id.logout_img) as ImageView).visibility = View.GONE

        //user info
        val user_info_block = nav_view.findViewById<View>(R.id.user_info) as LinearLayout
        val user_info_block_icon = user_info_block.findViewById<View>(R.id.icon_image_view) as ImageView
        val user_info_block_text = user_info_block.findViewById<View>(R.id.text_view) as TextView
        user_info_block_icon.setImageResource(R.drawable.icon_user_info)
        user_info_block_text.setText(R.string.v2_info_user)

        //notification
        val notification_setting_block = nav_view.findViewById<View>(R.id.notification_setting) as LinearLayout
        val notification_setting_block_icon = notification_setting_block.findViewById<View>(R.id.icon_image_view) as ImageView
        val notification_setting_block_text = notification_setting_block.findViewById<View>(R.id.text_view) as TextView
        notification_setting_block_icon.setImageResource(R.drawable.icon_notification_setting)
        notification_setting_block_text.setText(R.string.v2_hd_notification)
        // Labelled and given a click listener below, but hidden. Changing the visibility is enough
        // to expose it.
        notification_setting_block.visibility = View.GONE

        //video adjustment
        val video_adjustment_block = nav_view.findViewById<View>(R.id.video_setting) as LinearLayout
        val video_adjustment_block_icon = video_adjustment_block.findViewById<View>(R.id.icon_image_view) as ImageView
        val video_adjustment_block_text = video_adjustment_block.findViewById<View>(R.id.text_view) as TextView
        video_adjustment_block_icon.setImageResource(R.drawable.icon_video_adjustment)
        video_adjustment_block_text.setText(R.string.v2_cm_hd_video_adjustment)
        video_adjustment_block.visibility = View.GONE

        //chime
        val chime_block = nav_view.findViewById<View>(R.id.chime_setting) as LinearLayout
        val chime_block_icon = chime_block.findViewById<View>(R.id.icon_image_view) as ImageView
        val chime_block_text = chime_block.findViewById<View>(R.id.text_view) as TextView
        chime_block_icon.setImageResource(R.drawable.icon_chime_setting)
        chime_block_text.setText(R.string.v2_hd_chime_volume)
        chime_block.visibility = View.GONE

        //fingerprint
        (nav_view.findViewById<View>(R.id.fingerprint) as LinearLayout).visibility = View.GONE

        //about
        val about_block = nav_view.findViewById<View>(R.id.about) as LinearLayout
        val about_block_icon = about_block.findViewById<View>(R.id.icon_image_view) as ImageView
        val about_block_text = about_block.findViewById<View>(R.id.text_view) as TextView
        about_block_icon.setImageResource(R.drawable.icon_about)
        about_block_text.setText(R.string.v2_about)

        //logout
        val logout_block2 = nav_view.findViewById<View>(R.id.logout) as LinearLayout
        val logout_block2_icon = logout_block2.findViewById<View>(R.id.icon_image_view) as ImageView
        val logout_block2_text = logout_block2.findViewById<View>(R.id.text_view) as TextView
        logout_block2_icon.setImageResource(R.drawable.icon_logout)
        logout_block2_text.setText(R.string.v2_logout)

        user_info_block.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startNewActivity(false, UserInfoActivity.newIntent(context))
            }
        })

        about_block.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startNewActivity(false, AboutActivity.newIntent(context))
            }
        })

        video_adjustment_block.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startNewActivity(false, VideoAdjustmentActivity.newIntent(context, ""))
            }
        })

        chime_block.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startNewActivity(false, ChimeActivity.newIntent(context, ""))
            }
        })

        logout_block2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Logging out from the drawer needs the host to be a SingleFragmentActivity; the
                // cast throws otherwise.
                UIHelper.logout(activity as SingleFragmentActivity, null)
            }
        })

        notification_setting_block.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startNewActivity(false, NotificationActivity.newIntent(context))
            }
        })
    }

    /**
     * Home uses the tab's own icon. Events and Announcements draw their icon inside the custom
     * view from initCustomTab, so when that view is absent the ?. calls skip the update.
     */
    private fun changeTabIcons(tabLayout: TabLayout) {
        if (tabLayout.selectedTabPosition == TAB_POSITION_HOME) {
            (tabLayout.getTabAt(TAB_POSITION_HOME)!!.setIcon(R.drawable.tab_cam_on))
        } else {
            (tabLayout.getTabAt(TAB_POSITION_HOME)!!.setIcon(R.drawable.tab_cam))
        }

        if (tabLayout.selectedTabPosition == TAB_POSITION_EVENTS) {
            (tabLayout.getTabAt(TAB_POSITION_EVENTS)!!.customView?.
                    findViewById<View>(R.id.tab_events_image_view)
                    as ImageView?)?.setImageResource(R.drawable.tab_event_on)
        } else {
            (tabLayout.getTabAt(TAB_POSITION_EVENTS)!!.customView?.
                    findViewById<View>(R.id.tab_events_image_view)
                    as ImageView?)?.setImageResource(R.drawable.tab_event)
        }

        if (tabLayout.selectedTabPosition == TAB_POSITION_ANNOUNCEMENTS) {
            (tabLayout.getTabAt(TAB_POSITION_ANNOUNCEMENTS)?.customView?.
                    findViewById<View>(R.id.tab_announce_image_view)
                    as ImageView?)?.setImageResource(R.drawable.tab_announce_on)

        } else {
            (tabLayout.getTabAt(TAB_POSITION_ANNOUNCEMENTS)?.customView?.
                    findViewById<View>(R.id.tab_announce_image_view)
                    as ImageView?)?.setImageResource(R.drawable.tab_announce)
        }
    }

    private fun setupTabLayout(v: View) {
        val tabLayout = v.findViewById<View>(R.id.tabs) as TabLayout

        // Custom views are set before any tab is removed, while the indices still match the
        // layout.
        initCustomTab(tabLayout, TAB_POSITION_EVENTS)
        val showAnnouncement = FlavorFactory.getFlavorInstance().isShowAnnouncement_Secom
        if (showAnnouncement) {
            initCustomTab(tabLayout, TAB_POSITION_ANNOUNCEMENTS)
        } else if (!showAnnouncement) {
            // Removing this tab leaves only Home and Events.
            tabLayout.removeTabAt(TAB_POSITION_ANNOUNCEMENTS)
        }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // mCurrentTabPosition still holds the tab being left. Leaving Events marks every
                // event read, so this check must come before the assignment below. Reselecting a
                // tab does nothing, because onTabReselected is empty.
                if (mCurrentTabPosition == TAB_POSITION_EVENTS) {
                    doEventReadAll()
                }

                mCurrentTabPosition = tab.position
                changeTabIcons(tabLayout)

                // Each branch clears the previous child fragments before adding the new one
                if (tab.position == TAB_POSITION_HOME) {
                    val fragment = IPCamDeviceFragment.newInstance()
                    updateToolbarTitle(R.string.v2_de_type_video_door_phone)
                    val fm = requireFragmentManager()
                    // Every fragment except this one is removed, each in its own commit, before
                    // the new content is added. Only one tab's content stays in the container.
                    for (f in fm.fragments) {
                        if (f !is FourDoorSecomMainFragment) {
                            if (f != null) {
                                fm.beginTransaction().remove(f).commit()
                            }
                        }
                    }
                    (fm.beginTransaction()
                            .add(R.id.fragmentContainer, fragment)
                            .commit())

                    // Polling runs on Home and Announcements so the Events badge stays current. It
                    // stops while the Events tab itself is shown.
                    startPollingEventUnreadCenterPeriodically(null)
                } else if (tab.position == TAB_POSITION_EVENTS) {
                    val fragment = EventsFragment.newInstance()
                    updateToolbarTitle(R.string.v2_hd_event)
                    val fm = requireFragmentManager()
                    for (f in fm.fragments) {
                        if (f !is FourDoorSecomMainFragment) {
                            if (f != null) {
                                fm.beginTransaction().remove(f).commit()
                            }
                        }
                    }
                    (fm.beginTransaction()
                            .add(R.id.fragmentContainer, fragment)
                            .commit())

                    stopPollingEventUnreadCenterPeriodically()
                    // The unread badge is hidden while the events list is open.
                    mBadge!!.visibility = View.INVISIBLE
                } else if (tab.position == TAB_POSITION_ANNOUNCEMENTS) {
                    val fragment = AnnouncementFragment.newInstance()
                    updateToolbarTitle(R.string.v2_hd_accouncement)
                    val fm = requireFragmentManager()
                    for (f in fm.fragments) {
                        if (f !is FourDoorSecomMainFragment) {
                            if (f != null) {
                                fm.beginTransaction().remove(f).commit()
                            }
                        }
                    }
                    (fm.beginTransaction()
                            .add(R.id.fragmentContainer, fragment)
                            .commit())
                    startPollingEventUnreadCenterPeriodically(null)

                    // Opening the Announcements tab clears its unread marker.
                    mAnnouncementBadge!!.visibility = View.INVISIBLE
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // Home is selected by default, and adding the listener does not fire onTabSelected for it.
        // The first Home content is therefore added here directly.
        val fm = requireFragmentManager()
        val fragment = (IPCamDeviceFragment.newInstance())
        fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit()
    }

    /**
     * Requires the tab to exist at tabNumber, because tab!! throws otherwise. Other tab numbers
     * are ignored.
     */
    private fun initCustomTab(tabLayout: TabLayout, tabNumber: Int) {
        val tab = tabLayout.getTabAt(tabNumber)
        if (tabNumber == TAB_POSITION_EVENTS) {
            val view = LayoutInflater.from(context).inflate(R.layout.tab_item_events, null, false)
            tab!!.customView = view
            mBadge = view.findViewById(R.id.badge)
            mBadgeText = view.findViewById<View>(R.id.badge_textview) as TextView
        } else if (tabNumber == TAB_POSITION_ANNOUNCEMENTS) {
            val view = LayoutInflater.from(context).inflate(R.layout.tab_item_announcements, null, false)

            tab!!.customView = view
            mAnnouncementBadge = view.findViewById<View>(R.id.tab_announcement_unread_image_view) as ImageView
            // The unread marker is visible only while the update reports unread announcements.
            AnnouncementsManager.instance(context).requestUpdate(object : AnnouncementsManager.OnUpdateListener {
                override fun onUpdated(hasUnreadData: Boolean, newData: ArrayList<Announcement>) {
                    if (hasUnreadData) {
                        mAnnouncementBadge!!.visibility = View.VISIBLE
                    } else {
                        mAnnouncementBadge!!.visibility = View.INVISIBLE
                    }
                }
            })
        }
    }

    override fun updateToolbarTitle(titleResID: Int) {
        val hostActivity = activity as AppCompatActivity
        // Without a support action bar the title is silently skipped.
        if (null != hostActivity.supportActionBar) {
            hostActivity.supportActionBar!!.setTitle(titleResID)
        }
    }

    /**
     * Back first closes an open drawer. Otherwise it asks before quitting, and confirming logs
     * out. The dialog has no negative button, so declining is done by cancelling it.
     */
    override fun onBackKeyPressed() {
        if (mDrawerLayout!!.isDrawerOpen(Gravity.END)) {
            mDrawerLayout!!.closeDrawer(Gravity.END)
        } else {
            val hostActivity = activity as SingleFragmentActivity
            if (null != hostActivity && !hostActivity.isFinishing) {
                val builder = AlertDialog.Builder(hostActivity)
                builder.setTitle("")
                builder.setMessage(R.string.v2_mg_confirm_quit)
                builder.setPositiveButton(R.string.v2_yes, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        // Reads the activity again at click time, because the dialog can outlive
                        // the state seen when it was built.
                        val hostActivity = activity as SingleFragmentActivity?
                        if (null != hostActivity && !hostActivity.isFinishing) {
                            UIHelper.logout(hostActivity, null)
                        }
                    }
                })
                val dialog = builder.create()
                // Registered with the host's dialog list before showing.
                hostActivity.mDialogs.add(dialog)
                dialog.show()
            }
        }
    }

    private fun doEventReadAll() {
        val param = JSONObject()
        try {
            // The request body is {"type":"all"}.
            param.put("type", "all")
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(HomePortalCommands.EVENT_READ_ALL, GlobalInfo.sToken,
                param,
                EventReadAllResponseListener(this, false),
                EventReadAllErrorListener(this, false),
                false,
                null
        )
    }

    override fun doGetUserInfo() {
        val param = JSONObject()
        sendRESTCommand(HomePortalCommands.USER_INFO, GlobalInfo.sToken,
                param,
                UserInfoResponseListener(this, false),
                UserInfoErrorListener(this, false),
                false,
                null
        )
    }

    private fun doPanelReady() {
        val param = JSONObject()
        sendRESTCommand(HomePortalCommands.PANEL_READY, GlobalInfo.sToken,
                param,
                PanelReadyResponseListener(this, false),
                PanelReadyErrorListener(this, false),
                false,
                null
        )
    }

    /**
     * The name field shows the user ID, not the combined first and last name. GlobalInfo.sUserInfo
     * must be non-null here, or !! throws.
     */
    private fun updateUserInfoViews() {
        mNameTextView!!.text = GlobalInfo.sUserID
        mPhoneTextView!!.text = GlobalInfo.sUserInfo!!.mMobilePhone
        mEmailTextView!!.text = GlobalInfo.sUserInfo!!.mMailAddress
    }

    /**
     * Back dismisses the dialog, but a touch outside does not. The OK button also dismisses it.
     */
    private fun showWarningDialog(message: String) {
        val builder = AlertDialog.Builder(context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_warning_message, null)
        builder.setView(view)

        val ok_button = view.findViewById<View>(R.id.ok_button) as Button
        val text2 = view.findViewById<View>(R.id.text2) as TextView
        text2.text = message

        val dialog = builder.create()
        // The dialog is tracked in mDialogs before it is shown.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        ok_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog.dismiss()
            }
        })

        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * Any token expiry reported to this fragment ends the session through a full logout.
     */
    override fun onTokenExpired() {
        UIHelper.logout(activity as SingleFragmentActivity, null)
    }

    /**
     * Marking events read needs no follow-up, so the response is ignored.
     */
    private class EventReadAllResponseListener(outerclass: CommandFragment,
                                               showProgressDialog: Boolean)
        : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(response: JSONObject,
                                       referencedFragment: CommandFragment) {

        }
    }

    private class EventReadAllErrorListener(outerclass: CommandFragment,
                                            showProgressDialog: Boolean)
        : VolleyErrorListener(
        outerclass,
        showProgressDialog,
        HomePortalCommands.EVENT_READ_ALL) {

        override fun onErrorExecute(error: VolleyError,
                                    referencedFragment: CommandFragment) {
        }
    }

    private class UserInfoResponseListener(outerclass: CommandFragment,
                                           showProgressDialog: Boolean)
        : VolleyResponseListener(outerclass, showProgressDialog) {

        /**
         * The server result is checked first; a failure shows the server's error toast and skips
         * all updates.
         */
        override fun onResponseExecute(response: JSONObject,
                                       referencedFragment: CommandFragment) {
            val success = CommandFragment.checkCommandResponseAndShowServerErrorToast(response)
            val fragment = referencedFragment as FourDoorSecomMainFragment

            if (success) {
                var avatarUrl = ""
                try {
                    val data = response.getJSONObject("data")

                    // The name is stored as first_name + " " + last_name. If any field is missing,
                    // the JSONException is thrown before assignment, and sUserInfo keeps its
                    // earlier value.
                    GlobalInfo.sUserInfo = UserInfo(
                            data.getString("id"),
                            data.getString("dealer_id"),
                            data.getString("mail_address"),
                            data.getString("mobile_phone"),
                            data.getString("first_name") + " " + data.getString("last_name"),
                            data.getInt("date_format"))

                    // Read after sUserInfo is set, so a missing avatar alone still keeps the new
                    // user info.
                    val avatar = data.getString("avatar")
                    avatarUrl = avatar
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                // Runs even after a parse failure, using whatever sUserInfo currently holds.
                fragment.updateUserInfoViews()

                // The avatar is resized to 60x60 before the circular crop. The placeholder is
                // shown while loading, and on error.
                Picasso.with(fragment.context)
                        .load(if (avatarUrl.isEmpty()) null else avatarUrl)
                        .placeholder(R.drawable.icon_group_no_pic)
                        .error(R.drawable.icon_group_no_pic)
                        .transform(CircleTransform())
                        .resize(60, 60)
                        .into(fragment.mUserAvatarImageView)
            }
        }
    }

    companion object {
        fun newInstance(): FourDoorSecomMainFragment {
            val fragment = FourDoorSecomMainFragment()
            return fragment
        }
    }


    private class UserInfoErrorListener(outerclass: CommandFragment,
                                        showProgressDialog: Boolean)
        : VolleyErrorListener(
        outerclass,
        showProgressDialog,
        HomePortalCommands.USER_INFO) {

        override fun onErrorExecute(error: VolleyError,
                                    referencedFragment: CommandFragment) {
        }
    }

    private class PanelReadyResponseListener(outerclass: CommandFragment,
                                             showProgressDialog: Boolean)
        : VolleyResponseListener(outerclass, showProgressDialog) {

        /**
         * The panel-ready call is sent for its side effect; neither its result nor its failure
         * changes this screen.
         */
        override fun onResponseExecute(response: JSONObject,
                                       referencedFragment: CommandFragment) {
        }
    }

    private class PanelReadyErrorListener(outerclass: CommandFragment,
                                          showProgressDialog: Boolean)
        : VolleyErrorListener(
        outerclass,
        showProgressDialog,
        HomePortalCommands.PANEL_READY) {

        override fun onErrorExecute(error: VolleyError,
                                    referencedFragment: CommandFragment) {
        }
    }
}
