/*
 * Screen in a registration wizard where the user types the verification code sent to them. It can
 * also ask for the code to be sent again. onCreateView wires up the code field, the underlined
 * resend link and the submit button, which starts disabled. A text watcher then turns the button
 * on or off as the user types. Submitting posts the user id and the code; if the server accepts
 * them, the code is stored in the shared registerData and the dealer selection screen replaces
 * this one. The resend link posts only the user id and shows a confirmation dialog if the server
 * accepts the request.
 */
package com.garlenex.fourSecure.installer.register

import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.installer.registerData

import org.json.JSONException
import org.json.JSONObject

class RegisterInstallerVerifyFragment : CommandFragment() {

    private lateinit var mSubmitButton: Button
    private lateinit var mCodeEditText: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Resize mode shrinks the layout above the keyboard that initEditTexts opens;
        // onDestroyView puts the window back to unspecified.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Without this, onCreateOptionsMenu is not called and the cancel item never appears.
        setHasOptionsMenu(true)
        val view: View = inflater.inflate(R.layout.fragment_new_installer_verification, container, false)

        // The text watcher added here reads mSubmitButton, which is assigned only in initButtons,
        // so it must not fire before that call.
        initEditTexts(view)
        initResendCodeBlock(view)
        initButtons(view)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED)
        // Closes the keyboard opened in initEditTexts; requireActivity throws if the fragment is
        // already detached.
        UIHelper.hideSoftKeyboard(requireActivity())
    }

    private fun initEditTexts(v: View) {
        mCodeEditText = v.findViewById(R.id.verify_code_edit_text)
        mCodeEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every edit re-evaluates whether the submit button may be used.
                checkInfoForEnablingSubmitButton()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        mCodeEditText.requestFocus()
        // After requestFocus, findFocus returns the edit text itself, so the keyboard opens for
        // the code field.
        UIHelper.showSoftKeyboard(requireActivity(), mCodeEditText.findFocus())
    }

    private fun initResendCodeBlock(v: View) {
        val resendCodeTextView = v.findViewById<TextView>(R.id.resend_code_text_view)

        underline(resendCodeTextView)
        resendCodeTextView.setOnClickListener {
            doRegisterResendVerifyCode()
        }
    }

    private fun initButtons(v: View) {
        mSubmitButton = v.findViewById(R.id.confirm_button)

        mSubmitButton.isEnabled = false
        // Dim the button while it is disabled
        if (!mSubmitButton.isEnabled) {
            // The translucent white MULTIPLY filter dims the button background;
            // checkInfoForEnablingSubmitButton swaps it later.
            mSubmitButton.background.setColorFilter(Color.parseColor("#99ffffff"), PorterDuff.Mode.MULTIPLY)
        }

        mSubmitButton.setOnClickListener {
            doPostRegisterVerifyCode()
        }
    }

    private fun checkInfoForEnablingSubmitButton() {
        // Only emptiness is checked: "   " keeps the button disabled, while "1" enables it, with
        // no length or format check.
        val codeValid = mCodeEditText.text.isNotBlank()

        if (codeValid) {
            mSubmitButton.isEnabled = true
            // Multiplying by opaque white leaves the colours unchanged, which undoes the dimming
            // filter.
            mSubmitButton.background.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)
        } else {
            mSubmitButton.isEnabled = false
            mSubmitButton.background.setColorFilter(Color.parseColor("#99ffffff"), PorterDuff.Mode.MULTIPLY)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_cancel_button, menu)
        val item = menu.findItem(R.id.cancel_button)
        if (item != null)
            item.isVisible = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.cancel_button) {
            // Opens the exit dialog but still returns the superclass result, so the item is not
            // reported as consumed here.
            UIHelper.showExitWizzardDialog(this);
        }
        return super.onOptionsItemSelected(item)
    }

    private fun doRegisterResendVerifyCode() {
        val command = HomePortalCommands.REGISTER_RESEND_VERIFY_CODE_POST
        val jsonObject = JSONObject()

        try {
            // If registerData is null, put with a null value leaves user_id out of the request
            // body.
            jsonObject.put("user_id", registerData?.userId)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(
                command,
                null,
                jsonObject,
                object: VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        // The confirmation appears only when
                        // checkCommandResponseAndShowServerErrorToast returns true for the
                        // response.
                        if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            showDialog(R.string.v2_mg_email_sent_verification_code)
                        }
                    }
                },
                object: VolleyErrorListener(this@RegisterInstallerVerifyFragment, true, command) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

                    }
                },
                true,
                null
        )
    }

    private fun doPostRegisterVerifyCode() {
        val command = HomePortalCommands.REGISTER_VERIFY_CODE_POST
        val jsonObject = JSONObject()

        try {
            // Sends the code exactly as typed, without trimming, so surrounding spaces reach the
            // server.
            jsonObject.put("user_id", registerData?.userId)
            jsonObject.put("code", mCodeEditText.text.toString())
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(
                command,
                null,
                jsonObject,
                object: VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            // The code is saved for later wizard steps only after the server has
                            // accepted it.
                            registerData?.verifyCode = mCodeEditText.text.toString()

                            // The activity must be a SingleFragmentActivity, or this cast throws;
                            // the new fragment is tagged with its class name.
                            UIHelper.replaceFragmentWithAnimationNext(
                                activity as SingleFragmentActivity,
                                RegisterInstallerDealerSelectionFragment(),
                                RegisterInstallerDealerSelectionFragment::class.java.name
                            )
                        }
                    }
                },
                object: VolleyErrorListener(this@RegisterInstallerVerifyFragment, true, command) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        // Any failure, including a network error, is reported as a wrong code.
                        showDialog(R.string.v2_mg_wrong_verification_code)
                    }
                },
                true,
                null
        )
    }

    /**
     * Takes a string resource id and shows that text in a common dialog.
     */
    fun showDialog(message: Int) {
        DialogUtils.showCommonDialog(getContext(), getString(message))
    }

    private fun underline(textView: TextView) {
        // OR adds the underline flag while keeping the flags already set on the paint.
        textView.setPaintFlags(textView.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
    }
}
