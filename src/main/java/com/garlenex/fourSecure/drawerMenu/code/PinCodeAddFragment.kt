/*
 * Turns the hosting activity's intent extras into a prefilled form. On Save it checks the name,
 * then the code length, picks the add or edit command and sends the form values. The screen closes
 * only after the response passes checkCommandResponseAndShowServerErrorToast. Any other outcome
 * leaves the form open with its values, so the user can correct them and save again.
 */
package com.garlenex.fourSecure.drawerMenu.code

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.UIHelper
import org.json.JSONObject

/**
 * The PIN code form. Without the extra "username" it adds slot "no" of "area" (PIN_CODE_ADD);
 * with it, it edits that slot (PIN_CODE_PUT). Both send {area, no, user_name, user_code, latch}
 * and close the screen with RESULT_OK once the server accepts.
 */
class PinCodeAddFragment : CommandFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_pin_code_add, container, false)
        val intent = requireActivity().intent
        // Edit mode depends only on whether the "username" extra is present, not on its value. An
        // empty username still counts as an edit.
        val isEdit = intent.hasExtra("username")
        val name = view.findViewById<EditText>(R.id.name_edit_text)
        val code = view.findViewById<EditText>(R.id.pin_code_edit_text)
        val latch = view.findViewById<CheckBox>(R.id.latch_check_box)
        // getStringExtra returns null when an extra is absent, and setText(null) leaves the field
        // empty, so a new code starts with blank fields.
        name.setText(intent.getStringExtra("username"))
        code.setText(intent.getStringExtra("pincode"))
        // The box is ticked only for the exact string "1". An absent extra (null) or any other
        // value leaves it unticked.
        latch.isChecked = intent.getStringExtra("latch") == "1"

        view.findViewById<Button>(R.id.cancel_button).setOnClickListener { finishCurrentActivity() }
        view.findViewById<Button>(R.id.save_button).setOnClickListener {
            // isBlank also rejects names made only of spaces. Names that pass are trimmed before
            // they are sent.
            if (name.text.isBlank()) {
                UIHelper.showToast(getString(R.string.v2_mg_required_cannot_be_blank))
            } else if (code.length() != FlavorFactory.getFlavorInstance().pincodeDigits()) {
                UIHelper.showToast(getString(R.string.v2_mg_pin_wrong))
            } else {
                val command = if (isEdit) HomePortalCommands.PIN_CODE_PUT else HomePortalCommands.PIN_CODE_ADD
                // area and no come straight from the extras. org.json drops a key whose value is
                // null, so an absent extra leaves that key out of the request.
                val params = JSONObject().put("area", intent.getStringExtra("area")).put("no", intent.getStringExtra("no"))
                    .put("user_name", name.text.toString().trim()).put("user_code", code.text.toString())
                    .put("latch", if (latch.isChecked) "1" else "0")
                // The callbacks act on referencedFragment, the fragment handed to the listener,
                // not on the enclosing this.
                sendRESTCommand(command, GlobalInfo.sToken, params, object : VolleyResponseListener(this@PinCodeAddFragment, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            referencedFragment.requireActivity().setResult(Activity.RESULT_OK)
                            referencedFragment.finishCurrentActivity()
                        }
                    }
                }, object : VolleyErrorListener(this@PinCodeAddFragment, true, command) {
                    // The error body is empty. Whatever error handling exists comes from
                    // VolleyErrorListener, which is built with the command.
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
                }, true, null)
            }
        }
        return view
    }

    companion object {
        @JvmStatic
        fun newInstance() = PinCodeAddFragment()
    }
}
