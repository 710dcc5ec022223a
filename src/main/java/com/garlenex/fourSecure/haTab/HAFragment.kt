/*
 * Hub screen for home automation whose buttons open device, room, group, scene and rule pages in
 * fragmentContainer, while the health button only shows a notice. Each page-opening handler clears
 * other inner pages, hides this fragment and pushes the new page onto the back stack, so Back
 * returns to this hub. The group and health entries are hidden depending on app type and flavor. A
 * caller can set the startup flag before the fragment resumes; the next onResume then reads the
 * stored startup index, opens the matching page once and clears the flag.
 */
package com.garlenex.fourSecure.haTab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.drawerMenu.startup.StartupFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.device.HADeviceFragment
import com.garlenex.fourSecure.haTab.group.GroupFragment
import com.garlenex.fourSecure.haTab.room.RoomFragment
import com.garlenex.fourSecure.haTab.rule.RuleFragment
import com.garlenex.fourSecure.haTab.scene.SceneFragment
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.mainfragment.MainFragment

class HAFragment : CommandFragment() {
    private lateinit var mSceneButton: Button
    private lateinit var mDeviceButton: Button
    private lateinit var mRoomButton: Button
    private lateinit var mRuleButton: Button
    private lateinit var mHealthButton: Button
    private lateinit var mGroupButton: Button

    private lateinit var mGroupBlock: View
    private lateinit var mHealthBlock: View

    /**
     * Read only by performItemClick on the next onResume and then reset to false, so a single
     * setting causes at most one automatic page jump.
     */
    private var mIsFromStartup: Boolean = false

    /**
     * Set to true by every handler that opens an inner page; nothing in this class sets it back to
     * false.
     */
    var mIsVisitingInnerFragments: Boolean = false
    var mRoomMenuItem: MenuItem? = null

    /**
     * Holds the most recently opened room page; each room click replaces it with a new instance.
     */
    private var mRoomFragment: RoomFragment? = null
    private var mGroupFragment: GroupFragment? = null

    fun setFromStartupFlag(isFromStartup: Boolean) {
        mIsFromStartup = isFromStartup
    }

    /** setFromStartupFlag in property form, as Secom4SecureMainFragment sets it. */
    var fromStartupFlag: Boolean
        get() = mIsFromStartup
        /**
         * The JvmName gives the Java setter a different name, because setFromStartupFlag(Boolean)
         * already exists as a method with the same JVM signature.
         */
        @JvmName("putFromStartupFlag") set(value) = setFromStartupFlag(value)

    /**
     * The perform*Click methods run the same listeners as a real tap. They need onCreateView to
     * have run first, because the lateinit buttons throw if they are not yet assigned.
     */
    fun performSceneClick() {
        mSceneButton.performClick()
    }

    fun performRoomClick() {
        mRoomButton.performClick()
    }

    fun performGroupClick() {
        mGroupButton.performClick()
    }

    fun performDeviceClick() {
        mDeviceButton.performClick()
    }

    fun performRuleClick() {
        mRuleButton.performClick()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_automation, container, false)

        mSceneButton = view.findViewById(R.id.scene_button)
        mRoomButton = view.findViewById(R.id.room_button)
        mGroupButton = view.findViewById(R.id.group_button)
        mDeviceButton = view.findViewById(R.id.device_button)
        mRuleButton = view.findViewById(R.id.rule_button)
        mHealthButton = view.findViewById(R.id.health_button)

        mGroupBlock = view.findViewById(R.id.group_block)
        mHealthBlock = view.findViewById(R.id.health_block)

        // Hide the group and health pages for the GX version
        val appType = AppType.current
        // The GX app type always hides both the group and health blocks. Other app types hide them
        // only when the XML version is 2 and the flavor turns off tag groups; for example, a
        // non-GX app with XML version 1 shows both blocks.
        when (appType) {
            AppType._GX -> {
                mGroupBlock.visibility = View.GONE
                mHealthBlock.visibility = View.GONE
            }
            else -> {
                if (GlobalInfo.sXML_Version == 2) {
                    val flavor = FlavorFactory.getFlavorInstance()
                    if (!flavor.isShowTagGroup()) {
                        mGroupBlock.visibility = View.GONE
                        mHealthBlock.visibility = View.GONE
                    }
                }
            }
        }
        // This handler first removes every fragment in the manager that is not a MainFragment or
        // HAFragment, so only one inner page stays attached. It then hides this hub and adds the
        // device page on the back stack. Each removal is committed as its own transaction. The
        // room, group, scene and rule handlers below follow the same pattern.
        mDeviceButton.setOnClickListener {
            val fm = requireFragmentManager()
            val fragments = fm.fragments
            for (f in fragments) {
                if (f is MainFragment || f is HAFragment) {
                    continue
                }
                // Null entries in the fragment list are skipped.
                f?.let {
                    fm.beginTransaction().remove(it).commit()
                }
            }
            fm.beginTransaction().hide(this).add(R.id.fragmentContainer,
                    HADeviceFragment()).addToBackStack(null).commit()
            mIsVisitingInnerFragments = true
            updateToolbarTitle(R.string.v2_hd_automation_device)
        }

        mRoomButton.setOnClickListener {
            val fm = requireFragmentManager()
            val fragments = fm.fragments
            for (f in fragments) {
                if (f is MainFragment || f is HAFragment) {
                    continue
                }
                f?.let {
                    fm.beginTransaction().remove(it).commit()
                }
            }
            // A new RoomFragment is built on every click, so any earlier room page's state is not
            // reused.
            mRoomFragment = RoomFragment()
            mRoomFragment?.let {
                fm.beginTransaction().hide(this).add(R.id.fragmentContainer, it)
                        .addToBackStack(null).commit()
                mIsVisitingInnerFragments = true
                updateToolbarTitle(R.string.v2_hd_room)
            }
        }

        mGroupButton.setOnClickListener {
            val fm = requireFragmentManager()
            val fragments = fm.fragments
            for (f in fragments) {
                if (f is MainFragment || f is HAFragment) {
                    continue
                }
                f?.let {
                    fm.beginTransaction().remove(it).commit()
                }
            }
            mGroupFragment = GroupFragment()
            mGroupFragment?.let {
                fm.beginTransaction().hide(this).add(R.id.fragmentContainer, it)
                        .addToBackStack(null).commit()
                mIsVisitingInnerFragments = true
                updateToolbarTitle(R.string.v2_hd_group)
            }
        }

        mSceneButton.setOnClickListener {
            val fm = requireFragmentManager()
            val fragments = fm.fragments
            for (f in fragments) {
                if (f is MainFragment || f is HAFragment) {
                    continue
                }
                f?.let {
                    fm.beginTransaction().remove(it).commit()
                }
            }
            fm.beginTransaction().hide(this).add(R.id.fragmentContainer,
                    SceneFragment()).addToBackStack(null).commit()
            mIsVisitingInnerFragments = true
            updateToolbarTitle(R.string.v2_hd_scene)
        }

        mRuleButton.setOnClickListener {
            val fm = requireFragmentManager()
            val fragments = fm.fragments
            for (f in fragments) {
                if (f is MainFragment || f is HAFragment) {
                    continue
                }
                f?.let {
                    fm.beginTransaction().remove(it).commit()
                }
            }
            fm.beginTransaction().hide(this).add(R.id.fragmentContainer,
                    RuleFragment()).addToBackStack(null).commit()
            mIsVisitingInnerFragments = true
            updateToolbarTitle(R.string.v2_hd_rule)
        }

        // The health entry opens no page and leaves mIsVisitingInnerFragments unchanged.
        mHealthButton.setOnClickListener {
            DialogUtils.showCommonDialog(context, getString(R.string.v2_mg_coming_soon))
        }

        return view
    }

    private fun updateToolbarTitle(titleResID: Int) {
        // The !! throws if the fragment is detached, and the cast fails if the host is not an
        // AppCompatActivity. A host with no action bar is skipped silently. hideToolbar and
        // showToolbar below behave the same way.
        val activity = activity as AppCompatActivity?
        if(activity!!.supportActionBar != null) {
            activity.supportActionBar!!.setTitle(titleResID)
        }
    }

    fun hideToolbar() {
        val activity = activity as AppCompatActivity?
        if(activity!!.supportActionBar != null) {
            activity.supportActionBar!!.hide()
        }
    }

    fun showToolbar() {
        val activity = activity as AppCompatActivity?
        if(activity!!.supportActionBar != null) {
            activity.supportActionBar!!.show()
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, but it only opens a page when the startup flag was set
        // beforehand.
        performItemClick()
    }

    private fun performItemClick() {
        if(mIsFromStartup) {
            // AUTO_SCENE is the default when nothing is stored, so the scene page opens in that
            // case. A stored index that matches none of the five pages opens nothing, though the
            // flag is still cleared.
            val index = SharedPreferencesHelper(context).getStartupIndex(StartupFragment.StartupPage.AUTO_SCENE.index)
            if(index == StartupFragment.StartupPage.AUTO_SCENE.index) {
                performSceneClick()
            } else if(index == StartupFragment.StartupPage.AUTO_ROOM.index) {
                performRoomClick()
            } else if(index == StartupFragment.StartupPage.AUTO_GROUP.index) {
                performGroupClick()
            } else if(index == StartupFragment.StartupPage.AUTO_DEVICE.index) {
                performDeviceClick()
            } else if(index == StartupFragment.StartupPage.AUTO_RULE.index) {
                performRuleClick()
            }
        }
        // The flag is cleared whether or not a page opened, so later resumes, such as coming back
        // via Back, do not reopen the startup page.
        setFromStartupFlag(false)
    }

    companion object {
        fun newInstance(): HAFragment {
            return HAFragment()
        }
    }
}
