/*
 * Lets an installer unlock a panel by typing a four-character code, then loads that panel's
 * session data and opens the main screen. onCreateView reads the Panel from the hosting activity's
 * intent and builds the views. A text watcher enables the confirm button only when the field holds
 * exactly four characters. Pressing it posts the panel MAC and the code, and a successful reply
 * stores a new token and panel details in GlobalInfo and other singletons. doGetPanelProvision
 * then reuses that token to fetch plan data and starts MainActivity.
 */
package com.garlenex.fourSecure.installer.login

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.billing.BillingData
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.maxLength
import com.garlenex.fourSecure.installer.Panel
import com.garlenex.fourSecure.installer.settingUrl
import com.garlenex.fourSecure.models.FeaturePlan
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import org.json.JSONException
import org.json.JSONObject

class InstallerCodeLoginFragment : CommandFragment() {

    /**
     * Used both as the field's input cap and as the exact length that enables the confirm button.
     */
    private val VERIFY_CODE_LENGTH = 4

    lateinit var mInstallerCodeEditText: EditText

    private lateinit var mPanelNameTextView: TextView

    private lateinit var mPanelMacTextView: TextView
    private lateinit var mConfirmButton: Button

    /**
     * Null when the intent lacks a Panel extra or holds another type. In that case the name and
     * MAC views keep their layout text and an empty MAC is posted.
     */
    var mPanel: Panel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // ADJUST_RESIZE lets the layout shrink above the soft keyboard; onDestroyView replaces it
        // with an unspecified state.
        activity?.apply {
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        val intent = activity?.intent
        // The safe cast yields null instead of throwing when the extra is missing or of another
        // class.
        mPanel = intent?.getSerializableExtra("installer_login_panel") as? Panel
        val root = inflater.inflate(R.layout.fragment_installer_code_login, container, false)
        // The watcher set up in initEditTexts reads mConfirmButton, which is only assigned in
        // initButtons. initButtons must therefore run before the field's text can change.
        initPanelBlock(root)
        initEditTexts(root)
        initButtons(root)
        return root
    }

    override fun onDestroyView(){
        super.onDestroyView()
        activity?.apply {
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED)
        }
        UIHelper.hideSoftKeyboard(requireActivity())
    }

    private fun initPanelBlock(v: View) {
        mPanelNameTextView = v.findViewById(R.id.panel_name_text_view);
        mPanelMacTextView = v.findViewById(R.id.panel_mac_text_view);

        // The expand icon is hidden; this block only displays the panel's name and MAC.
        v.findViewById<ImageView>(R.id.extend_image_view).visibility = View.GONE

        mPanel?.let {
            mPanelNameTextView.text = it.name
            mPanelMacTextView.text = it.mac
        }
    }

    private fun initEditTexts(v: View) {
        mInstallerCodeEditText = v.findViewById(R.id.installer_code_edit_text)
        mInstallerCodeEditText.maxLength(VERIFY_CODE_LENGTH);
        mInstallerCodeEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkInfoForEnablingSubmitButton()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        // The listener removes itself first, so focus and the keyboard are requested once, after
        // the first layout pass, when the field can take focus.
        mInstallerCodeEditText.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                mInstallerCodeEditText.viewTreeObserver.removeOnGlobalLayoutListener(this)
                mInstallerCodeEditText.requestFocus()
                UIHelper.showSoftKeyboard(requireActivity(), mInstallerCodeEditText.findFocus());
            }
        })
    }

    private fun checkInfoForEnablingSubmitButton() {
        // Enabled only at exactly four characters; with three typed it stays disabled, and
        // maxLength stops a fifth.
        mConfirmButton.isEnabled = mInstallerCodeEditText.length() == VERIFY_CODE_LENGTH
        if (mConfirmButton.isEnabled) {
            // Multiplying by opaque white leaves the background unchanged, which clears any
            // earlier faded filter.
            mConfirmButton.background.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)
        } else if (!mConfirmButton.isEnabled) {
            // Multiplying by a partly transparent white lowers the background's alpha, so the
            // disabled button looks faded.
            mConfirmButton.background.setColorFilter(Color.parseColor("#99ffffff"), PorterDuff.Mode.MULTIPLY)
        }
    }

    private fun initButtons(v: View) {
        mConfirmButton = v.findViewById(R.id.confirm_button)
        // The button starts disabled and faded until the watcher sees four characters.
        mConfirmButton.isEnabled = false
        if (!mConfirmButton.isEnabled) {
            mConfirmButton.background.setColorFilter(Color.parseColor("#99ffffff"), PorterDuff.Mode.MULTIPLY)
        }
        mConfirmButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                UIHelper.hideSoftKeyboard(requireActivity())
                // An empty field shows a toast and sends nothing.
                if (mInstallerCodeEditText.text.toString().isEmpty()) {
                    UIHelper.showToast(getString(R.string.v2_mg_required_cannot_be_blank))
                    return
                }

                doPostInstallerAccess()
            }
        })
    }

    private fun doPostInstallerAccess() {
        val command = HomePortalCommands.INSTALLER_ACCESS_POST;
        val postData = JSONObject()
        try {
            // With no panel an empty MAC is sent, and the server decides the outcome.
            postData.put("mac", mPanel?.mac ?: "")
            postData.put("code", mInstallerCodeEditText.text.toString())
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        // The request carries the token held before login; the success path below replaces it with
        // the one the server returns.
        sendRESTCommand(command, GlobalInfo.sToken, postData, object : VolleyResponseListener(this@InstallerCodeLoginFragment, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                // Fields are read only when this check returns true; otherwise nothing is stored
                // and no provisioning request is sent.
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    try {
                        // get the token first
                        GlobalInfo.sToken = responseJsonObject.optString("token", "")
                        // set the token to server api service singleton object
                        com.garlenex.fourSecure.services.networking.http.DefaultServerApiNetworkService.authToken = GlobalInfo.sToken
                        // getJSONObject and getString throw JSONException on a missing key. The
                        // catch below then logs it, doGetPanelProvision is never called and the
                        // user stays on this screen. Values already assigned before the throw stay
                        // in GlobalInfo.
                        val dataObject = responseJsonObject.getJSONObject("data")
                        GlobalInfo.sXML_Version = dataObject.getString("xml_version").toInt()
                        GlobalInfo.sMacID = mPanel?.mac ?: ""
                        GlobalInfo.sFMVersion = dataObject.optString("fw_version", "")
                        // Both formats are set only when present, so a reply without them keeps
                        // the values already in GlobalInfo.
                        if (dataObject.has("temperature_format")) {
                            GlobalInfo.sTempertureFormat = dataObject.getString("temperature_format")
                        }

                        if (dataObject.has("weight_format")) {
                            GlobalInfo.sWeightFormat = dataObject.getString("weight_format")
                        }

                        GlobalInfo.sPanelType = dataObject.optString("type", "")
                        // ws_topic is required. Unlike the optString fields around it, its absence
                        // aborts the rest of this block.
                        WebsocketReceiver.getInstance().topic = dataObject.getString("ws_topic")
                        settingUrl = dataObject.optString("setting_link", "")
                        GlobalInfo.sAutomationLinkScene = dataObject.optString("automation_scene_link")
                        GlobalInfo.sAutomationLinkRule = dataObject.optString("automation_rule_link")

                        // The firmware version is passed along so that
                        // MainActivity.newIntentForLogin receives it.
                        doGetPanelProvision(GlobalInfo.sFMVersion)
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }
                }
            }
        }, object : VolleyErrorListener(this@InstallerCodeLoginFragment, true, command) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                // When no error response can be built, no dialog is shown.
                val errorResponse = ErrorHandler.getErrorResponse(volleyError, command)
                if (errorResponse != null) {
                    var messageId: String
                    // Code "021" gets the panel-reuse message; every other code is reported as a
                    // wrong installer code.
                    when (errorResponse.code) {
                        "021" ->
                            // different installer acc try to use the same panel
                            messageId = getString(R.string.v2_mg_installer_reuse_panel)
                        else -> messageId = getString(R.string.v2_mg_installer_code_wrong)
                    }

                    DialogUtils.showCommonDialog(context, messageId)
                }
            }
        }, true, null)
    }

    /**
     * Must run after the access call has stored its token in GlobalInfo.sToken, since that token
     * authorises this request.
     */
    fun doGetPanelProvision(version: String) {
        val command = HomePortalCommands.PANEL_PROVISION_GET
        val postData = JSONObject()
        sendRESTCommand(command, GlobalInfo.sToken, postData, object : VolleyResponseListener(this@InstallerCodeLoginFragment, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                val fragment = referencedFragment as InstallerCodeLoginFragment
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    // Stays null unless the flavor enables in-app purchase and the reply has a
                    // notification object. The null then travels in the intent extra.
                    var notification: BillingData.Notification? = null;
                    try {
                        // get the feature combination
                        GlobalInfo.sFeatureCombination = FeaturePlan.getFeatureCombination(responseJsonObject)

                        // get the feature plan
                        val featurePlan = FeaturePlan.getFeaturePlan(responseJsonObject)
                        // A null plan leaves the previously stored GlobalInfo.sFeaturePlan
                        // untouched.
                        if (featurePlan != null) {
                            GlobalInfo.sFeaturePlan = featurePlan
                        }
                        val dataObject = responseJsonObject.getJSONObject("data")

                        val servicePlan = dataObject.getJSONObject("service_plan")

                        if (servicePlan != null) {
                            // Defaults used when keys are absent: level "0", "3" for
                            // streaming_per_session and "8" cameras.
                            GlobalInfo.sServicePlanLevel = servicePlan.optString("level", "0")
                            GlobalInfo.sIpcamViewTime = servicePlan.optString("streaming_per_session", "3")
                            //if No. of viewable camera is not specified. set 8 as default value.
                            GlobalInfo.sIPCamMaximum = servicePlan.optString("total_ipcam_allow", "8")
                        }

                        val config = FlavorFactory.getFlavorInstance()
                        // The notification block is read only for flavors with in-app purchase
                        // enabled; other flavors never touch it.
                        if (config.isEnableInAppPurchase) {
                            // A missing notification object throws JSONException, which drops only
                            // the billing data; MainActivity is still started.
                            val notificationObject = dataObject.getJSONObject("notification")
                            if (notificationObject != null) {
                                notification = BillingData.Notification(
                                    notificationObject.optString("status", ""),
                                    notificationObject.optString("checked", "0"),
                                    notificationObject.optString("expires_date", "")
                                )
                            }
                        }

                    } catch (e: JSONException) {
                        // After a parse failure execution continues, so MainActivity opens with
                        // whatever GlobalInfo fields were set before the exception.
                        e.printStackTrace()
                    }

                    // The firmware version from the access reply is carried into MainActivity's
                    // login intent.
                    val intent = MainActivity.newIntentForLogin(context, version)
                    intent.putExtra("billing_notification", notification)
                    startNewActivity(true, intent)
                }
            }
        }, object : VolleyErrorListener(this@InstallerCodeLoginFragment, true, command) {
            // Provisioning errors are ignored here, so the user remains on the code screen with no
            // extra message from this override.
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

            }
        }, true, null)
    }
}
