/*
 * Lists the access points a device reported in a Wi-Fi site survey and lets the user pick one, or
 * enter one by hand, before the password step. setsWifiList fills mWifiList from a JSON array, and
 * WifiListAdapter draws it, optionally with one extra manual-entry row. Row clicks set mSelectedAP
 * and enable Next. Refresh shows a hidden loading fragment and sends the site-survey command
 * through a Volley client that tags every request, so onPause can cancel them and onResume can
 * resend through mScanPending. Next, or OK in the manual dialog, passes mSelectedAP to a password
 * fragment chosen by app type and XML version.
 */
package com.garlenex.fourSecure.wifiSetup

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VDPCommands
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WifiSetupFragment4_ScannedListShown : CommandFragment() {

    /**
     * Positions in the authentication spinner, which the dialog maps to the strings OPEN, WEP,
     * WPAPSK and WPA2PSK; the R.array.authentication_mode resource must list its entries in this
     * order.
     */
    private val AUTH_MODE_NONE: Int   = 0
    private val AUTH_MODE_WEP: Int    = 1
    private val AUTH_MODE_WPAPSK: Int = 2
    private val AUTH_MODE_WPA2PSK: Int = 3

    /**
     * Positions in the encryption spinner, which the dialog maps to NONE, AES and TKIP; the order
     * must match R.array.encryption_type.
     */
    private val ENCRYPT_TYPE_NONE: Int     = 0
    private val ENCRYPT_TYPE_AES: Int      = 1
    private val ENCRYPT_TYPE_TKIP: Int     = 2

    private lateinit var mAdapter: WifiListAdapter
    /**
     * lateinit, so setsWifiList must run before the adapter binds rows or before Refresh is
     * pressed, or Kotlin throws UninitializedPropertyAccessException.
     */
    internal lateinit var mWifiList: ArrayList<WifiAP>
    /**
     * Either a row from mWifiList or a blank AP made for the manual dialog; Next stays disabled
     * while it is null.
     */
    internal var mSelectedAP: WifiAP? = null

    private lateinit var mVolleyClient: VolleyClient

    /**
     * Loading screen added hidden in onCreateView, shown during a refresh, hidden by either Volley
     * listener, and removed just before moving to the next step.
     */
    private lateinit var mWaitingCursorFragment: WifiSetupFragment3_VDPScan
    internal lateinit var mNextButton: Button
    /**
     * True from the moment a scan is queued until its response or error listener runs; onResume
     * reads it to resend a scan that onPause cancelled.
     */
    private var mScanPending: Boolean = false


    // Builds the AP list from the scan result; entries without an SSID are skipped
    fun setsWifiList(sWifiList: JSONArray?) {
        // A new list replaces the old one, so selection flags on earlier entries are discarded.
        mWifiList = arrayListOf<WifiAP>()

        if (sWifiList != null) {
            for(i in 0 until sWifiList.length()){
                var ssid: String? = null
                var auth_mode: String? = null
                var encryp_type: String? = null
                var signal_level: String? = null


                // Each field is read in turn, so a missing key stops the reads at that field. For
                // example, an entry with ssid and auth_mode but no encryp_type keeps its ssid and
                // is added with null encryption and signal values.
                try {
                    ssid = sWifiList.getJSONObject(i).getString("ssid")
                    auth_mode = sWifiList.getJSONObject(i).getString("auth_mode")
                    encryp_type= sWifiList.getJSONObject(i).getString("encryp_type")
                    signal_level = sWifiList.getJSONObject(i).getString("signal_level")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                // Only a missing ssid drops the entry; an empty array leaves an empty list.
                if (ssid != null) {
                    mWifiList.add(WifiAP(ssid, auth_mode, encryp_type, signal_level))
                }

            }
        }


    }

    inner class WifiListRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mWifiAPName: TextView    = itemView.findViewById<TextView>(R.id.wifi_ap_text_view)
        val mClickableRow: View      = itemView.findViewById(R.id.clickable_row)
        val mSelectIcon: ImageView   = itemView.findViewById<ImageView>(R.id.checked_image_view)
        val mWifiIcon: ImageView     = itemView.findViewById<ImageView>(R.id.wifi_icon)
    }

    inner class WifiListAdapter(private val mCommandFragment: CommandFragment) : RecyclerView.Adapter<WifiListRowViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WifiListRowViewHolder {
            val view = LayoutInflater.from(mCommandFragment.activity).inflate(R.layout.wifi_list_row, parent, false)
            return WifiListRowViewHolder(view)
        }

        override fun onBindViewHolder(holder: WifiListRowViewHolder, position: Int) {
            // With an extra row, position == mWifiList.size is the manual-entry row. For example,
            // with 3 APs, positions 0 to 2 are scanned APs and position 3 opens the dialog.
            if (position == mWifiList.size) {
                holder.mWifiAPName.text = getString(R.string.v2_other)
                holder.mWifiIcon.visibility = View.GONE
                holder.mClickableRow.setOnClickListener (object : View.OnClickListener {
                    override fun onClick(view: View?){
                        // A blank AP is created for the dialog to fill in. Next is disabled and the
                        // isSelected flags of scanned rows are cleared.
                        mSelectedAP = WifiAP("", "", "", "", "",false)
                        mNextButton.setEnabled(false)
                        for (eachAP in mWifiList)
                            eachAP.isSelected = false
                        notifyDataSetChanged()
                        showWifiSettingDialog()
                    }
                })
            } else {
                // Each click listener captures its own ap, so a recycled holder gets a fresh
                // listener on every bind.
                val ap = mWifiList[position]

                holder.mWifiIcon.visibility = View.VISIBLE
                holder.mWifiAPName.text = ap.ssid

                if (ap.isSelected)
                    holder.mSelectIcon.visibility = View.VISIBLE
                else
                    holder.mSelectIcon.visibility = View.INVISIBLE

                holder.mClickableRow.setOnClickListener (object : View.OnClickListener {
                    override fun onClick(view: View?){
                        mSelectedAP = ap
                        mNextButton.setEnabled(true)
                        // Only one row is marked at a time: every flag is cleared before the
                        // clicked AP is marked, then the whole list is redrawn.
                        for (eachAP in mWifiList)
                            eachAP.isSelected = false

                        mSelectedAP!!.isSelected = true
                        notifyDataSetChanged()
                    }
                })


            }
        }

        /**
         * When the flavor flag is true, the count equals the list size and no manual-entry row is
         * drawn; otherwise one row is added after the scanned APs.
         */
        override fun getItemCount(): Int =
                when (FlavorFactory.getFlavorInstance().isVDPShowOtherSSID_Secom()) {
                    true -> mWifiList.size
                    else -> mWifiList.size + 1
                }
    }



    override fun onPause() {
        super.onPause()
        // Every request queued by this fragment's client carries mTagString, so this drops any
        // scan still in flight; mScanPending stays true for onResume.
        mVolleyClient.cancelAllRequests(mTagString)
    }

    override fun onResume() {
        super.onResume()
        // A scan dropped by onPause is sent again so the loading screen gets its callback.
        if (mScanPending)
            doGetWifiScannedResult()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mVolleyClient = object : VolleyClient(context) {
            override fun<T> addToRequestQueue(req: Request<T>) {
                // 15 s timeout, one retry, backoff multiplier 1: Volley grows the timeout by
                // itself, so the retry waits 30 s, for up to two attempts in all.
                req.setRetryPolicy(DefaultRetryPolicy(
                        15 * 1000, 1, 1f))

                // Caching is off so each refresh asks the device for a new survey.
                req.setShouldCache(false)
                req.setTag(mTagString)
                requestQueue.add(req)

            }
        }

        mWaitingCursorFragment = WifiSetupFragment3_VDPScan().apply {
            this.description = this@WifiSetupFragment4_ScannedListShown.getString(R.string.v2_wifi_wizard_mobile_retrive_wifi_loading_message)
            this.doOperation = false
        }

        // The loading fragment sits in the same container but starts hidden;
        // showWaitingCursorFragment swaps the two by show and hide.
        requireActivity().supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, mWaitingCursorFragment)
                .hide(mWaitingCursorFragment)
                .commit()

        val view = inflater.inflate(R.layout.fragment_wifi_setup4, container, false)

        mNextButton = view.findViewById(R.id.next_button)
        val refreshButton = view.findViewById<Button>(R.id.refresh_button)
        val descriptionaText = view.findViewById<TextView>(R.id.descriptionA)
        val stepdots = view.findViewById<CircleIndicator>(R.id.steps_indicator)
        setStepDotsCount(stepdots)



        // Only these app types, entered from the listed sources, replace the description text;
        // every other case keeps the layout's text.
        if(AppType.current == AppType._4Secure || AppType.current == AppType._4Both) {
            val wifiSetupActivity = activity as WifiSetupActivity
            when(wifiSetupActivity.mSource) {
                //無線スキャンリスト一覧　設定内容が一致する
                WifiSetupActivity.ENTER_SOURCE.CAMTAB,
                WifiSetupActivity.ENTER_SOURCE.CAMEDIT_VDP3,
                WifiSetupActivity.ENTER_SOURCE.CAMEDIT_VDP_A1 ->  {descriptionaText.text = getString(R.string.v2_wifi_wizard_select_ssid_match)}
                else -> {}
            }
        }


        // Set up the RecyclerView
        val recyclerView = view.findViewById<RecyclerView>(R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        mAdapter = WifiListAdapter(this)
        recyclerView.adapter = mAdapter

        // Restores the button state if the view is rebuilt while a selection is still held.
        mNextButton.isEnabled = (mSelectedAP != null)

        mNextButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?){
                setWifiResultToNextFragment(false)
            }
        })

        refreshButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?){
                // The selection is cleared before the scan so Next cannot forward an AP that may
                // be missing from the new list.
                mSelectedAP = null
                mNextButton!!.isEnabled = false

                for (wifi in mWifiList)
                    wifi.isSelected = false

                showWaitingCursorFragment()
                doGetWifiScannedResult()
            }
        })

        return view
    }

    private fun doGetWifiScannedResult() {
        val params = JSONObject()

        val responseListener = object : VolleyResponseListener(this@WifiSetupFragment4_ScannedListShown, false) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

                LogUtils.d("climax.4secure", "Command response: " + responseJsonObject)

                // The listener returns the fragment it was built with, so state is updated on that
                // instance.
                val fragment = referencedFragment as WifiSetupFragment4_ScannedListShown
                // Cleared first, so the scan is not resent on resume even if parsing below fails.
                fragment.mScanPending = false
                fragment.hideWaitingCursorFragment()

                var apsarray : JSONArray? = null

                try {

                    var value = responseJsonObject.getInt("result")
                    // Only result 1 with an aps array replaces the list; any other result, or a
                    // malformed reply, leaves the current list and adapter as they were.
                    if(value == 1) {

                        try {
                            apsarray = responseJsonObject.getJSONArray("aps")
                        } catch (e: JSONException) {
                            Helper.logExecptionStackTrace(e)
                        }
                    }


                }catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
                }

                // アレーにデータある時
                if (apsarray != null) {

                    // An empty aps array still reaches here, emptying the list; the manual-entry
                    // row, if any, stays.
                    fragment.setsWifiList(apsarray)
                    fragment.mAdapter.notifyDataSetChanged()
                }
            }
        }

        val errorListener = (object : VolleyErrorListener(this@WifiSetupFragment4_ScannedListShown, false, VDPCommands.ACTION_WLSITESURVEYLIST) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                (referencedFragment as WifiSetupFragment4_ScannedListShown).mScanPending = false
                referencedFragment.hideWaitingCursorFragment()
            }
        })

        val request = Command.makeCommandRequest(
                WifiSetupActivity.vdpCommandPrefix,
                VDPCommands.ACTION_WLSITESURVEYLIST,
                null,
                params,
                responseListener,
                errorListener
        )
        // Set before queueing, so a pause between these two lines still leads onResume to resend.
        mScanPending = true
        mVolleyClient.addToRequestQueue(request)
    }

    companion object {
        fun newInstance() : WifiSetupFragment4_ScannedListShown {
            return WifiSetupFragment4_ScannedListShown()

        }
    }

    private fun showWaitingCursorFragment() {
        requireActivity().supportFragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .show(mWaitingCursorFragment)
                .hide(this@WifiSetupFragment4_ScannedListShown)
                .commit()
    }

    private fun hideWaitingCursorFragment() {
        requireActivity().supportFragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .hide(mWaitingCursorFragment)
                .show(this@WifiSetupFragment4_ScannedListShown)
                .commit()
    }

    /**
     * Fills the blank AP from mSelectedAP in place, so it must be called only after the
     * manual-entry row has set mSelectedAP.
     */
    internal fun showWifiSettingDialog() {
        val dialogBuilder = AlertDialog.Builder(context)

        // Get the layout inflater
        val inflater = LayoutInflater.from(context)
        // Next, we have to pass the dialog layout
        // Pass null as the parent view because its going in the dialog layout
        val dialogView = inflater.inflate(R.layout.dialog_wifi_setup_wizard_others, null)

        dialogBuilder.setView(dialogView)


        val okButton = dialogView.findViewById<Button>(R.id.ok_button)
        val cancelButton = dialogView.findViewById<Button>(R.id.cancel_button)
        val edit_ssid_Text = dialogView.findViewById(R.id.ssid_editText) as EditText
        val edit_ssid_password_Text = dialogView.findViewById(R.id.password_editText) as EditText

        val auth_mode_spinner = dialogView.findViewById(R.id.auth_mode_spinner) as Spinner
        val encryption_spinner = dialogView.findViewById(R.id.encryption_spinner) as Spinner


        // Constructing ArrayAdapter from values in Resources
        val auth_mode_adapter = ArrayAdapter.createFromResource(context,
                R.array.authentication_mode,
                R.layout.wifi_setup_spinner_text)
        val encryption_type_adapter = ArrayAdapter.createFromResource(context,
                R.array.encryption_type,
                R.layout.wifi_setup_spinner_text)


        auth_mode_adapter.setDropDownViewResource(R.layout.wifi_setup_spinner_text_dropdown)
        encryption_type_adapter.setDropDownViewResource(R.layout.wifi_setup_spinner_text_dropdown)

        auth_mode_spinner.adapter = auth_mode_adapter
        encryption_spinner.adapter = encryption_type_adapter


        val alertDialog = dialogBuilder.create()
        // Back dismisses the dialog, but a touch outside it does not; either way mSelectedAP stays
        // blank and Next stays disabled.
        alertDialog.setCancelable(true)
        alertDialog.setCanceledOnTouchOutside(false)

        var edittext_ssid = edit_ssid_Text.text
        var edittext_ssid_password = edit_ssid_password_Text.text

        // These stay empty until a spinner reports a selection, and an unmapped position keeps the
        // last value.
        var auth_mode : String = ""
        var encryption_type : String = ""

        auth_mode_spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {


                if(pos == AUTH_MODE_NONE){ auth_mode ="OPEN" }
                else if(pos == AUTH_MODE_WEP){ auth_mode ="WEP" }
                else if(pos == AUTH_MODE_WPAPSK){ auth_mode ="WPAPSK"}
                else if(pos == AUTH_MODE_WPA2PSK){ auth_mode ="WPA2PSK" }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        encryption_spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {


                if(pos == ENCRYPT_TYPE_NONE){ encryption_type ="NONE" }
                else if(pos == ENCRYPT_TYPE_AES){ encryption_type ="AES" }
                else if(pos == ENCRYPT_TYPE_TKIP){ encryption_type ="TKIP"}

            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }




        okButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // With an empty SSID the click does nothing and the dialog stays open.
                if(edit_ssid_Text.text.toString() != null && edit_ssid_Text.text.toString() != "") {

                    mSelectedAP!!.ssid = edit_ssid_Text.text.toString()
                    mSelectedAP!!.authMode = auth_mode
                    mSelectedAP!!.encryptType = encryption_type
                    mSelectedAP!!.wifipassword = edit_ssid_password_Text.text.toString()

                    // The password is left out of the log
                    LogUtils.d("[WifiSetupFragment4_ScannedListShown][Others] Setting = ",
                            "ssid=" + mSelectedAP!!.ssid + ", authMode=" + mSelectedAP!!.authMode + ", encryptType=" + mSelectedAP!!.encryptType)

                    // true marks the AP as entered by hand for the next fragment.
                    setWifiResultToNextFragment(true)

                    alertDialog.dismiss()
                }
            }
        })

        cancelButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                alertDialog.dismiss()

            }
        })

        // Added to the inherited mDialogs list before it is shown.
        mDialogs.add(alertDialog)
        alertDialog.show()
    }

    /**
     * Does nothing while mSelectedAP is null. Otherwise it builds the password fragment, gives it
     * the AP, the custom flag and this fragment as previousFragment, removes the loading fragment,
     * then swaps in the new fragment.
     */
    private fun setWifiResultToNextFragment(iscustomwifi: Boolean) {
        if (mSelectedAP != null) {
            val nextFragment = when(AppType.current) {
                AppType._4Secure, AppType._GX -> {
                    WifiSetupFragment5_0_EnterWifiPassword_4Secure.newInstance().apply{
                        this.wifiAP = mSelectedAP!!
                        this.customWifi = iscustomwifi
                        this.previousFragment = this@WifiSetupFragment4_ScannedListShown
                    }
                }
                AppType._4Both -> {
                    // For this app type only XML version 6 takes the door password fragment; any
                    // other version takes the same fragment as the branch above.
                    if(GlobalInfo.sXML_Version != 6) {
                        WifiSetupFragment5_0_EnterWifiPassword_4Secure.newInstance().apply{
                            this.wifiAP = mSelectedAP!!
                            this.customWifi = iscustomwifi
                            this.previousFragment = this@WifiSetupFragment4_ScannedListShown
                        }

                    }else {
                        WifiSetupFragment5_0_EnterWifiPassword_4Door.newInstance().apply{
                            this.wifiAP = mSelectedAP!!
                            this.customWifi = iscustomwifi
                            this.previousFragment = this@WifiSetupFragment4_ScannedListShown
                        }
                    }
                }
                else -> {
                    WifiSetupFragment5_0_EnterWifiPassword_4Door.newInstance().apply{
                        this.wifiAP = mSelectedAP!!
                        this.customWifi = iscustomwifi
                        this.previousFragment = this@WifiSetupFragment4_ScannedListShown
                    }
                }
            }

            // Removed here because the next screen replaces this one and no later step hides the
            // loading fragment.
            requireActivity().supportFragmentManager.beginTransaction()
                    .remove(mWaitingCursorFragment)
                    .commit()

            with (activity!! as SingleFragmentActivity){
                UIHelper.replaceFragmentWithAnimationNext(this, nextFragment, WifiSetupActivity.TAG_WIFISETUPFRAGMENT5_ENTERPASSWORD)

            }
        }
    }

    /**
     * The step indicator: this app type shows one more dot and sits one step further, and XML
     * version 6 drops one dot. Worked cases: 6 dots at 2, 5 at 2, 5 at 1, 4 at 1.
     */
    private fun setStepDotsCount(stepdots : CircleIndicator) {
        if(AppType.current == AppType._4Both) {
            if(GlobalInfo.sXML_Version != 6) {
                stepdots.count        = 6
                stepdots.current      = 2
            }
            else {
                stepdots.count        = 5
                stepdots.current      = 2
            }
        }
        else if(GlobalInfo.sXML_Version != 6) {
            stepdots.count        = 5
            stepdots.current      = 1
        }
        else {
            stepdots.count        = 4
            stepdots.current      = 1
        }
    }
}
