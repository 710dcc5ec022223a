/*
 * Shows the premium voucher screen: the user must tick a terms checkbox before the apply button is
 * enabled, and can then submit a voucher code. When the view is created, the user's language is
 * fetched from the server and used to build a clickable terms link. Submitting the voucher posts
 * the code through sendRESTCommand, and the two nested listeners handle the outcome. On success
 * the host activity gets a result code and is finished. On a server error a generic dialog is
 * shown.
 */
package com.garlenex.fourSecure.drawerMenu.service.premium

import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.register.Language
import com.garlenex.fourSecure.register.getLanguage
import com.garlenex.fourSecure.register.getPremiumTosLink
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.UnsupportedEncodingException
import org.json.JSONException
import org.json.JSONObject

class ServicePremiumFragment() : CommandFragment() {

    lateinit var mToS: TextView
    private lateinit var mAgreesTerms: CheckBox
    private lateinit var mPromotionEditText: EditText
    private lateinit var mApplyButton: Button
    /**
     * Stays English until the language response arrives, and getPremiumTosLink reads it to choose
     * the link.
     */
    var mLanguage = Language.English

    /**
     * Passed to setResult as the activity's result code once the upgrade is confirmed.
     */
    val UPGRADE_PREMIUM_SUCCESS = 1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val rootView = inflater.inflate(R.layout.fragment_service_premium, container, false)

        mAgreesTerms = rootView.findViewById(R.id.agree_terms_checkBox)
        mToS = rootView.findViewById(R.id.tos_label)
        mPromotionEditText = rootView.findViewById(R.id.promotion_editText)
        mApplyButton = rootView.findViewById(R.id.apply_button)
        // The tint is applied here so the button matches the unchecked state from the start. The
        // listener below clears and reapplies the same filter as the checkbox toggles.
        mApplyButton.background.setColorFilter(-0x777778, PorterDuff.Mode.MULTIPLY)

        // Both listener arguments are ignored, and the current checked state is read directly. The
        // tint is cleared only while the button is enabled.
        mAgreesTerms.setOnCheckedChangeListener { _, _ ->
            mApplyButton.isEnabled = mAgreesTerms.isChecked
            if (mApplyButton.isEnabled) {
                mApplyButton.background.clearColorFilter()
            } else {
                mApplyButton.background.setColorFilter(-0x777778, PorterDuff.Mode.MULTIPLY)
            }
        }

        mApplyButton.setOnClickListener {
            doPostVoucherLevel()
        }

        // Sent each time the view is created. The terms label is filled in only if this request
        // succeeds.
        doGetUserlanguage()

        return rootView
    }

    private fun doGetUserlanguage() {
        val actionName = HomePortalCommands.USER_LANGUAGE_GET

        sendRESTCommand(
            actionName,
            GlobalInfo.sToken,
            JSONObject(),
            object : VolleyResponseListener(this, true) {
                
                public override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

                    // The string is parsed only when the helper reports success. Otherwise the
                    // helper has shown its toast and the label keeps its layout text.
                    if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        try {
                            val languageStr = responseJsonObject.getString("data")

                            mLanguage = getLanguage(languageStr)

                            val link = getPremiumTosLink(mLanguage)

                            // Wraps the localized string in an anchor, so a title "Terms" becomes
                            // "<a href=LINK>Terms</a>" before HTML parsing.
                            val first = "<a href=$link>"
                            val text = getString(R.string.v2_terms_and_conditions)
                            val second = "</a>"

                            // Without this movement method the parsed span would render but
                            // tapping it would not open the link.
                            mToS.movementMethod = LinkMovementMethod.getInstance()

                            val tosText = first + text + second
                            // API 24 and above uses the overload that takes a flag, while older
                            // versions fall back to the single-argument call.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                mToS.text =
                                    Html.fromHtml(tosText, Html.FROM_HTML_MODE_LEGACY)
                            } else {
                                mToS.text = Html.fromHtml(tosText)
                            }
                        } catch (e: JSONException) {
                            Helper.logExecptionStackTrace(e)
                        }

                    }
                }
            },
            object : VolleyErrorListener(this@ServicePremiumFragment, true,
                HomePortalCommands.USER_LANGUAGE_GET) {
                
                // Intentionally empty, so a failed language fetch adds nothing beyond what
                // VolleyErrorListener itself does.
                public override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

                }
            },
            showProgressDialog = true,
            tag = null
        )
    }

    /**
     * Posts the entered voucher code to upgrade the account level.
     */
    private fun doPostVoucherLevel() {

        val actionName = HomePortalCommands.VOUCHER_LEVEL_POST

        val dataJsonObject = JSONObject()
        try {
            // The field is sent as typed, so an empty field posts an empty voucher_code.
            dataJsonObject.put("voucher_code", mPromotionEditText.text.toString())
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        // Unlike the language request, the listeners here are separate nested classes that receive
        // this fragment back as referencedFragment.
        sendRESTCommand(
            actionName,
            GlobalInfo.sToken,
            dataJsonObject,
            PostVoucherLevelResponseListener(this, true),
            PostVoucherLevelErrorListener(this, true),
            showProgressDialog = true,
            tag = null
        )
    }


    class PostVoucherLevelResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        public override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {


            val responseOK = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            // Casting assumes the listener is only ever paired with this fragment type.
            val servicePremiumFragment: ServicePremiumFragment = referencedFragment as ServicePremiumFragment

            if (responseOK) {
                // A non-OK response skips the dialog, leaving the screen open after the helper's
                // toast. The result code is set and the activity finished only when OK is pressed.
                DialogUtils.showCommonDialog(
                    context = servicePremiumFragment.requireContext(),
                    positiveButtonText = servicePremiumFragment.getString(R.string.v2_ok),
                    message = servicePremiumFragment.getString(R.string.v2_service_voucher_code_upgrade_success_app),
                    positiveCallback = {
                        servicePremiumFragment.requireActivity().setResult(servicePremiumFragment.UPGRADE_PREMIUM_SUCCESS)

                        servicePremiumFragment.finishCurrentActivity()

                    })
                
            }
        }
    }

    class PostVoucherLevelErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, HomePortalCommands.VOUCHER_LEVEL_POST) {

        public override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            // Error bodies are inspected only when the configured base URL contains "v2". With any
            // other base URL this listener does nothing.
            if (UIHelper.getResString(R.string.base_url).contains("v2")) {

                val servicePremiumFragment: ServicePremiumFragment = referencedFragment as ServicePremiumFragment

                // An error with no HTTP body, such as a timeout, produces no dialog.
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    try {
                        val body = String(volleyError.networkResponse.data!!, Charsets.UTF_8)
                        // Gson turns the JSON object into a generic map, so values arrive as
                        // strings, doubles, lists or nested maps.
                        val json = Gson().fromJson(body, Map::class.java) as Map<*, *>?
                        if (json != null && json.containsKey("code")) {
                            // The "code" entry must be a string, and an empty string suppresses
                            // the dialog.
                            val code = json["code"] as String
                            val message = json["message"] as String?
                            if (code.isNotEmpty()) {
                                // A fixed error message is shown regardless of the server's code.
                                // Pressing OK finishes the activity without setting the success
                                // result.
                                DialogUtils.showCommonDialog(
                                    context = servicePremiumFragment.requireContext(),
                                    positiveButtonText = servicePremiumFragment.getString(R.string.v2_ok),
                                    message = servicePremiumFragment.getString(R.string.v2_service_voucher_code_error),
                                    positiveCallback = {
                                        servicePremiumFragment.finishCurrentActivity()
                                    }
                                )

                            }
                        }
                    } catch (e: UnsupportedEncodingException) {
                        // Encoding or JSON parse failures are only printed, and the user sees no
                        // dialog.
                        e.printStackTrace()
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                    }
                    
                }
            }
        }
    }

    companion object {

        /**
         * Provides a fragment with no arguments, because nothing is read from a bundle.
         */
        fun newInstance() : ServicePremiumFragment {
            return ServicePremiumFragment()
        }
    }

}
