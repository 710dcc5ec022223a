/*
 * Runs the installer's main screen as three tabs (panel list, batch configuration, dashboard),
 * each backed by a fragment that is placed in the host activity's fragmentContainer. Building the
 * tabs needs initTabList to run before setupTabLayout, because the layout reads mTabList and the
 * panel tab straight away. Selecting a tab clears every other fragment from the fragment manager,
 * sets the toolbar for that tab and adds the tab's fragment. An expired token and a back press on
 * an empty back stack both end in UIHelper.logout; the back-press route asks for confirmation
 * first.
 */
package com.garlenex.fourSecure.installer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.garlenex.fourSecure.BackPressedFragment
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.installer.login.InstallerBatchConfigFragment
import com.garlenex.fourSecure.installer.login.InstallerDashboardFragment
import com.garlenex.fourSecure.installer.login.InstallerPanelSelectionFragment
import com.garlenex.fourSecure.mainfragment.TabIndex
import com.google.android.material.tabs.TabLayout

class InstallerMainFragment : CommandFragment(), CommandFragment.TokenExpirationListener, BackPressedFragment {
    /**
     * These constants are stored in each TabIndex, but on-screen order and dispatch come from the
     * order of mTabList: panels 0, batch config 1, dashboard 2.
     */
    private val TAB_POSITION_DASHBOARD = 1
    private val TAB_POSITION_BATCH_CONFIG = 2
    private var TAB_POSITION_PANELS = 0

    private val mTabList = arrayListOf<TabIndex>()
    /**
     * Assigned once in initTabList; the later !! uses rely on that having run.
     */
    private var mTabPanels: TabIndex? = null
    private var mTabDashboard: TabIndex? = null
    private var mTabBatchConfig: TabIndex? = null

    private lateinit var mTabLayout: TabLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_installer_main, container, false)

        createTabLayout(view)
        return view
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, so it uses the unique variant of the listener registration.
        addUniqueTokenExpirationListener(this)
    }

    private fun createTabLayout(v: View) {
        initTabList()
        setupTabLayout(v)
    }

    /**
     * Each TabIndex gets a new fragment instance here, and that instance is the one later added to
     * the container.
     */
    private fun initTabList() {
        mTabPanels =
            TabIndex(R.string.v2_panel_list, TAB_POSITION_PANELS, R.drawable.tab_list_on, R.drawable.tab_list_on, InstallerPanelSelectionFragment())
        mTabDashboard =
            TabIndex(R.string.v2_hd_dashboard, TAB_POSITION_DASHBOARD, R.drawable.tab_dashboard, R.drawable.tab_dashboard_on, InstallerDashboardFragment())
        mTabBatchConfig =
            TabIndex(R.string.v2_hd_batch_config, TAB_POSITION_BATCH_CONFIG, R.drawable.tab_batch, R.drawable.tab_batch_on, InstallerBatchConfigFragment())

        // The order of these adds sets the tab order on screen and the values indexOf returns
        // below.
        mTabList.add(mTabPanels!!)
        mTabList.add(mTabBatchConfig!!)
        mTabList.add(mTabDashboard!!)
    }


    private fun setupTabLayout(v: View) {
        mTabLayout = v.findViewById(R.id.tabs)

        for (x in mTabList.indices) {
            var tab = mTabLayout.newTab()
            tab.setIcon(mTabList[x].icon)

            // Tabs always show an icon; the label is added only when the flavor asks for tab text.
            if (FlavorFactory.getFlavorInstance().isShowTabText) {
                tab.setText(mTabList[x].title)
            }

            mTabLayout.addTab(tab)
        }

        mTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Icons are refreshed first so the tab just selected switches to its highlighted
                // drawable.
                changeTabIcons()

                val fragmentManager: FragmentManager = requireFragmentManager()
                // Remove all Fragments first.
                fragmentManager.fragments.filter { it !is InstallerMainFragment && it != null }.forEach {
                    fragmentManager.beginTransaction().remove(it).commitNow()
                    fragmentManager.popBackStackImmediate()
                }

                val tabPosition = tab.position

                // Branches match list positions; for example, tapping the second tab gives
                // position 1, which equals indexOf(mTabBatchConfig), so the batch-config fragment
                // is shown with the toolbar hidden.
                when (tabPosition) {
                    mTabList.indexOf(mTabPanels) -> {
                        (activity!! as SingleFragmentActivity).hideToolbar(true)

                        fragmentManager.beginTransaction()
                            .add(R.id.fragmentContainer, mTabPanels!!.fragment)
                            .commit()
                    }

                    // Only the dashboard tab shows the toolbar, and it sets the toolbar title.
                    mTabList.indexOf(mTabDashboard) -> {
                        (activity!! as SingleFragmentActivity).apply {
                            hideToolbar(false)
                            supportActionBar?.title = this@InstallerMainFragment.getString(R.string.v2_hd_dashboard)
                        }

                        fragmentManager.beginTransaction()
                            .add(R.id.fragmentContainer, mTabDashboard!!.fragment)
                            .commit()
                    }

                    mTabList.indexOf(mTabBatchConfig) -> {
                        (activity!! as SingleFragmentActivity).hideToolbar(true)

                        fragmentManager.beginTransaction()
                            .add(R.id.fragmentContainer, mTabBatchConfig!!.fragment)
                            .commit()
                    }
                }
            }

            // Reselecting the current tab does not reload its fragment.
            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
        })

        // Show the panel list by default.
        (activity!! as SingleFragmentActivity).hideToolbar(true)
        // The selection listener is attached only after the tabs are added, so the first fragment
        // is added directly here rather than through onTabSelected.
        val fragmentManager = requireFragmentManager()
        fragmentManager.beginTransaction()
            .add(R.id.fragmentContainer, mTabPanels!!.fragment)
            .commit()
    }

    /**
     * For each of the three tabs, sets the "on" drawable if that tab is selected and the plain one
     * otherwise.
     */
    private fun changeTabIcons() {
        if (mTabLayout.selectedTabPosition == mTabList.indexOf(mTabPanels)) {
            mTabLayout.getTabAt(mTabList.indexOf(mTabPanels))!!.setIcon(R.drawable.tab_list_on)
        } else {
            mTabLayout.getTabAt(mTabList.indexOf(mTabPanels))!!.setIcon(R.drawable.tab_list)
        }

        if (mTabLayout.selectedTabPosition == mTabList.indexOf(mTabDashboard)) {
            mTabLayout.getTabAt(mTabList.indexOf(mTabDashboard))!!.setIcon(R.drawable.tab_dashboard_on)
        } else {
            mTabLayout.getTabAt(mTabList.indexOf(mTabDashboard))!!.setIcon(R.drawable.tab_dashboard)
        }

        if (mTabLayout.selectedTabPosition == mTabList.indexOf(mTabBatchConfig)) {
            mTabLayout.getTabAt(mTabList.indexOf(mTabBatchConfig))!!.setIcon(R.drawable.tab_batch_on)
        } else {
            mTabLayout.getTabAt(mTabList.indexOf(mTabBatchConfig))!!.setIcon(R.drawable.tab_batch)
        }
    }

    /**
     * Token expiry logs the user out straight away, with no confirmation dialog.
     */
    override fun onTokenExpired() {
        UIHelper.logout(activity!! as SingleFragmentActivity, null)
    }

    /**
     * A back press first unwinds the fragment back stack one entry at a time; only when the stack
     * is empty does it offer to quit.
     */
    override fun onBackKeyPressed() {
        val singleFragmentActivity = activity!! as SingleFragmentActivity
        if (singleFragmentActivity.isFinishing)
            return

        val fragmentManager = requireFragmentManager()
        if (fragmentManager.backStackEntryCount > 0) {
            requireFragmentManager().popBackStack()
        } else {
            val context = singleFragmentActivity
            val title = MyApplication.instance.getString(R.string.v2_mg_confirm_quit)
            val positive = MyApplication.instance.getString(R.string.v2_yes)
            val negative = MyApplication.instance.getString(R.string.v2_cancel)

            // The activity is checked again because the dialog is answered later, and the activity
            // may be finishing by then.
            val onClickListener: () -> Unit = {
                if (!singleFragmentActivity.isFinishing) {
                    UIHelper.logout(singleFragmentActivity, null)
                }
            }

            // Confirming runs onClickListener, which logs the user out; cancelling only closes the
            // dialog.
            DialogUtils.showCommonDialog(context, null, positive, negative, title, onClickListener)
        }
    }
}
