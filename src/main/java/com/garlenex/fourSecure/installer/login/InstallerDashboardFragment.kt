/*
 * Shows the installer dashboard as an expandable list. Every resume requests the dashboard from
 * the server, parses its "data" object into a Dashboard and hands the groups and children to the
 * nested adapter. The group at position 0 never toggles and shows no arrow. Other groups behave as
 * an accordion tracked by mLastGroupPosition, which also decides whether default groups are
 * auto-expanded after a load. Tapping an eligible child adds an InstallerFaultsFragment over this
 * one, with a bundle naming the fault type matched from the child's title.
 */
package com.garlenex.fourSecure.installer.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentTransaction
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.installer.Dashboard
import com.garlenex.fourSecure.installer.DashboardChild
import com.garlenex.fourSecure.installer.DashboardGroup
import com.garlenex.fourSecure.installer.DashboardStatusType
import com.garlenex.fourSecure.installer.DeviceFaultType
import com.garlenex.fourSecure.installer.PanelFaultType
import com.garlenex.fourSecure.installer.mapToTitle
import org.json.JSONException
import org.json.JSONObject

class InstallerDashboardFragment : CommandFragment() {

    private lateinit var mExpandableListView: ExpandableListView
    /**
     * Nullable so onDestroyView can drop it; the response callback reaches it through ?. and skips
     * setData once it is cleared.
     */
    private var mExpandableListAdapter: ExpandableListAdapter? = null

    /**
     * -1 means no group is tracked yet. It is reset in onDestroyView so a rebuilt view gets the
     * default expansion again.
     */
    private var mLastGroupPosition: Int = -1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_installer_dashboard, container, false)

        mExpandableListView = view.findViewById(R.id.expandable_list_view)
        mExpandableListAdapter = ExpandableListAdapter(this)
        mExpandableListView.setAdapter(mExpandableListAdapter)

        // Returning true consumes every group click, so the list's built-in toggle never runs;
        // clicks on group 0 are swallowed, leaving it as it is.
        mExpandableListView.setOnGroupClickListener { parent, v, groupPosition, id ->
            if (groupPosition != 0) {
                if (!parent.isGroupExpanded(groupPosition)) {
                    parent.expandGroup(groupPosition)
                } else {
                    parent.collapseGroup(groupPosition)
                }

                // Keeps one tracked group open: with group 2 open, tapping group 3 expands 3 and
                // collapses 2, while tapping 2 again only toggles it.
                if (mLastGroupPosition != groupPosition) {
                    parent.collapseGroup(mLastGroupPosition)
                }
                mLastGroupPosition = groupPosition
            }
            true
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so counts are refetched each time the fragment resumes.
        doGetInstallerDashboard()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Both values belong to the destroyed view; clearing the position makes the next load
        // apply default expansion.
        mExpandableListAdapter = null
        mLastGroupPosition = -1
    }

    /**
     * Hidden while the faults fragment sits on top; when back navigation shows this fragment
     * again, the action bar title is restored.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            (activity as? SingleFragmentActivity)?.supportActionBar?.title =
                getString(R.string.v2_hd_dashboard)
        }
    }

    private fun doGetInstallerDashboard() {
        val commandName = HomePortalCommands.INSTALLER_DASHBOARD_GET

        val jsonObjectRequestBody = JSONObject()

        sendRESTCommand(
            commandName,
            token = GlobalInfo.sToken,
            params = jsonObjectRequestBody,
            responseListener = object : VolleyResponseListener(this, true) {
                override fun onResponseExecute(
                    responseJsonObject: JSONObject,
                    referencedFragment: CommandFragment
                ) {
                    // On a failed check the helper shows a server error toast and the list keeps
                    // whatever data it had.
                    val isOk =
                        checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                    if (!isOk) {
                        return
                    }
                    try {
                        val data = responseJsonObject.getJSONObject("data")
                        val dashboard = Dashboard(data)

                        mExpandableListAdapter?.setData(dashboard)

                        // Default expansion applies only while nothing is tracked, so later
                        // refreshes keep the user's open groups.
                        if (mLastGroupPosition == -1) {
                            dashboard.group.withIndex().forEach {
                                when (it.value.title) {
                                    "panel_connectivity" -> {
                                        mExpandableListView.expandGroup(it.index)
                                    }

                                    "device_faults" -> {
                                        // "device_faults" becomes the tracked group, so the first
                                        // tap on another group collapses it.
                                        mLastGroupPosition = it.index
                                        mExpandableListView.expandGroup(mLastGroupPosition)
                                    }
                                }
                            }
                        }
                    } catch (e: JSONException) {
                        // If getJSONObject or the Dashboard constructor throws, setData is never
                        // reached and the previous rows stay.
                        Helper.logExecptionStackTrace(e)
                    }
                }
            },
            errorListener = object : VolleyErrorListener(
                this@InstallerDashboardFragment,
                true,
                commandName
            ) {
                // Nothing extra is done here when the request fails.
                override fun onErrorExecute(
                    volleyError: VolleyError,
                    referencedFragment: CommandFragment
                ) {
                }
            },
            true,
            null
        )
    }

    private fun expandAll(listView: ExpandableListView) {
        // Posting defers the loop to the view's message queue, so groupCount is read when it runs,
        // not when expandAll is called.
        listView.post {
            mExpandableListAdapter?.let {
                for (i in 0 until it.groupCount) {
                    listView.expandGroup(i)
                }
            }
        }
    }

    /**
     * Keeps its own copies of the groups and children, and opens fault details through the
     * fragment it was given.
     */
    class ExpandableListAdapter(val fragment: CommandFragment) :
        BaseExpandableListAdapter() {

        /**
         * Lazy, so the context is read at the first row inflation, while the fragment is attached.
         */
        private val mLayoutInflater: LayoutInflater by lazy {
            LayoutInflater.from(fragment.context)
        }

        private val mGroup: ArrayList<DashboardGroup> = arrayListOf()
        /**
         * mChild[i] holds the children of mGroup[i]; getChildrenCount indexes it by group
         * position, so it needs at least as many entries as there are groups.
         */
        private val mChild: ArrayList<ArrayList<DashboardChild>> = arrayListOf()

        /**
         * Replaces both lists in place and notifies the view, so rows are rebuilt from the new
         * dashboard.
         */
        fun setData(dashboard: Dashboard) {
            mGroup.clear()
            mGroup.addAll(dashboard.group)

            mChild.clear()
            mChild.addAll(dashboard.child)

            notifyDataSetChanged()
        }

        override fun getGroup(groupPosition: Int): DashboardGroup = mGroup[groupPosition]

        /**
         * Ids are just positions, in line with hasStableIds returning true.
         */
        override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

        override fun getGroupView(
            groupPosition: Int,
            isExpanded: Boolean,
            convertView: View?,
            parent: ViewGroup?
        ): View {
            // convertView is not reused; every call inflates a fresh row.
            val groupConvertView =
                mLayoutInflater.inflate(R.layout.installer_dashboard_group, parent, false)

            val groupData = getGroup(groupPosition)

            val titleTextView: TextView = groupConvertView.findViewById(R.id.title_text_view)

            titleTextView.text = groupData.mapToTitle()

            val extendImageView: ImageView = groupConvertView.findViewById(R.id.extend_image_view)

            // INVISIBLE keeps the arrow's space, so titles stay aligned with the other groups.
            extendImageView.visibility = if (groupPosition == 0) {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }

            extendImageView.setImageResource(
                if (isExpanded) {
                    R.drawable.icon_extended_group
                } else {
                    R.drawable.icon_extend_group
                }
            )

            return groupConvertView
        }

        override fun getChildrenCount(groupPosition: Int): Int = mChild[groupPosition].size

        override fun getChildId(groupPosition: Int, childPosition: Int): Long =
            childPosition.toLong()

        override fun getChild(groupPosition: Int, childPosition: Int): DashboardChild =
            mChild[groupPosition][childPosition]

        override fun getChildView(
            groupPosition: Int,
            childPosition: Int,
            isLastChild: Boolean,
            convertView: View?,
            parent: ViewGroup?
        ): View {
            val childConvertView =
                mLayoutInflater.inflate(R.layout.installer_dashboard_child, parent, false)

            val childData = getChild(groupPosition, childPosition)

            val titleTextView: TextView = childConvertView.findViewById(R.id.title_text_view)

            // The child's title is resolved against its group's title key.
            titleTextView.text = childData.mapToTitle(getGroup(groupPosition).title)

            val amountTextView: TextView = childConvertView.findViewById(R.id.amount_text_view)

            amountTextView.text = childData.amount.toString()

            val extendImageView: ImageView = childConvertView.findViewById(R.id.extend_image_view)

            // The arrow marks rows that open details: a child with amount 3 in group 1 shows it,
            // while amount 0, or any row in group 0, hides it.
            extendImageView.visibility =
                if (groupPosition == 0 || childData.amount == 0) {
                    View.INVISIBLE
                } else {
                    View.VISIBLE
                }

            // isVisible reads the visibility just set, so only rows with a shown arrow get a click
            // listener.
            if (groupPosition != 0 && extendImageView.isVisible) {
                childConvertView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val installerFaultsFragment =
                            InstallerFaultsFragment().apply {
                                arguments = createBundle(groupPosition, childData)
                            }

                        val activity = fragment.requireActivity()

                        val supportFragmentManager = activity.supportFragmentManager

                        // add plus hide, not replace, keeps this fragment and its list state
                        // alive; popping the back stack entry removes the faults fragment and
                        // shows this one again.
                        supportFragmentManager.beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .add(
                                R.id.fragmentContainer,
                                installerFaultsFragment,
                                installerFaultsFragment::class.java.name
                            )
                            .addToBackStack(installerFaultsFragment::class.java.name)
                            .hide(fragment)
                            .commit()
                    }
                })
            }

            return childConvertView
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

        override fun hasStableIds(): Boolean = true

        override fun getGroupCount(): Int = mGroup.size

        /**
         * Stores the fault type under "dashboard_status_type". first throws NoSuchElementException
         * when no enum key equals the child's title, and for any other group title the bundle
         * stays empty.
         */
        private fun createBundle(groupPosition: Int, childData: DashboardChild): Bundle {
            val args = Bundle()
            when (getGroup(groupPosition).title) {
                "device_faults" -> args.putSerializable(
                    "dashboard_status_type",
                    DashboardStatusType.DeviceFault(DeviceFaultType.values().first {
                        it.key == childData.title
                    })
                )

                "panel_faults" -> args.putSerializable(
                    "dashboard_status_type",
                    DashboardStatusType.PanelFault(PanelFaultType.values().first {
                        it.key == childData.title
                    })
                )
            }
            return args
        }
    }
}
