/*
 * Shows a grid of device types to choose from during Wi-Fi setup and opens the next setup screen
 * for the chosen type. The list comes either from a server call or from the flavor's
 * ipcamSetupItems, depending on mType, which setType must set before the view is built. In the
 * server case, each enabled flag among H, Z1, VDP3, VDP-A1 and VCP adds one item, always in that
 * order. Both tapping a grid cell and pressing the next button store the item's type in
 * GlobalInfo.sWifiSetupType and then route to the ONVIF list, the QR scanner or the Wi-Fi setup
 * fragment.
 */
package com.garlenex.fourSecure.wifiSetup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.toCheckEnable
import com.garlenex.fourSecure.models.wifi_setup_item
import com.garlenex.fourSecure.wifiSetup.onvif.WifiSetupFragment0_1_OnvifCamList

import org.json.JSONException
import org.json.JSONObject

class WifiSetupFragment0_ChooseDeviceType : CommandFragment() {
    /**
     * Chooses where the grid's items come from; onCreateView reads it only once, so a change after
     * the view exists has no effect.
     */
    private var mType: Int = Constants.WIFI_SETUP_LOGIN
    private lateinit var mGridView: GridView
    private lateinit var adapter: wifiItemAdapter
    private lateinit var mNextButton: Button
    private lateinit var mWifiSetupItems: WifiSetupItems
    /**
     * Holds the items behind the grid. In every branch it is assigned before adapter, so once
     * adapter is initialized, reading mitems is safe.
     */
    private lateinit var mitems: ArrayList<wifi_setup_item>

    companion object {
        fun newInstance(): WifiSetupFragment0_ChooseDeviceType =
            WifiSetupFragment0_ChooseDeviceType()
    }

    /**
     * Must be called before the fragment's view is created, because onCreateView reads mType once;
     * the default WIFI_SETUP_LOGIN loads the list from the server.
     */
    fun setType(type: Int) {
        mType = type
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view itself.
        val view = inflater.inflate(R.layout.fragment_wifi_setup0, container, false)
        mGridView = view.findViewById(R.id.grid)

        // 根據 mType 決定顯示哪些設備
        when (mType) {
            // Only the login mode fills the grid asynchronously. mitems and adapter stay unassigned
            // until the response arrives, and the grid is empty until then.
            Constants.WIFI_SETUP_LOGIN -> {
                getWifiSetupList()
            }
            // The add and edit modes and any other value all show the flavor's ipcamSetupItems.
            Constants.WIFI_SETUP_ADD_CAM -> {
                val flavor = FlavorFactory.getFlavorInstance()
                mitems = flavor.ipcamSetupItems
                adapter = wifiItemAdapter(mitems)
                mGridView.adapter = adapter
            }
            Constants.WIFI_SETUP_EDIT_CAM -> {
                val flavor = FlavorFactory.getFlavorInstance()
                mitems = flavor.ipcamSetupItems
                adapter = wifiItemAdapter(mitems)
                mGridView.adapter = adapter
            }
            else -> {
                val flavor = FlavorFactory.getFlavorInstance()
                mitems = flavor.ipcamSetupItems
                adapter = wifiItemAdapter(mitems)
                mGridView.adapter = adapter
            }
        }

        // The next button is wired up in every mode, even while the login list is still loading,
        // so its click handler must cope with no adapter yet.
        mNextButton = view.findViewById(R.id.next_button)
        mNextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Before the login response arrives, or if it fails, adapter is still unassigned
                // and a click does nothing.
                if (!::adapter.isInitialized) return
                // The selection starts at 0, so with no other change, pressing next picks the
                // first item in the grid.
                val selectedItem = adapter.getSelectItem()
                // getOrNull also covers an empty list, for example when the server enables no
                // types, so an index of 0 past the end returns quietly.
                val item = mitems.getOrNull(selectedItem) ?: return
                
                // Set before navigating, so the next screen can read the chosen type from global
                // state.
                GlobalInfo.sWifiSetupType = item.nType
                
                // DH and HV go to the ONVIF camera list and EZ goes to the QR scanner. Every other
                // type opens the Wi-Fi setup screen with the type passed in.
                when (item.nType) {
                    Constants.WIFI_SETUP_ITEM_DH, Constants.WIFI_SETUP_ITEM_HV -> {
                        val onvifList = WifiSetupFragment0_1_OnvifCamList.newInstance()
                        // The cast throws ClassCastException if the host activity is not a
                        // SingleFragmentActivity. The same holds for every navigation call in this
                        // file.
                        UIHelper.replaceFragmentWithAnimationNext(
                            getActivity() as SingleFragmentActivity, 
                            onvifList, 
                            WifiSetupActivity.TAG_WIFISETUPFRAGMENT0_1_ONVIF_CAM_LIST
                        )
                    }
                    Constants.WIFI_SETUP_ITEM_EZ -> {
                        val scanner = WifiSetupFragment1_QRCodeScanner.newInstance()
                        UIHelper.replaceFragmentWithAnimationNext(
                            getActivity() as SingleFragmentActivity, 
                            scanner, 
                            WifiSetupActivity.TAG_WIFISETUPFRAGMENT0_1_EZVIZ_SCAN
                        )
                    }
                    else -> {
                        val wifiSetup = WifiSetupFragment1_WifiSetup.newInstance()
                        wifiSetup.setType(item.nType)
                        UIHelper.replaceFragmentWithAnimationNext(
                            getActivity() as SingleFragmentActivity, 
                            wifiSetup, 
                            WifiSetupActivity.TAG_WIFISETUPFRAGMENT1_WIFISETUP
                        )
                    }
                }
            }
        })

        return view
    }

    private fun getWifiSetupList() {
        // The true argument and both listener callbacks decide when the grid fills. Because
        // onErrorResponse and onPreExecute are empty, a network error leaves the grid blank and
        // the next button inactive.
        ApiCommandSender(this).doGetStaticWifisetupList(true, object : ApiCommandSender.OnSendCommandListener {
            override fun onPreExecute() {}
            override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                // The list is built only when this check accepts the response; otherwise the grid
                // stays empty.
                if(checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    try {
                        // getJSONObject throws if "data" is missing or not an object. The catch
                        // below then logs the error and returns before mitems or adapter change.
                        val jsonObject = responseJsonObject.getJSONObject("data")
                        // optString falls back to "0" for any missing key, so a partial data
                        // object still builds a WifiSetupItems with every field set.
                        mWifiSetupItems = WifiSetupItems(
                            h = jsonObject.optString("H", "0"),
                            z1 = jsonObject.optString("Z1", "0"),
                            vdp3 = jsonObject.optString("VDP3", "0"),
                            vdp_a1 = jsonObject.optString("VDP-A1", "0"),
                            vcp = jsonObject.optString("VCP", "0")
                        )
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                        return
                    }

                    // 構建選項
                    mitems = arrayListOf()
                    // This first instance is used only for H; each later branch makes its own
                    // item, so no two entries share the same object.
                    var item = wifi_setup_item()

                    // The checks run in a fixed order that sets grid order and selection indexes.
                    // For example, if only Z1 and VCP pass, the list is [Z1, VCP] and index 0
                    // means Z1.
                    if (mWifiSetupItems.h.toCheckEnable()) {
                        item.nType = Constants.WIFI_SETUP_ITEM_HPGW
                        mitems.add(item)
                    }
                    
                    if (mWifiSetupItems.z1.toCheckEnable()) {
                        item = wifi_setup_item()
                        item.nType = Constants.WIFI_SETUP_ITEM_Z1
                        mitems.add(item)
                    }
                    
                    if (mWifiSetupItems.vdp3.toCheckEnable()) {
                        item = wifi_setup_item()
                        item.nType = Constants.WIFI_SETUP_ITEM_VDP3
                        mitems.add(item)
                    }
                    
                    if (mWifiSetupItems.vdp_a1.toCheckEnable()) {
                        item = wifi_setup_item()
                        item.nType = Constants.WIFI_SETUP_ITEM_VDP_A1
                        mitems.add(item)
                    }
                    
                    if (mWifiSetupItems.vcp.toCheckEnable()) {
                        item = wifi_setup_item()
                        item.nType = Constants.WIFI_SETUP_ITEM_VCP
                        mitems.add(item)
                    }
                    
                    // The adapter is created only after mitems is complete, which keeps the next
                    // button's isInitialized guard meaningful.
                    adapter = wifiItemAdapter(mitems)
                    mGridView.adapter = adapter
                }
            }

            override fun onErrorResponse(volleyError: VolleyError, referencedFragment: CommandFragment, command: String) {}
        })
    }

    /**
     * Holds the raw flag strings from the response's data object, with each field defaulting to
     * "0" like the optString fallbacks.
     */
    data class WifiSetupItems(
        val h: String = "0",
        val z1: String = "0",
        val vdp3: String = "0",
        val vdp_a1: String = "0",
        val vcp: String = "0"
    )

    /**
     * Inner class so that getView can reach the fragment's activity and requireContext().
     */
    private inner class wifiItemAdapter(private var mItems: ArrayList<wifi_setup_item>) : BaseAdapter() {
        /**
         * Index that the next button reads. Nothing in this file calls setSelectItem, and tapping
         * a cell does not change it.
         */
        private var selectItem: Int = 0
        
        override fun getCount(): Int = mItems.size

        override fun getItem(position: Int): Any = mItems[position]

        /**
         * The position is used as the ID, so IDs are stable only while the list stays unchanged.
         */
        override fun getItemId(position: Int): Long = position.toLong()
        
        fun getSelectItem(): Int = selectItem
        
        fun setSelectItem(position: Int) {
            selectItem = position
        }
        
        /**
         * Ignores convertView and inflates a new cell on every call, so no recycled view state
         * needs resetting.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val inflater = LayoutInflater.from(activity)
            val view = inflater.inflate(R.layout.wifi_setup_item, parent, false)

            val item = mItems[position]
            // requireContext() throws IllegalStateException if the fragment is no longer attached
            // when a cell is drawn.
            view.findViewById<ImageView>(R.id.icon).setImageDrawable(item.getStateDrawables(requireContext()))
            
            // Tapping a cell navigates at once and skips the next button. The routing below
            // repeats the next button's rules, so a change to one must be made in the other too.
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Stores the type before navigation, as the next button does.
                    GlobalInfo.sWifiSetupType = item.nType

                    when (item.nType) {
                        Constants.WIFI_SETUP_ITEM_DH, Constants.WIFI_SETUP_ITEM_HV -> {
                            val onvifList = WifiSetupFragment0_1_OnvifCamList.newInstance()
                            UIHelper.replaceFragmentWithAnimationNext(
                                getActivity() as SingleFragmentActivity, 
                                onvifList, 
                                WifiSetupActivity.TAG_WIFISETUPFRAGMENT0_1_ONVIF_CAM_LIST
                            )
                        }
                        Constants.WIFI_SETUP_ITEM_EZ -> {
                            val scanner = WifiSetupFragment1_QRCodeScanner.newInstance()
                            UIHelper.replaceFragmentWithAnimationNext(
                                getActivity() as SingleFragmentActivity, 
                                scanner, 
                                WifiSetupActivity.TAG_WIFISETUPFRAGMENT0_1_EZVIZ_SCAN
                            )
                        }
                        else -> {
                            val wifiSetup = WifiSetupFragment1_WifiSetup.newInstance()
                            wifiSetup.setType(item.nType)
                            UIHelper.replaceFragmentWithAnimationNext(
                                getActivity() as SingleFragmentActivity, 
                                wifiSetup, 
                                WifiSetupActivity.TAG_WIFISETUPFRAGMENT1_WIFISETUP
                            )
                        }
                    }
                }
            })

            return view
        }
    }
}
