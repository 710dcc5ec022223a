/*
 * Shows the choice between three reporting modes (contact phone, VoIP, SCAIP) as three radio
 * buttons, saves the chosen mode to shared preferences and fetches the SCAIP settings from the
 * server. On each resume, the stored mode is re-checked in the UI, which runs the shared change
 * listener. That listener clears the other two buttons by hand and writes the mode back, so the
 * view and the stored value stay in step. A SCAIP_GET command is sent on each resume, and its
 * response listener fills mScaip on the fragment. Tapping the contact or SCAIP title block opens
 * the matching settings activity.
 */
package com.garlenex.fourSecure.drawerMenu.reporting

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.models.Scaip
import org.json.JSONException
import org.json.JSONObject

class ReportingFragment : PollingCommandFragment() {

    private lateinit var mReportingType: ReportingType
    private lateinit var mContactRadioBtn: RadioButton
    private lateinit var mVoIPRadioBtn: RadioButton
    private lateinit var mSCAIPRadioBtn: RadioButton
    private lateinit var mContactBtn: View
    private lateinit var mVOIPBtn: View
    private lateinit var mSCAIPtBtn: View

    /**
     * Stays null until a SCAIP_GET response parses cleanly, then holds the last values the server
     * returned.
     */
    var mScaip: Scaip? = null

    /**
     * Written on each check event to the checked button's id; it starts at the VoIP button.
     */
    private var mLastCheckBtn = R.id.voip_radio_button

    companion object {
        fun newInstance(): ReportingFragment {
            return ReportingFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_settings_reporting, container, false)

        mContactRadioBtn = view.findViewById(R.id.contact_radio_button)
        mVoIPRadioBtn = view.findViewById(R.id.voip_radio_button)
        mSCAIPRadioBtn = view.findViewById(R.id.scaip_radio_button)

        mContactBtn = view.findViewById(R.id.contact_title_block)
        // The title blocks open the settings screens directly, apart from the radio buttons.
        mContactBtn.setOnClickListener {
            val intent = Intent(context, ContactActivity::class.java);
            startActivity(intent);
        }

        mVOIPBtn = view.findViewById(R.id.voip_title_block)

        mSCAIPtBtn = view.findViewById(R.id.scaip_title_block)
        mSCAIPtBtn.setOnClickListener {
            val intent = Intent(context, ScaipActivity::class.java);
            startActivity(intent);
        }

        // All three buttons share one listener, which tells them apart by view id.
        mContactRadioBtn!!.setOnCheckedChangeListener(mOnCheckedChangeListener)
        mVoIPRadioBtn!!.setOnCheckedChangeListener(mOnCheckedChangeListener)
        mSCAIPRadioBtn!!.setOnCheckedChangeListener(mOnCheckedChangeListener)

        return view
    }

    override fun onResume() {
        super.onResume();
        initUI();
        initData();
    }

    private fun initUI() {
        // VoIP's name is passed as the default, so with nothing stored the VoIP button is checked.
        // Setting isChecked fires the change listener. If Phone is stored but no emergency phone
        // is saved, resuming therefore opens ContactActivity again.
        when (SharedPreferencesHelper(context).getReportingType(ReportingType.VoIP.name)) {
            ReportingType.Phone -> {mContactRadioBtn.isChecked = true}
            ReportingType.VoIP -> {mVoIPRadioBtn.isChecked = true}
            ReportingType.SCAIP -> {mSCAIPRadioBtn.isChecked = true}
            else -> {}
        }
    }

    private fun initData() {
        val data = JSONObject()
        // Sends an empty JSON body with the global token. The true flags passed to both listeners
        // show a progress dialog while the request runs.
        sendRESTCommand(HomePortalCommands.SCAIP_GET, GlobalInfo.sToken, data, ResponseListener(
            this, true), ErrorListener(this, true), true, null)
    }

    /**
     * The radio buttons are not mutually exclusive by themselves, so each check event clears the
     * other two through updateRadioBtn. Those cleared buttons fire this listener again with
     * checked false. Such nested calls change nothing but still reach the save at the end.
     */
    private val mOnCheckedChangeListener = object : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, checked: Boolean) {
            when (buttonView!!.id) {
                R.id.contact_radio_button -> {
                    if (checked) {
                        // No emergency phone yet: send the user to set one up instead
                        if (checkEmergencyIsEmpty()) {
                            val intent = Intent(context, ContactActivity::class.java);
                            startActivity(intent);
                            buttonView.isChecked = false
                            return
                        }
                        mLastCheckBtn = R.id.contact_radio_button
                        updateRadioBtn(buttonView)
                        mReportingType = ReportingType.Phone
                    }
                }
                R.id.voip_radio_button -> {
                    if (checked) {
                        mLastCheckBtn = R.id.voip_radio_button
                        updateRadioBtn(buttonView)
                        mReportingType = ReportingType.VoIP
                    }
                }
                R.id.scaip_radio_button -> {
                    if (checked) {
                        mLastCheckBtn = R.id.scaip_radio_button
                        updateRadioBtn(buttonView)
                        mReportingType = ReportingType.SCAIP
                    }
                }
            }
            // Runs after every event, checked or not, so it stores whichever mode was assigned
            // last.
            SharedPreferencesHelper(context).putReportingType(mReportingType)
        }
    }

    private class ResponseListener(outerclass: CommandFragment,
                                   showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            // Parsing only happens when the base check accepts the response; otherwise that check
            // shows the server error toast.
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject))
                try {
                    val referencedFrag = referencedFragment as ReportingFragment

                    // If "data" or any of the five string fields is missing, a JSONException is
                    // thrown and caught below, and mScaip keeps its previous value.
                    val responseDataJsonObject = responseJsonObject.getJSONObject("data")
                    if (responseDataJsonObject != null) {
                        val scaip_no = responseDataJsonObject.getString("scaip_no")
                        val defaultPhone = responseDataJsonObject.getString("default_phone_number")
                        val activate = responseDataJsonObject.getString("activate")
                        val serverIp = responseDataJsonObject.getString("server_ip")
                        val serverPort = responseDataJsonObject.getString("server_port")

                        referencedFrag.mScaip = Scaip(scaip_no, defaultPhone, activate, serverIp, serverPort)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
        }
    }


    private class ErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.SCAIP_GET) {

        /**
         * Only logs the failure, so mScaip stays as it was.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            LogUtils.d("climax.4secure", "Command error ")
        }
    }

    /**
     * Compares by reference against the three stored buttons and unchecks the two that were not
     * passed in. Unchecking an already clear button fires no change event.
     */
    private fun updateRadioBtn(view:View) {
        when (view!!) {
            mContactRadioBtn -> {
                mVoIPRadioBtn.isChecked = false
                mSCAIPRadioBtn.isChecked = false
            }
            mVoIPRadioBtn -> {
                mContactRadioBtn.isChecked = false
                mSCAIPRadioBtn.isChecked = false
            }
            mSCAIPRadioBtn -> {
                mContactRadioBtn.isChecked = false
                mVoIPRadioBtn.isChecked = false
            }
        }
    }

    private fun checkEmergencyIsEmpty() : Boolean {
        // An empty string is the default, so a missing preference and an empty saved number both
        // count as empty.
        val phone = SharedPreferencesHelper(context).getEmergencyPhone("")
        if (phone == "") {
            return true
        }
        return false
    }

    /**
     * Builds a dialog from the warning layout. The message goes in the third text block, the
     * second block is hidden and the title is shown. The dialog cannot be dismissed by back or an
     * outside touch, only by OK. It is also added to the inherited mDialogs list.
     */
    private fun showAlertDialog(message : String) {
        val inflater = requireActivity().getLayoutInflater()
        val dialogLayout:View = inflater.inflate(R.layout.dialog_warning_message, null);
        val builder = AlertDialog.Builder(requireContext()).setView(dialogLayout)

        val ok_button = dialogLayout.findViewById<Button>(R.id.ok_button)
        val cancel_button = dialogLayout.findViewById<Button>(R.id.cancel_button)
        val text3_block = dialogLayout.findViewById<View>(R.id.text3_block)
        val tv3 = dialogLayout.findViewById<TextView>(R.id.text3)

        text3_block.setVisibility(View.VISIBLE)
        cancel_button.setVisibility(View.VISIBLE)
        tv3.setText(message)

        val tv = dialogLayout.findViewById<TextView>(R.id.title)
        val text2_block = dialogLayout.findViewById<View>(R.id.text2_block)

        text2_block.setVisibility(View.GONE)
        tv.setVisibility(View.VISIBLE)

        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false);
        mDialogs.add(dialog)

        ok_button.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }
}
