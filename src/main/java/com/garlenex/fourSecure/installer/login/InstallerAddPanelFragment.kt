/*
 * Shows a form where an installer either registers a new panel or edits an existing one, then
 * sends the details to the server. onCreateView reads the operation (and, for EDIT, the panel)
 * from the host activity's intent, then wires the confirm button, the text fields and the
 * country-code spinner. The spinner's selection listener writes mCountryCode, which is read only
 * when the request body is built. Confirming checks the MAC groups on ADD, then
 * doUpdateInstallerPanel sends a POST or PUT. A success opens a success screen (ADD) or closes the
 * activity (EDIT); failures are reported in dialogs.
 */
package com.garlenex.fourSecure.installer.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.installer.Panel
import com.garlenex.fourSecure.installer.register.RegisterInstallerSuccessFragment
import com.garlenex.fourSecure.register.CountryCodeAdapter
import com.garlenex.fourSecure.register.CountryInfo
import com.garlenex.fourSecure.register.OnGetStaticCountryCodeListener
import com.garlenex.fourSecure.register.getCountriesByDealerId

import org.json.JSONException
import org.json.JSONObject

/**
 * Relies on CommandFragment for sendRESTCommand, checkCommandResponseAndShowServerErrorToast and
 * finishCurrentActivity, which drive the request and result handling below.
 */
class InstallerAddPanelFragment : CommandFragment() {

    /**
     * Written only by the spinner selection listeners and sent as "country_code", so it stays
     * empty until some spinner item has been selected.
     */
    private var mCountryCode = ""
    /**
     * Non-null only in EDIT mode, so every mPanel?.let block below is skipped when adding.
     */
    private var mPanel: Panel? = null
    /**
     * The ADD default is always overwritten in onCreateView before any other method reads it.
     */
    internal var mOperation = InstallerAddPanelActivity.Operation.ADD

    /**
     * The first three MAC groups are not typed by the user; on ADD their current text becomes the
     * first three groups of the "mac" value.
     */
    private lateinit var mMac1: TextView
    private lateinit var mMac2: TextView
    private lateinit var mMac3: TextView
    /**
     * The three editable MAC groups are internal rather than private, unlike the other views.
     */
    internal lateinit var mMac4: EditText
    internal lateinit var mMac5: EditText
    internal lateinit var mMac6: EditText
    private lateinit var mDeviceNameEditText: EditText
    private lateinit var mPhoneEditText: EditText
    private lateinit var mPanelStreetAddressEditText: EditText
    private lateinit var mPanelCityEditText: EditText
    private lateinit var mPanelStateEditText: EditText
    private lateinit var mPanelZipCodeEditText: EditText
    private lateinit var mCountryCodeSpinner: Spinner
    private lateinit var mConfirmButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Casting to a non-null enum type means the host activity must put an "operation" extra in
        // its intent; without it the cast throws.
        this.mOperation =
                activity?.intent?.extras?.getSerializable("operation")
            as InstallerAddPanelActivity.Operation

        if (mOperation == InstallerAddPanelActivity.Operation.EDIT) {
            // In EDIT the intent must also carry "panel_info", or this non-null cast throws.
            mPanel = activity?.intent?.getSerializableExtra(
                "panel_info") as Panel
        }

        val v = inflater.inflate(R.layout.fragment_installer_add_panel, container, false)

        // initEditTextFields and initCountryCodeSpinner must run after mOperation and mPanel are
        // set, because both read them to prefill the form.
        initButtons(v)

        initEditTextFields(v)

        initCountryCodeSpinner(v)

        return v
    }

    private fun initEditTextFields(v: View) {
        mMac1 = v.findViewById(R.id.mac_address_1)
        mMac2 = v.findViewById(R.id.mac_address_2)
        mMac3 = v.findViewById(R.id.mac_address_3)

        mMac4 = v.findViewById(R.id.mac_address_4)
        mMac5 = v.findViewById(R.id.mac_address_5)
        mMac6 = v.findViewById(R.id.mac_address_6)
        // mMac6 is the last group, so it gets no watcher and typing there never moves focus.
        val mMacAddressEditTextList = listOf(mMac4, mMac5)
        // Auto jump to next mac_address field once the current field holds 2 characters
        mMacAddressEditTextList.forEach { mac ->
            mac.addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(chars: CharSequence?, start: Int,
                                                   count: Int, after: Int) {
                    }

                    override fun onTextChanged(chars: CharSequence?, start: Int, before: Int,
                                               count: Int) {
                    }

                    override fun afterTextChanged(s: Editable?) {
                        // The length must be exactly 2. Typing "0a" into mMac4 moves focus to
                        // mMac5, but pasting three characters does not jump.
                        if (s != null && s.length == 2) {
                            // Identity comparison picks the watcher's own field; any field other
                            // than mMac4 (that is, mMac5) sends focus on to mMac6.
                            if (mac === mMac4) mMac5.requestFocus() else mMac6.requestFocus()
                        }
                    }
                })
        }

        mDeviceNameEditText = v.findViewById(R.id.device_name_text_field)
        mPhoneEditText = v.findViewById(R.id.phone_text_field)
        mPanelStreetAddressEditText = v.findViewById(R.id.address_text_field)
        mPanelCityEditText = v.findViewById(R.id.city_text_field)
        mPanelStateEditText = v.findViewById(R.id.state_text_field)
        mPanelZipCodeEditText = v.findViewById(R.id.zip_code_text_field)

        if (mOperation == InstallerAddPanelActivity.Operation.EDIT) {
            updatePanelInfo()
        } else {
            // Once laid out, focus the first editable mac_address field and show the keyboard
            mMac4.viewTreeObserver
                .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Removing the listener first makes focusing and showing the keyboard
                        // happen only on the first layout pass, not on every later relayout.
                        mMac4.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        mMac4.requestFocus()
                        UIHelper.showSoftKeyboard(requireActivity(), mMac4)
                    }
                })
        }
    }

    private fun updatePanelInfo() {
        mPanel?.let {
            // A MAC without the prefix leaves all three groups empty, which EDIT does not need.
            // For example, "00:1d:94:0a:1b:2c" splits into "" and "0a:1b:2c", then into
            // "0a", "1b" and "2c". The code assumes at least three groups follow the prefix.
            if (it.mac.startsWith(Companion.PANEL_MAC_PREFIX)) {
                val macSuffix = it.mac.split(Companion.PANEL_MAC_PREFIX)
                val macSuffixArr = macSuffix[1].split(":")
                mMac4.setText(macSuffixArr[0])
                mMac5.setText(macSuffixArr[1])
                mMac6.setText(macSuffixArr[2])
                mMac4.keyListener = null
                mMac5.keyListener = null
                mMac6.keyListener = null
            }

            // These fields are filled whether or not the MAC matched the prefix.
            mDeviceNameEditText.setText(it.name)
            mPhoneEditText.setText(it.mobilePhone)
            mPanelStreetAddressEditText.setText(it.address)
            mPanelCityEditText.setText(it.city)
            mPanelStateEditText.setText(it.state)
            mPanelZipCodeEditText.setText(it.zipCode)
        }
    }

    private fun initCountryCodeSpinner(v: View) {
        mCountryCodeSpinner = v.findViewById(R.id.countrycode_spinner)

        // The country list comes either from the server (filled asynchronously) or from two local
        // resource arrays; each branch sets its own adapter and listener.
        if (FlavorFactory.getFlavorInstance().isGotCountriesByApi) {
            val countryCodeAdapter = CountryCodeAdapter(
                context, R.layout.spinner_register_phone,
                android.R.id.text1
            )
            mCountryCodeSpinner.adapter = countryCodeAdapter

            mCountryCodeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?,
                                            position: Int, id: Long) {
                    // Stores the code of the selected CountryInfo item, which is what gets sent.
                    mCountryCode = (parent.getItemAtPosition(position)
                        as CountryInfo).code
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }

            getCountriesByDealerId(this, object : OnGetStaticCountryCodeListener {
                override fun onResponse(countryInfoList: ArrayList<CountryInfo>) {
                    countryCodeAdapter.setData(countryInfoList)

                    // Since the countryCodeAdapter needs to get data from server,
                    // set selected country default value when the data is ready
                    var selectedIndex = 0
                    mPanel?.let {
                        // indexOfFirst gives -1 when the panel's code is not in the list; in ADD
                        // mode mPanel is null and the index stays 0.
                        selectedIndex = countryInfoList.indexOfFirst { item ->
                            item.code == it.countryCode
                        }
                    }
                    // Both -1 (no match) and 0 fall through to selecting the first entry, so the
                    // spinner always gets some selection.
                    if (selectedIndex > 0)
                        mCountryCodeSpinner.setSelection(selectedIndex)
                    else
                        mCountryCodeSpinner.setSelection(0)
                }

                // Errors are ignored here, so the list is not filled and mCountryCode keeps its
                // previous value.
                override fun onErrorResponse(volleyError: VolleyError, command: String) {}
            })
        } else {
            // The two arrays are read as parallel: entry i of the names matches entry i of the
            // codes, and the codes array must be at least as long as the names array.
            val availableCountry = resources.getStringArray(R.array.country)
            val availableCountryCodes = resources.getIntArray(R.array.country_code)

            // Each label is the name, " - " and the numeric code. For example, name "A" with code
            // 44 gives "A - 44".
            val availableCountryArray = Array(availableCountry.size) { i ->
                availableCountry[i] + " - " + availableCountryCodes[i]
            }
            val countryCodeArrayAdapter =
                ArrayAdapter<String>(context, R.layout.spinner_register_phone,
                    availableCountryArray)
            countryCodeArrayAdapter
                .setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mCountryCodeSpinner.adapter = countryCodeArrayAdapter
            mCountryCodeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int,
                                            id: Long) {
                    val st = availableCountryArray[position]
                    // Takes the text after the first " - ". For "A - 44", indexOf returns 1, plus
                    // 3 gives 4, and substring(4) yields "44".
                    mCountryCode = st.substring(st.indexOf(" - ") + 3)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

            try {
                var selectedIndex = 0
                // A non-numeric stored code makes toInt throw, which the catch below handles; an
                // unknown code makes indexOf return -1.
                mPanel?.let { selectedIndex = availableCountryCodes.indexOf(it.countryCode.toInt()) }
                if (selectedIndex > 0)
                    mCountryCodeSpinner.setSelection(selectedIndex)
                else
                    mCountryCodeSpinner.setSelection(0)
            } catch (ex: NumberFormatException) {
                // A country code that cannot be parsed falls back to the first entry, just as a
                // missing one does.
                mCountryCodeSpinner.setSelection(0)
            }
        }
    }

    private fun initButtons(v: View) {
        mConfirmButton = v.findViewById(R.id.confirm_button)
        mConfirmButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Only the three editable MAC groups are required, and only when adding. Every
                // other field may be sent empty.
                if (mOperation == InstallerAddPanelActivity.Operation.ADD &&
                    (mMac4.text.toString().isEmpty() || mMac5.text.toString().isEmpty() ||
                    mMac6.text.toString().isEmpty())) {
                    UIHelper.showToast(getString(R.string.v2_mg_required_mac))
                } else {
                    doUpdateInstallerPanel()
                }
            }
        })
    }

    private fun doUpdateInstallerPanel() {

        // The when covers both enum values, so ADD always maps to the POST command and EDIT to the
        // PUT command.
        val panelPostCommand = when (mOperation) {
            InstallerAddPanelActivity.Operation.ADD -> HomePortalCommands.INSTALLER_PANEL_POST
            InstallerAddPanelActivity.Operation.EDIT -> HomePortalCommands.INSTALLER_PANEL_PUT
        }

        val panelJsonObject = JSONObject()

        try {
            when (mOperation) {
                // Joins all six groups with colons. For example, prefix groups "00", "1d", "94"
                // and typed "0a", "1b", "2c" give "00:1d:94:0a:1b:2c".
                InstallerAddPanelActivity.Operation.ADD ->
                    panelJsonObject.put("mac", String.format("%s:%s:%s:%s:%s:%s",
                        mMac1.text.toString(), mMac2.text.toString(), mMac3.text.toString(),
                        mMac4.text.toString(), mMac5.text.toString(), mMac6.text.toString()))
                // EDIT identifies the panel by its id under "no" and sends no MAC.
                InstallerAddPanelActivity.Operation.EDIT ->
                    panelJsonObject.put("no", mPanel?.id)
            }
            panelJsonObject.put("name", mDeviceNameEditText.text.toString())
            panelJsonObject.put("address", mPanelStreetAddressEditText.text.toString())
            panelJsonObject.put("zipcode", mPanelZipCodeEditText.text.toString())
            panelJsonObject.put("city", mPanelCityEditText.text.toString())
            panelJsonObject.put("state", mPanelStateEditText.text.toString())
            // Sent as the string taken from the spinner, possibly empty if no selection has
            // happened.
            panelJsonObject.put("country_code", mCountryCode)
            panelJsonObject.put("mobile_phone", mPhoneEditText.text.toString())
        } catch (e: JSONException) {
            // A JSON failure is only logged; the request below is still sent with whatever keys
            // were already added.
            Helper.logExecptionStackTrace(e)
        }

        // The same command constant selects the endpoint for the request and is also passed to the
        // error listener and to ErrorHandler for error lookup.
        sendRESTCommand(
            panelPostCommand, GlobalInfo.sToken, panelJsonObject,
            object : VolleyResponseListener(this, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject,
                                               referencedFragment: CommandFragment) {

                    // When this check passes, the result depends on the operation. When it fails,
                    // only code "997" gets an extra timeout dialog here.
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        when (mOperation) {
                            InstallerAddPanelActivity.Operation.ADD -> {
                                val registerInstallerSuccessFragment =
                                    RegisterInstallerSuccessFragment()
                                // Tells the success screen to hide its description when it is
                                // reached from this flow.
                                registerInstallerSuccessFragment.isShowDescription = false
                                UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity,
                                    registerInstallerSuccessFragment,
                                    RegisterInstallerSuccessFragment::class.java.name)
                            }
                            // In EDIT a successful update simply closes the hosting activity.
                            InstallerAddPanelActivity.Operation.EDIT -> finishCurrentActivity()
                        }
                    } else {
                        // The defaults stay empty if the response lacks these keys, so the "997"
                        // check below then does not match.
                        var code = ""
                        var message = ""
                        try {
                            code = responseJsonObject.getString("code")
                            message = responseJsonObject.getString("message")
                        } catch (e: JSONException) {
                            Helper.logExecptionStackTrace(e)
                        }

                        // The server's own message is replaced with the local timeout text for
                        // this code only.
                        if (code == "997") {
                            message = referencedFragment.getString(
                                R.string.v2_mg_action_timeout)
                            DialogUtils.showCommonDialog(context, message)
                        }
                    }
                }
            },
            object : VolleyErrorListener(this@InstallerAddPanelFragment, true, panelPostCommand) {
                override fun onErrorExecute(volleyError: VolleyError,
                                            referencedFragment: CommandFragment) {
                    // A null result from getErrorResponse means no dialog is shown at all.
                    val errorResponse = ErrorHandler
                        .getErrorResponse(volleyError, panelPostCommand)
                    errorResponse?.let {
                        // Codes "007" and "024" share the no-permission text, and "004" combines
                        // the offline text with the connection hint. Any other code shows the
                        // server's message as is.
                        val errorMessage = when (errorResponse.code) {
                            "007", "024" ->
                                getString(R.string.v2_mg_no_permission)
                            "004" -> String.format("%s\n\n%s",
                                getString(R.string.v2_status_panel_offline),
                                getString(R.string.v2_newuser_wizard_powered_connected_without_wifi))
                            else -> it.message
                        }

                        // Shows the chosen message with a single OK button.
                        DialogUtils
                            .showCommonDialog(context, null, getString(R.string.v2_ok),
                                null, errorMessage, null, null, null)
                    }
                }
            }, true, null)
    }

    companion object {
        /**
         * The fixed first three MAC groups. EDIT splits a stored MAC on this prefix to recover the
         * last three groups.
         */
        private const val PANEL_MAC_PREFIX = "00:1d:94:"
    }
}
