/*
 * Shows a form for a Wi-Fi network's name, security type, password and hidden flag, and passes the
 * entries on to the QR code result screen. Inside onCreateView, the listeners share captured local
 * variables: the spinner writes auth, the checkbox writes hidden, and the Next button reads both
 * plus the text fields. From these it builds a QRCodeGenerateData, places it in a Bundle and swaps
 * in WifiSetupFragment4_QRcode_Result. A cancel menu item is inflated but hidden; selecting it
 * would ask for confirmation and then finish the host activity.
 */
package com.garlenex.fourSecure.wifiSetup

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.UIHelper

class WifiSetupFragment3_QRcodeGenerate : CommandFragment() {

    private var mMenuItemCancelButton: MenuItem? = null
    /**
     * Spinner positions. onItemSelected compares the selected index against these three values, so
     * their order must match the entries in R.array.qrcode_network_type.
     */
    private var AUTH_MODE_NONE = 0
    private val AUTH_MODE_WEP = 1
    private val AUTH_MODE_WPAorWPA2 = 2

    private lateinit var mSSIDEditText: EditText
    private lateinit var mNextButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_wifi_setup3_qrcode_setting, container, false)

        setHasOptionsMenu(true)

        val mPasswordBlock: RelativeLayout = view.findViewById(R.id.password_block) as RelativeLayout
        mSSIDEditText = view.findViewById(R.id.ssid_editText) as EditText
        val mPassWordEditText = view.findViewById(R.id.password_editText) as EditText
        val mSecuritySpinner: Spinner = view.findViewById(R.id.network_type_spinner)
        val mHiddenCheckBox: CheckBox = view.findViewById(R.id.hidden_checkbox)
        mNextButton = view.findViewById(R.id.next_button) as Button

        val spinnerArrayAdapter = ArrayAdapter.createFromResource(requireContext(), R.array.qrcode_network_type, R.layout.spinner_text)
        spinnerArrayAdapter.setDropDownViewResource(R.layout.wifi_setup_spinner_text_dropdown)
        mSecuritySpinner.adapter = spinnerArrayAdapter
        // Selects the WPA/WPA2 entry by default. auth stays an empty string until onItemSelected
        // reports a position.
        mSecuritySpinner.setSelection(AUTH_MODE_WPAorWPA2)

        // These locals outlive this method because the listeners below capture them. hidden starts
        // as "0" to match an unchecked box.
        var auth = ""
        var hidden = "0"
        var similar_id = ""

        mSSIDEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

                // Enables Next only if the SSID holds a non-whitespace character, so "  " disables
                // it and " a" enables it. This runs only on text changes, so the button's starting
                // state comes from the layout.
                mNextButton.isEnabled = (mSSIDEditText.getText().length > 0 && mSSIDEditText.getText().toString().trim() != "")
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        mSecuritySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // Any index outside 0 to 2 leaves auth and the password block unchanged. OPEN only
                // hides the password field; the click handler still reads its text and passes it
                // on.
                if (i == AUTH_MODE_NONE) {
                    auth = "OPEN"
                    mPasswordBlock.visibility = View.GONE
                } else if (i == AUTH_MODE_WEP) {
                    auth = "WEP"
                    mPasswordBlock.visibility = View.VISIBLE
                } else if (i == AUTH_MODE_WPAorWPA2) {
                    auth = "WPA2PSK"
                    mPasswordBlock.visibility = View.VISIBLE
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {

            }
        }


        mHiddenCheckBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {


            override fun onCheckedChanged(compoundButton: CompoundButton?, b: Boolean) {

                // Stores the flag as the string "1" or "0" rather than a Boolean, because
                // QRCodeGenerateData receives it as text.
                hidden = this@WifiSetupFragment3_QRcodeGenerate.isHiddenChecked(b)
            }
        })


        mNextButton.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {

                val SSID = mSSIDEditText.text
                val PassWord = mPassWordEditText.text

                // This checks only the length, so a whitespace-only SSID would pass here. The text
                // watcher keeps the button disabled in that case.
                if (SSID != null && SSID.length > 0) {

                    this@WifiSetupFragment3_QRcodeGenerate.hideKeyBoard(v)


                    // When sXML_Version is 6, similar_id is an empty string; for any other version
                    // it is GlobalInfo.sMacID.
                    if (GlobalInfo.sXML_Version == 6) {  // v6 does not use the MAC ID
                        similar_id = ""
                    } else {
                        similar_id = GlobalInfo.sMacID
                    }

                    // The arguments are SSID, auth, password, hidden flag and similar_id. The
                    // object travels as a Serializable under "key_extra_qrcode_data" in the result
                    // fragment's arguments.
                    val qrdata = QRCodeGenerateData(SSID.toString(), auth, PassWord.toString(), hidden, similar_id)
                    val arg = Bundle()
                    arg.putSerializable("key_extra_qrcode_data", qrdata)
                    val fragment = WifiSetupFragment4_QRcode_Result.newInstance()
                    fragment.setArguments(arg)
                    UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, fragment)
                }
            }
        })


        return view
    }


    // Maps the hidden-network checkbox state to the QR code flag
    fun isHiddenChecked(ischeck: Boolean): String = when(ischeck) {
        true -> "1"
        false -> "0"
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_cancel_button, menu)
        // The cancel item is looked up and made invisible on this screen. The null check covers a
        // menu resource that lacks the item.
        mMenuItemCancelButton = menu.findItem(R.id.cancel_button)
        if (mMenuItemCancelButton != null) {
            mMenuItemCancelButton!!.isVisible = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the cancel item is consumed here; every other item goes to the superclass.
        if (item.itemId == R.id.cancel_button) {
            showExitWizardDialog()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun hideKeyBoard(v: View) {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the clicked view's window token; flag 0 requests no special hide behaviour.
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }


    private fun showExitWizardDialog() {
        // The confirm action, labelled with R.string.v2_yes, finishes the host activity, which
        // closes the whole wizard rather than just this step.
        DialogUtils.showCommonDialog(context, null, getString(R.string.v2_yes), null, getString(R.string.v2_wifi_wizard_exit_alert), { requireActivity().finish() })
    }

    companion object {


        /**
         * Takes no arguments. The form's values are carried forward only through the next
         * fragment's Bundle.
         */
        fun newInstance(): WifiSetupFragment3_QRcodeGenerate {

            return WifiSetupFragment3_QRcodeGenerate()
        }
    }
}
