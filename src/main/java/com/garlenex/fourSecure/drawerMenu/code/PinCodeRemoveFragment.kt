/*
 * Builds one check box per PIN code passed in the intent, in the list's order. On Delete it
 * collects the ticked codes by index and sends one request that names all their slot numbers. The
 * screen closes with RESULT_OK only when the response check passes. Otherwise it stays open with
 * the ticks kept.
 */
package com.garlenex.fourSecure.drawerMenu.code

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONObject

/**
 * Lists the area's PIN codes (extra "array") with a tick box each; Delete sends
 * DELETE panel/pin_code {area, no: "2, 5"} for the ticked slots and closes with RESULT_OK.
 */
class PinCodeRemoveFragment : CommandFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_pin_code_remove, container, false)
        val intent = requireActivity().intent
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val codes = intent.getSerializableExtra("array") as? ArrayList<PincodeSettings> ?: ArrayList()
        val list = view.findViewById<LinearLayout>(R.id.pin_code_list)
        // The boxes are created in the same order as codes, so boxes[i] belongs to codes[i]. The
        // filterIndexed call below depends on this.
        val boxes = codes.map { pin -> CheckBox(context).apply { text = pin.userName; list.addView(this) } }

        view.findViewById<Button>(R.id.cancel_button).setOnClickListener { finishCurrentActivity() }
        view.findViewById<Button>(R.id.delete_button).setOnClickListener {
            val selected = codes.filterIndexed { i, _ -> boxes[i].isChecked }
            // With nothing ticked, Delete does nothing: no request and no message.
            if (selected.isNotEmpty()) {
                // The command string carries a "DELETE:" prefix in front of the path, unlike the
                // plain command constants used for add and edit.
                val command = "DELETE:" + HomePortalCommands.PIN_CODE_DELETE
                // Ticked slots "1", "3" and "7" are sent as "1, 3, 7". A single ticked slot is
                // sent with no separator.
                val params = JSONObject().put("area", intent.getStringExtra("area")).put("no", selected.joinToString(", ") { it.no })
                sendRESTCommand(command, GlobalInfo.sToken, params, object : VolleyResponseListener(this@PinCodeRemoveFragment, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            referencedFragment.requireActivity().setResult(Activity.RESULT_OK)
                            referencedFragment.finishCurrentActivity()
                        }
                    }
                }, object : VolleyErrorListener(this@PinCodeRemoveFragment, true, command) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
                }, true, null)
            }
        }
        return view
    }

    companion object {
        @JvmStatic
        fun newInstance() = PinCodeRemoveFragment()
    }
}
