/*
 * Lists installer dashboard faults of one kind, device or panel, chosen by the DashboardStatusType
 * passed in the fragment arguments. onCreateView reads that type, sets the action bar title and
 * header text, and attaches a FaultListAdapter to the RecyclerView. Each onResume sends the REST
 * command that matches the type, and the response's "data" array passes through getFaults, which
 * keeps only entries whose status_fault contains the selected fault. The adapter reads the
 * fragment's mDashboardStatusType again while binding rows, so the type must be set before any
 * data arrives.
 */
package com.garlenex.fourSecure.installer.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.installer.DashboardStatusType
import com.garlenex.fourSecure.installer.FaultItem
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class InstallerFaultsFragment : CommandFragment() {
    
    companion object {
        const val EXTRA_KEY_DASHBOARD_STATUS_TYPE = "dashboard_status_type"
    }
    
    private lateinit var mDashboardStatusType: DashboardStatusType
    
    private lateinit var mFaultListRecyclerView: RecyclerView
    
    private lateinit var mFaultListAdapter: FaultListAdapter
    
    private lateinit var mFaultTypesTextView: TextView
    
    private lateinit var mEmptyListTextView: TextView
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cast is non-nullable, so missing arguments or a value of another type under this key
        // make it throw before any view is built.
        mDashboardStatusType = arguments?.getSerializable(EXTRA_KEY_DASHBOARD_STATUS_TYPE) as DashboardStatusType
        
        val view = inflater.inflate(R.layout.fragment_installer_faults, container, false)
        
        mFaultTypesTextView = view.findViewById(R.id.fault_types_text_view)
        mEmptyListTextView = view.findViewById(R.id.list_empty)
        
        initFaultListRecyclerView(view)
        
        when (mDashboardStatusType) {
            is DashboardStatusType.DeviceFault -> {
                // mDashboardStatusType is a mutable lateinit property, so Kotlin cannot smart-cast
                // it inside the when, and the cast is written out.
                val faultType = (mDashboardStatusType as DashboardStatusType.DeviceFault).faultType
                (activity as SingleFragmentActivity).supportActionBar?.setTitle(getString(R.string.v2_fault_device))
                mFaultTypesTextView.text = faultType.toTitle()
            }
            is DashboardStatusType.PanelFault -> {
                val faultType = (mDashboardStatusType as DashboardStatusType.PanelFault).faultType
                (activity as SingleFragmentActivity).supportActionBar?.setTitle(getString(R.string.v2_fault_panel))
                mFaultTypesTextView.text = faultType.toTitle()
            }
        }
        
        return view
    }
    
    override fun onResume() {
        super.onResume()
        // Fetching here instead of in onCreateView refreshes the list each time the screen comes
        // back to the foreground.
        doGetInstallerDashboardFault()
    }
    
    private fun initFaultListRecyclerView(v: View) {
        mFaultListRecyclerView = v.findViewById(R.id.fault_list)
        mFaultListRecyclerView.layoutManager = LinearLayoutManager(context)
        
        // The adapter keeps the fragment so onBindViewHolder can choose its layout by the
        // fragment's current status type.
        mFaultListAdapter = FaultListAdapter(this)
        mFaultListRecyclerView.adapter = mFaultListAdapter
    }
    
    private fun doGetInstallerDashboardFault() {
        
        // This when is an expression with no else, so it compiles only because these two subtypes
        // cover every DashboardStatusType.
        val command = when (mDashboardStatusType) {
            is DashboardStatusType.DeviceFault -> HomePortalCommands.INSTALLER_DASHBOARD_DEVICE_FAULT_GET
            is DashboardStatusType.PanelFault -> HomePortalCommands.INSTALLER_DASHBOARD_PANEL_FAULT_GET
        }
        
        val params = JSONObject()
        sendRESTCommand(
            command,
            GlobalInfo.sToken,
            params,
                object : VolleyResponseListener(this, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    // Parsing runs only when checkCommandResponseAndShowServerErrorToast returns
                    // true; otherwise the list and its visibility stay as they were.
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        try {
                            // getJSONArray throws JSONException when "data" is missing or not an
                            // array, which the catch below logs, leaving the list unchanged.
                            val dataList = responseJsonObject.getJSONArray("data")
                            
                            val faultList = getFaults(dataList)
                            // On an empty result the adapter is not cleared; its previous rows
                            // stay in memory but the RecyclerView is hidden behind the empty-list
                            // text.
                            if (faultList.size == 0) {
                                mEmptyListTextView.visibility = View.VISIBLE
                                mFaultListRecyclerView.visibility = View.GONE
                            } else {
                                mEmptyListTextView.visibility = View.GONE
                                mFaultListRecyclerView.visibility = View.VISIBLE
                                mFaultListAdapter.setData(faultList)
                            }
                            
                        } catch (e: JSONException) {
                            Helper.logExecptionStackTrace(e)
                        }
                    }
                }
            },
                object : VolleyErrorListener(this@InstallerFaultsFragment, true, command) {
                // Nothing extra is done here; any error handling comes from the
                // VolleyErrorListener base class, which is given the command.
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                }
            },
            true,
            null
        )
    }
    
    /**
     * Device and panel responses encode status_fault differently (an array of strings versus an
     * object keyed by fault name), so each branch first normalises it into a list of strings and
     * then keeps the entry only if that list holds the selected fault's status string.
     */
    fun getFaults(data: JSONArray): ArrayList<FaultItem> {
        val faultList: ArrayList<FaultItem> = arrayListOf()
        when(mDashboardStatusType) {
            is DashboardStatusType.DeviceFault -> {
    
                val deviceFaultType = (mDashboardStatusType as DashboardStatusType.DeviceFault).faultType
    
                for (i in 0 until data.length()) {
    
                    val jsonObj = data.getJSONObject(i)
                    // A missing or non-array status_fault yields null, so faultTypes stays empty
                    // and the entry cannot match.
                    val faultsJsonArr: JSONArray? = jsonObj.optJSONArray("status_fault")
    
                    val faultTypes: ArrayList<String> = arrayListOf()
                    if (faultsJsonArr != null) {
                        val faultTypesArr: JSONArray = faultsJsonArr
                        for (j in 0 until faultTypesArr.length()) {
                            faultTypes.add(faultTypesArr.getString(j))
                        }
                    }
    
                    // Example: with status_fault ["a","b"] and a selected type mapping to "b", the
                    // item is kept with both "a" and "b", so its row lists every fault of that
                    // device, not just the selected one.
                    if (faultTypes.contains(deviceFaultType.mapToStatusType())) {
                        // optString with an empty default turns missing fields into empty text
                        // instead of throwing.
                        val mac = jsonObj.optString("mac", "")
                        val panelName = jsonObj.optString("panel_name", "")
                        val area = jsonObj.optString("area", "")
                        val zone = jsonObj.optString("zone", "")
                        val deviceName = jsonObj.optString("name", "")
                        val deviceType = jsonObj.optString("type", "")
            
                        val item = FaultItem(mac, panelName, area, zone, deviceName, deviceType, faultTypes)
                        faultList.add(item)
                    }
    
    
                }
            }
            
            is DashboardStatusType.PanelFault -> {
    
                val panelFaultType = (mDashboardStatusType as DashboardStatusType.PanelFault).faultType
    
                for (i in 0 until data.length()) {
        
                    val jsonObj = data.getJSONObject(i)
                    // Only the keys of this object are read; their values are ignored.
                    val faultsJsonObj: JSONObject? = jsonObj.optJSONObject("status_fault")
    
                    val faultTypes: ArrayList<String> = arrayListOf()
                    faultsJsonObj?.let {
                        val iterator = it.keys()
                        while (iterator.hasNext()) {
                            faultTypes.add(iterator.next())
                        }
        
                    }
    
                    if (faultTypes.contains(panelFaultType.mapToStatusType())) {
                        val mac = jsonObj.optString("mac", "")
                        val name = jsonObj.optString("name", "")
        
                        // For panels the name fills the panelName slot and the device-only fields
                        // are left empty; the panel branch of the adapter never shows them.
                        val item = FaultItem(mac, name, "", "", "", "", faultTypes)
                        faultList.add(item)
                    }
    
    
                }
            }
        }
        
        return faultList
    }
    
    class FaultListAdapter(val fragment: InstallerFaultsFragment
    ) : RecyclerView.Adapter<FaultListAdapter.ViewHolder>() {
        
        /**
         * Lazy, so the fragment's context is read at the first inflate, when the fragment is
         * attached, not when the adapter is constructed.
         */
        private val mLayoutInflater by lazy { LayoutInflater.from(fragment.context) }
        private val mData = ArrayList<FaultItem>()
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mLayoutInflater.inflate(R.layout.fault_list_row, parent, false)
            return ViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val dataItem = mData[position]
            
            // The nested adapter may read the fragment's private mDashboardStatusType because
            // Kotlin lets a nested class access its outer class's private members.
            when (fragment.mDashboardStatusType) {
                is DashboardStatusType.DeviceFault -> {
    
                    holder.macTextView.text = dataItem.mac
                    holder.panelNameTextView.text = dataItem.panelName
    
                    val deviceTypeName = UIHelper.mapTypeToReadableTypeNameByType(dataItem.deviceType)
    
                    // The device name and readable type are shown together in one view, separated
                    // by " / ".
                    holder.deviceNameAndTypeTextView.text = dataItem.deviceName + " / " + deviceTypeName
    
                    val faultTypeBuilder = StringBuilder()
    
                    // Joins the readable fault names with newlines and no trailing newline; for
                    // ["a","b"] the text is "A\nB", where A and B are the readable names.
                    dataItem.statusFaults.forEachIndexed { index, faultTypeString ->
                        val readableFaultName = UIHelper.mapFaultTypeToReadableTypeNameByType(faultTypeString)
                        if (index == dataItem.statusFaults.lastIndex) {
                            faultTypeBuilder.append(readableFaultName)
                        } else {
                            faultTypeBuilder.append(readableFaultName).append("\n")
                        }
                    }
        
                    val faultTypeString = faultTypeBuilder.toString()
                    holder.faultTypesTextView.text = faultTypeString
                }
                
                is DashboardStatusType.PanelFault -> {
    
                    holder.macTextView.text = dataItem.mac
                    holder.panelNameTextView.text = dataItem.panelName
    
                    // One fragment shows only one status type, so a holder hidden here is never
                    // rebound by the device branch, which does not reset visibility.
                    holder.deviceNameAndTypeTextView.visibility = View.GONE
    
                    val faultTypeBuilder = StringBuilder()
    
                    dataItem.statusFaults.forEachIndexed { index, faultTypeString ->
                        val readableFaultName = UIHelper.mapFaultTypeToReadableTypeNameByType(faultTypeString)
                        if (index == dataItem.statusFaults.lastIndex) {
                            faultTypeBuilder.append(readableFaultName)
                        } else {
                            faultTypeBuilder.append(readableFaultName).append("\n")
                        }
                    }
    
                    val faultTypeString = faultTypeBuilder.toString()
                    holder.faultTypesTextView.text = faultTypeString
                    
                }
            }
            
        }
        
        override fun getItemCount(): Int = mData.size
    
        /**
         * Copies the items into the adapter's own list, so later changes to the caller's list do
         * not affect the rows, and then redraws every row.
         */
        fun setData(faultList: ArrayList<FaultItem>) {
            mData.clear()
            mData.addAll(faultList)
            notifyDataSetChanged()
        }
        
        /**
         * Looks up the four row views once per holder, so rebinding on scroll does no further
         * findViewById calls.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val macTextView: TextView = itemView.findViewById(R.id.mac_text_view)
            val panelNameTextView: TextView = itemView.findViewById(R.id.panel_name_text_view)
            val deviceNameAndTypeTextView: TextView = itemView.findViewById(R.id.name_and_type_text_view)
            val faultTypesTextView: TextView = itemView.findViewById(R.id.fault_types_text_view)
        }
        
    }
}
