/*
 * Turns a Wi-Fi scan into a single-choice list and passes the chosen access point to a new
 * WifiSetupFragment3_VDPScan when Next is pressed. The caller must hand the scan over through
 * setsScanResultList before the view is built, because the adapter only reads mWifiList. Selection
 * lives in two places that must agree: mSelectedAP and the isSelected flag on each WifiAP row. The
 * row click handler and the Next button share both. onCreateView also attaches a hidden scan
 * fragment and sets the step indicator.
 */
package com.garlenex.fourSecure.wifiSetup

import android.net.wifi.ScanResult
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.AppType

class WifiSetupFragment2_6_AutoScannedIPCamAPListShown : CommandFragment() {
    /**
     * Must be filled through setsScanResultList before the view is created. The adapter reads it
     * in getItemCount and shows no rows while it is empty.
     */
    private var mWifiList: ArrayList<WifiAP> = ArrayList()
    /**
     * Kept on the fragment rather than in the view, so a recreated view re-enables Next from it in
     * onCreateView.
     */
    var mSelectedAP: WifiAP? = null
    /**
     * Assigned in onCreateView. The row click handler reads it, which is only possible once the
     * view exists.
     */
    private lateinit var mNextButton: Button

    /**
     * Each call replaces the whole list rather than appending. Only the SSID is copied from each
     * result, so two results with the same SSID give two rows.
     */
    fun setsScanResultList(scanResultList: List<ScanResult>) {
        mWifiList = ArrayList()
        for (scanResult in scanResultList) {
            mWifiList.add(WifiAP(scanResult.SSID, "", "", ""))
        }
    }

    /**
     * Looks up the three row views once per inflated row, so binding a recycled row does no view
     * searches.
     */
    inner class WifiListRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mWifiAPName: TextView = itemView.findViewById(R.id.wifi_ap_text_view)
        val mClickableRow: View = itemView.findViewById(R.id.clickable_row)
        val mSelectIcon: ImageView = itemView.findViewById(R.id.checked_image_view)
    }

    /**
     * An inner class, so it reads and writes the fragment's mWifiList, mSelectedAP and mNextButton
     * directly. The passed fragment only supplies the activity used as the inflater context.
     */
    inner class WifiListAdapter (private val mCommandFragment: CommandFragment) : RecyclerView.Adapter<WifiListRowViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WifiListRowViewHolder {
            // attachToRoot is false because the RecyclerView attaches the row itself.
            return WifiListRowViewHolder(
                LayoutInflater.from(mCommandFragment.activity).inflate(
                    R.layout.wifi_list_row, parent, false
                )
            )
        }

        override fun onBindViewHolder(holder: WifiListRowViewHolder, position: Int) {
            val wifiAP = mWifiList[position]
            holder.mWifiAPName.text = wifiAP.ssid
            // INVISIBLE rather than GONE keeps the icon's space reserved in every row.
            if (wifiAP.isSelected) {
                holder.mSelectIcon.visibility = View.VISIBLE
            } else {
                holder.mSelectIcon.visibility = View.INVISIBLE
            }
            // The listener is set again on every bind because holders are recycled. It captures
            // the wifiAP of this position, not of the holder's earlier one.
            holder.mClickableRow.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    mSelectedAP = wifiAP
                    mNextButton.isEnabled = true
                    // Clearing every flag before setting one keeps at most one row selected.
                    // notifyDataSetChanged then rebinds all rows so the old checkmark disappears.
                    // Example: with rows A, B, C and A selected, tapping C clears all three flags,
                    // sets C, and after the rebind only C shows the icon.
                    for (wifiRow in mWifiList) {
                        wifiRow.isSelected = false
                    }
                    mSelectedAP!!.isSelected = true
                    notifyDataSetChanged()
                }
            })
        }

        override fun getItemCount(): Int {
            return mWifiList.size
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Attach a hidden scan fragment that does not start its operation
        if ((requireActivity()).supportFragmentManager.fragments.none { it is WifiSetupFragment3_VDPScan }) {
            // The none check above keeps a recreated view from stacking a second hidden instance
            // in the container.
            val fragment = WifiSetupFragment3_VDPScan()
            fragment.doOperation = false
            (requireActivity()).supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .hide(fragment)
                .commit()
        }

        val view = inflater.inflate(R.layout.fragment_wifi_setup3_autoscan_list, container, false)

        mNextButton = view.findViewById(R.id.next_button)

        val recyclerView = view.findViewById<RecyclerView>(R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = WifiListAdapter(this)

        // Next starts disabled on a fresh screen and is enabled here only when a choice survived
        // from an earlier view.
        mNextButton.isEnabled = mSelectedAP != null
        mNextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (mSelectedAP != null) {
                    val fragment3 = WifiSetupFragment3_VDPScan.newInstance()
                    // replace removes every fragment in fragment_container, including the hidden
                    // scan fragment added above, before adding fragment3.
                    fragment3.setmAutoScannedWifiAP(mSelectedAP!!)
                    fragment3.description = getString(R.string.v2_wifi_wizard_mobile_retrive_wifi_loading_message)

                    (requireActivity()).supportFragmentManager.beginTransaction()
                        .setCustomAnimations(
                            R.anim.enter_from_right,
                            R.anim.exit_to_left
                        )
                        .replace(R.id.fragment_container, fragment3, WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_3_VDP_SCAN)
                        .commit()
                }
            }
        })

        val stepdots: CircleIndicator = view.findViewById(R.id.steps_indicator)
        setStepDotsCount(stepdots)

        return view
    }

    /**
     * Picks the dot count and current index from the app type and XML version. For example, _4Both
     * with version 6 gives count 5 and current 1. Any other type with a version other than 6 gives
     * count 5 and current 0.
     */
    private fun setStepDotsCount(stepdots: CircleIndicator) = when (AppType.current) {
        AppType._4Both -> when (GlobalInfo.sXML_Version) {
            6 -> { stepdots.count = 5; stepdots.current = 1; }
            else -> { stepdots.count = 6; stepdots.current = 1; }
        }
        else -> when (GlobalInfo.sXML_Version) {
            6 -> { stepdots.count = 4; stepdots.current = 0; }
            else -> { stepdots.count = 5; stepdots.current = 0; }
        }
    }

    companion object {
        /**
         * Takes no arguments, so setsScanResultList still has to be called on the result.
         */
        fun newInstance() = WifiSetupFragment2_6_AutoScannedIPCamAPListShown()
    }
}
