/*
 * Drives one step of a registration wizard, in which the user links a panel to their account by
 * its MAC address or, for some flavors, its IMEI. onCreateView builds the form, and its layout
 * depends on the flavor. The GX flavor gets six editable MAC octets, while other flavors enter
 * only the last three after a fixed prefix. A spinner can switch between MAC and IMEI input. The
 * submit button validates the input and, when GlobalInfo.sRegisterNewPanelUser is set,
 * doRegisterLinkPanel posts a JSON request. A success moves on to RegisterUserFragmentFinished,
 * and server error codes are turned into dialogs or a captcha screen.
 */
package com.garlenex.fourSecure.register

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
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
import com.garlenex.fourSecure.flavor.FlavorChubbFlavor
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorGXFlavor
import com.garlenex.fourSecure.flavor.FlavorOFFlavor
import com.garlenex.fourSecure.flavor.FlavorSSAMFlavor
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.LoginEntry
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.decryptedWithAES128
import com.garlenex.fourSecure.login.LoginCaptchaActivity
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import org.json.JSONException
import org.json.JSONObject

import java.util.TimeZone

/**
 * Hosted in a SingleFragmentActivity, since the back button, the success handler and the option
 * menu all cast or finish the activity on that basis.
 */
class RegisterLinkPanelInfoFragment : CommandFragment() {

    private lateinit var mIMEIBlock: View
    private lateinit var mMacBlock: View
    private lateinit var mIMEIEditText: EditText
    private lateinit var mDeviceNameEditText: EditText
    private lateinit var mMacTitle: TextView
    private lateinit var mMacIMEISelector: Spinner

    private lateinit var mMacIMEISelectorBlock: View
    /**
     * 0 means MAC input and 1 means IMEI input. The spinner listener writes it, and the submit
     * click and doRegisterLinkPanel read it to choose what to validate and send.
     */
    private var mMacSelectType = 0

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call the fragment never receives onCreateOptionsMenu, so the cancel button
        // would not appear.
        setHasOptionsMenu(true)
        val v = inflater.inflate(R.layout.fragment_register_link_panel_info, container, false)
        // initEditTextFields must run before initGXEditTextFields, because the GX watcher array
        // includes mMac4 and mMac5, which are only assigned here.
        initButtons(v)
        initEditTextFields(v)
        if (FlavorFactory.getFlavorInstance().isSupportImeiRegistration()) {
            initMacImeiSelector(v)
        }
        if (FlavorFactory.getFlavorInstance() is FlavorGXFlavor) {
            initGXEditTextFields(v)
        }
        return v
    }

    /**
     * Only called when the flavor supports IMEI registration, so the fields it assigns
     * (mIMEIBlock, mMacBlock, mIMEIEditText, mMacTitle, mMacIMEISelector) stay uninitialised for
     * other flavors and must not be touched there.
     */
    private fun initMacImeiSelector(v: View) {
        mMacIMEISelectorBlock = v.findViewById(R.id.link_mac_imei_spinner_block)
        mMacIMEISelector = v.findViewById<Spinner>(R.id.link_mac_imei_spinner)
        mMacBlock = v.findViewById<View>(R.id.mac)
        mIMEIBlock = v.findViewById(R.id.link_imei_edittext_block)
        mIMEIEditText = v.findViewById(R.id.link_imei_edittext)
        mMacTitle = v.findViewById<TextView>(R.id.mac_label)

        mMacIMEISelectorBlock.visibility = View.VISIBLE

        mMacTitle.text = "MAC/IMEI"
        // Starts in MAC mode to match the spinner's initial position 0.
        mMacSelectType = 0

        val adapter: ArrayAdapter<CharSequence> = ArrayAdapter.createFromResource(
                context,
                R.array.registration_mac_imei, R.layout.spinner_left_registration)

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.spinner_left_registration)

        // Apply the adapter to the spinner
        mMacIMEISelector.adapter = adapter
        mMacIMEISelector.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long) {
                // Position 0 is the MAC entry and 1 is the IMEI entry, in the order of
                // R.array.registration_mac_imei. Each branch clears the input that becomes hidden,
                // so switching back starts from empty fields.
                when (position) {
                    0 -> {
                        mMacBlock.visibility = View.VISIBLE
                        mIMEIBlock.visibility = View.INVISIBLE
                        mMacSelectType = 0
                        mIMEIEditText.text.clear()
                    }
                    1 -> {
                        mIMEIBlock.visibility = View.VISIBLE
                        mMacBlock.visibility = View.INVISIBLE
                        mMacSelectType = 1
                        mMac1.text.clear()
                        mMac2.text.clear()
                        mMac3.text.clear()
                        mMac4.text.clear()
                        mMac5.text.clear()
                        mMac6.text.clear()
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // do nothing
            }
        }
    }

    /**
     * Wires the back button, which returns to RegisterUserFragment1, and the submit button, which
     * validates the input before registering.
     */
    private fun initButtons(v: View) {
        var button: Button = v.findViewById(R.id.back_button)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                UIHelper.replaceFragmentWithAnimationBack(
                        activity as SingleFragmentActivity,
                        RegisterUserFragment1.newInstance())
            }
        })

        button = v.findViewById(R.id.submit_button)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // GX flavors validate all six octets, or the IMEI when IMEI mode is selected.
                // Other flavors only need mMac4 to mMac6, because doRegisterLinkPanel supplies the
                // first three octets as a fixed prefix.
                var isGXFlavor = FlavorFactory.getFlavorInstance() is FlavorGXFlavor
                if (isGXFlavor) {
                    if (FlavorFactory.getFlavorInstance().isSupportImeiRegistration()) {
                        when (mMacSelectType) {
                            0 -> {
                                checkMacAddress()
                            }
                            // The length counts characters, not digits. For example, a
                            // 14-character entry shows the format toast, while 15, 16 or 17
                            // characters proceed.
                            1 -> {
                                // IMEI must be 15 to 17 characters long
                                if (mIMEIEditText.text.toString().isNotEmpty() &&
                                        15 <= mIMEIEditText.text.length && 17 >= mIMEIEditText.text.length) {

                                    // if user info is successfully, add panel.
                                    if (GlobalInfo.sRegisterNewPanelUser) {
                                        // When GlobalInfo.sRegisterNewPanelUser is false, a valid
                                        // submit does nothing and shows no message.
                                        doRegisterLinkPanel()
                                    }
                                } else {
                                    UIHelper.showToast(getString(R.string.v2_mg_invalid_format_imei))
                                }
                            }
                        }
                    } else {
                        checkMacAddress()
                    }
                } else if (mMac4.text.toString().isNotEmpty() &&
                        mMac5.text.toString().isNotEmpty() &&
                        mMac6.text.toString().isNotEmpty()) {
                    if (GlobalInfo.sRegisterNewPanelUser) {
                        doRegisterLinkPanel()
                    }
                } else {
                    UIHelper.showToast(getString(R.string.v2_mg_required_mac))
                }
            }
        })
    }

    /**
     * Requires all six octet fields to be non-empty. Only used on the GX path, where mMac1 to
     * mMac3 have been assigned by initGXEditTextFields.
     */
    private fun checkMacAddress() {
        if (mMac1.text.toString().isNotEmpty() &&
                mMac2.text.toString().isNotEmpty() &&
                mMac3.text.toString().isNotEmpty() &&
                mMac4.text.toString().isNotEmpty() &&
                mMac5.text.toString().isNotEmpty() &&
                mMac6.text.toString().isNotEmpty()) {

            // if user info is successfully, add panel.
            if (GlobalInfo.sRegisterNewPanelUser) {
                doRegisterLinkPanel()
            }
        } else {
            // Show toast on no mac address input
            UIHelper.showToast(getString(R.string.v2_mg_required_mac))
        }
    }

    /**
     * The last three MAC octets. They exist in every flavor and are the only editable octets
     * outside GX.
     */
    private lateinit var mMac4: EditText
    private lateinit var mMac5: EditText
    private lateinit var mMac6: EditText

    /**
     * Assigns the always-present fields and sets the device name hint from the flavor.
     */
    private fun initEditTextFields(v: View) {
        // Set focus on next EditText Field
        mMac4 = v.findViewById(R.id.mac_address_4)
        mMac5 = v.findViewById(R.id.mac_address_5)
        mMac6 = v.findViewById(R.id.mac_address_6)
        mDeviceNameEditText = v.findViewById(R.id.device_name_text_field)

        var deviceName = ""
        // Hint selection: GX or Chubb flavors use the care-alert hint when BRPD is supported and
        // the plain setting name otherwise. SSAM and OF flavors use the setting name, and every
        // other flavor uses the generic equipment hint.
        if (FlavorFactory.getFlavorInstance() is FlavorGXFlavor ||
                FlavorFactory.getFlavorInstance() is FlavorChubbFlavor) {
            if (FlavorFactory.getFlavorInstance().isSupportBRPD()) {
                deviceName = getString(R.string.v2_setting_equipname_hint_care_alert)
            } else {
                deviceName = getString(R.string.v2_setting_name)
            }
        } else {
            deviceName = when(FlavorFactory.getFlavorInstance()) {
                is FlavorSSAMFlavor, is FlavorOFFlavor -> getString(R.string.v2_setting_name)
                else -> getString(R.string.v2_setting_equipname_hint)
            }
        }
        mDeviceNameEditText.hint = deviceName

        // mMac6 has no watcher because it is the last octet and there is no further field to move
        // to.
        val mArr = arrayOf<EditText>(mMac4, mMac5)
        for (text: EditText in mArr) {
            text.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // Focus moves only when the text length becomes exactly 2. For example, typing
                    // "1" then "A" advances, while deleting from 3 characters down to 2 also
                    // triggers it.
                    if (s != null && s.length == 2) {
                        if (text === mMac4) {
                            mMac5.requestFocus()
                        } else {
                            mMac6.requestFocus()
                        }
                    }
                }

            })
        }
    }

    /**
     * GX only: shows the editable first three octets and hides the fixed, non-editable labels in
     * their place.
     */
    private fun initGXEditTextFields(v: View) {
        // Set focus on next EditText Field
        mMac1 = v.findViewById(R.id.mac_address_1_edit)
        mMac2 = v.findViewById(R.id.mac_address_2_edit)
        mMac3 = v.findViewById(R.id.mac_address_3_edit)

        mMac1.visibility = View.VISIBLE
        mMac2.visibility = View.VISIBLE
        mMac3.visibility = View.VISIBLE

        // hide none custom mac edit filed
        val mac1 = v.findViewById<TextView>(R.id.mac_address_1)
        val mac2 = v.findViewById<TextView>(R.id.mac_address_2)
        val mac3 = v.findViewById<TextView>(R.id.mac_address_3)

        mac1.visibility = View.GONE
        mac2.visibility = View.GONE
        mac3.visibility = View.GONE

        // mMac4 and mMac5 already have watchers from initEditTextFields, so they end up with two.
        // Both watchers move focus to the same next field, so the result is unchanged.
        val mArr = arrayOf<EditText>(mMac1, mMac2, mMac3, mMac4, mMac5)
        for (text: EditText in mArr) {
            text.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    if (s != null && s.length == 2) {
                        // The else branch is reached only for mMac5, since the array holds five
                        // fields and the other four are matched above.
                        when (text) {
                            mMac1 -> mMac2.requestFocus()
                            mMac2 -> mMac3.requestFocus()
                            mMac3 -> mMac4.requestFocus()
                            mMac4 -> mMac5.requestFocus()
                            else -> {
                                mMac6.requestFocus()
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Inflates the cancel menu and makes its item visible. menuItem is null-checked in case the
     * inflated menu lacks the id.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_cancel_button, menu)
        val menuItem = menu.findItem(R.id.cancel_button)
        menuItem?.isVisible = true
    }

    /**
     * Consumes the cancel item by asking for confirmation. All other items fall through to the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.cancel_button) {
            showExitWizardDialog()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * On confirmation the whole hosting activity finishes, leaving the wizard rather than just
     * this step.
     */
    private fun showExitWizardDialog() {
        DialogUtils.showCommonDialog(
                context,
                null,
                getString(R.string.v2_yes),
                getString(R.string.v2_cancel),
                getString(R.string.v2_wifi_wizard_exit_alert),
                { requireActivity().finish() }
        )
    }

    companion object {
        fun newInstance() = RegisterLinkPanelInfoFragment()
    }

    /**
     * Builds the request body (id, passwd, mac or imei, optional timezone, panel_name,
     * login_entry) and sends it to REGISTER_LINK_PANEL_POST. The outcome is handled by the two
     * listeners.
     */
    private fun doRegisterLinkPanel() {
        val path = HomePortalCommands.REGISTER_LINK_PANEL_POST
        val obj: JSONObject = JSONObject()

        val userName = GlobalInfo.sUserID
        // May be empty when no stored credential is found for this user. The request is still sent
        // in that case.
        val passWord = loadCredentialsIfPreferred(userName)

        obj.put("id", userName)
        obj.put("passwd", passWord)

        // Build the MAC address
        val mac: String
        // GX example: octets "AA","BB","CC","11","22","33" give "AA:BB:CC:11:22:33". Other flavors
        // with "11","22","33" give "00:1d:94:11:22:33".
        if (FlavorFactory.getFlavorInstance() is FlavorGXFlavor) {
            mac = java.lang.String.format("%s:%s:%s:%s:%s:%s",
                    mMac1.text.toString(), mMac2.text.toString(), mMac3.text.toString(),
                    mMac4.text.toString(), mMac5.text.toString(), mMac6.text.toString())
        } else {
            mac = java.lang.String.format("%s%s:%s:%s",
                    "00:1d:94:",
                    mMac4.text.toString(), mMac5.text.toString(), mMac6.text.toString())
        }
        // Exactly one of "mac" or "imei" is sent. Flavors without IMEI support always send "mac".
        if (FlavorFactory.getFlavorInstance().isSupportImeiRegistration()) {
            //check add panel method , mac or imei
            when (mMacSelectType) {
                0 -> obj.put("mac", mac)
                1 -> obj.put("imei", mIMEIEditText.text.toString())
            }
        } else {
            obj.put("mac", mac)
        }

        if (FlavorFactory.getFlavorInstance().isAddBRPDTimeZone()) {
            val timeZone: TimeZone = TimeZone.getDefault()
            // Sends the device's default zone ID string, for example "Europe/Berlin", as returned
            // by java.util.TimeZone.
            obj.put("timezone", timeZone.id)
        }

        obj.put("panel_name", mDeviceNameEditText.text.toString())

        obj.put("login_entry", LoginEntry.getLoginEntryByAppType)

        // On an accepted response, the user name and password are passed as arguments to the
        // finished screen. Otherwise the response's "code" field is inspected.
        val responseListener = object : VolleyResponseListener(this@RegisterLinkPanelInfoFragment, true) {
            override fun onResponseExecute(response: JSONObject, fragment: CommandFragment) {
                if (checkCommandResponseAndShowServerErrorToast(response)) {
                    var linkPanelInfoFinished = RegisterUserFragmentFinished.newInstance()
                    val args = Bundle()
                    args.putString("username", userName)
                    args.putString("password", passWord)
                    linkPanelInfoFinished.setArguments(args)
                    UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, linkPanelInfoFinished)
                } else {
                    // If "code" is missing, the JSONException is logged and code stays empty, so
                    // no dialog is shown. Only code 997 produces a message here.
                    var code: String = ""
                    var exp: JSONException? = null
                    try {
                        code = response.getString("code")
                        response.getString("message")
                    } catch (e: JSONException) {
                        exp = e
                    }
                    if (exp != null) {
                        Helper.logExecptionStackTrace(exp!!)
                    }

                    // 997: the action timed out
                    if (code == "997") {
                        val strMsg = fragment.getString(R.string.v2_mg_action_timeout)
                        DialogUtils.showCommonDialog(this@RegisterLinkPanelInfoFragment.context, strMsg)
                    }
                }
            }
        }

        // Errors are mapped through ErrorHandler using the request path. If it returns null, the
        // user sees nothing from this listener.
        val errorListener = object : VolleyErrorListener(this@RegisterLinkPanelInfoFragment, true, path) {
            override fun onErrorExecute(error: VolleyError, fragment: CommandFragment) {
                val errorResponse: ErrorHandler.ErrorResponse? = ErrorHandler.getErrorResponse(error, path)
                // Check for Error in Response
                if (errorResponse != null) {
                    val errorCode = errorResponse.code
                    // Known codes: 004 shows the panel-offline message plus a connection hint, 009
                    // shows panel not supported, 018 opens the captcha screen, and 024 shows the
                    // wrong-MAC message. Any other code shows the server's own message.
                    when (errorCode) {
                        "004" -> {
                            var offlineMsg = fragment.getString(R.string.v2_status_panel_offline) + "\n\n" +
                                    fragment.getString(R.string.v2_newuser_wizard_powered_connected_without_wifi)
                            showDialog(offlineMsg)
                        }
                        "009" -> {
                            // App不支持的panel(旧panel)，显示12 panel not supported
                            showDialog(getString(R.string.v2_mg_panel_not_supported))
                        }
                        "018" -> {
                            // Hands off to the captcha flow with the ADD_LINKED_PANEL entry and
                            // the current user name.
                            startNewActivity(false, LoginCaptchaActivity.newIntent(this@RegisterLinkPanelInfoFragment.context,
                                    LoginCaptchaActivity.CaptchaEntry.ADD_LINKED_PANEL,
                                    userName))
                        }
                        "024" -> {
                            showDialog(getString(R.string.v2_mg_registration_wrong_mac))
                        }
                        else -> {
                            // An empty server message leads to no dialog at all.
                            if (errorResponse.message.length > 0) {
                                showDialog(errorResponse.message)
                            }
                        }
                    }
                }
            }
        }
        // Sends the body built above. The response or error is delivered to the listeners defined
        // in this method.
        sendRESTCommand(path, null, obj, responseListener, errorListener, true, null)
    }

    /**
     * Decrypts the stored credential map, parses it as JSON into a HashMap and looks up the
     * password for userName. A missing entry, or a null from decryption or parsing, yields "".
     */
    private fun loadCredentialsIfPreferred(userName: String) : String {
        var password = ""
        // With no stored map (Gson gives null for "") or a JSON parse failure the password falls
        // back to empty and registration still goes ahead.
        try {
            val helper = SharedPreferencesHelper(context)
            val credentialMapKW = helper.getCredentialMap("").decryptedWithAES128()
            // Example: a stored map {"user1":"pw1"} with userName "user1" returns "pw1", while
            // "user2" returns "".
            password = Gson().fromJson(credentialMapKW ?: "", HashMap::class.java)?.get(userName) as String? ?: ""
        } catch (exp: JsonSyntaxException) {
            // map() parse failed, which means no credential stored.
            password = ""
            LogUtils.e("climax.4secure", "[RegisterLinkPanelInfoFragment] loadCredentialsIfPreferred(), load credential map failed.")
        }
        return password
    }

    /**
     * The first three MAC octets. They are assigned only in initGXEditTextFields, so they are
     * initialised for the GX flavor alone.
     */
    internal lateinit var mMac1: EditText
    internal lateinit var mMac2: EditText
    internal lateinit var mMac3: EditText

    /**
     * Shared helper used by the error listener to show a plain message dialog in this fragment's
     * context.
     */
    internal fun showDialog(msg: String) {
        DialogUtils.showCommonDialog(context, msg)
    }
}
