/*
 * Lets the user enter an emergency phone number and save it as the reporting target. onResume
 * fills the field from SharedPreferencesHelper, Save checks the trimmed text and stores the number
 * and ReportingType.Phone before finishing, invalid input opens a warning dialog, and Cancel
 * finishes without saving.
 */
package com.garlenex.fourSecure.drawerMenu.reporting

import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper

class ContactFragment : PollingCommandFragment() {
    private lateinit var mSaveBtn: Button
    private lateinit var mCancelBtn: Button
    private lateinit var mPhoneEditText: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_contact, container, false)

        mSaveBtn = view.findViewById(R.id.btn_save)
        mSaveBtn.setOnClickListener {
            // Accepts only non-empty trimmed text with no inner space; a pasted "12 34" passes the
            // input filter but fails here, while " 1234 " is saved as "1234".
            if(mPhoneEditText.text.trim().length > 0 && !mPhoneEditText.text.trim().contains(" ")) {
                SharedPreferencesHelper(context).putEmergencyPhone(mPhoneEditText.text.toString().trim())
                SharedPreferencesHelper(context).putReportingType(ReportingType.Phone)
                // Runs only after both values are stored, so the screen closes only on a valid
                // save.
                finishCurrentActivity()
            } else {
                showAlertDialog(getString(R.string.v2_mg_reporting_ec_empty))
            }
        }
        mCancelBtn = view.findViewById(R.id.btn_cancel)
        mCancelBtn.setOnClickListener {
            finishCurrentActivity()
        }
        // Assigned after the Save listener is set; that listener reads it only on click, once
        // onCreateView has returned.
        mPhoneEditText = view.findViewById(R.id.account_no_editText)

        // Drop typed spaces
        mPhoneEditText.filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            if (source == " ") "" else source })

        return view
    }

    override fun onResume() {
        super.onResume()

        // Reloads the stored number on every resume, showing an empty field when none was saved
        // and replacing any unsaved edit.
        val emergencyPhone = SharedPreferencesHelper(context).getEmergencyPhone("")
        mPhoneEditText.setText(emergencyPhone)
    }

    private fun showAlertDialog(string: String) {
        val inflater = requireActivity().layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_warning_message, null)
        val dialog = AlertDialog.Builder(requireContext())
        dialog.setView(dialogLayout)

        val mCancel = dialogLayout.findViewById<Button>(R.id.ok_button)
        val mText3Block = dialogLayout.findViewById<View>(R.id.text3_block)
        val mText3 = dialogLayout.findViewById<TextView>(R.id.text3)
        val mTitleHr = dialogLayout.findViewById<View>(R.id.separator_title)

        // Only the text3 block carries the message; the title, text2 block and title separator are
        // hidden below.
        mText3Block.visibility = View.VISIBLE
        mText3.text = string

        dialogLayout.findViewById<TextView>(R.id.title).visibility =
                View.GONE
        dialogLayout.findViewById<View>(R.id.text2_block).visibility =
                View.GONE
        mTitleHr.visibility = View.GONE

        val alertDialog = dialog.create()
        // Back presses and outside taps cannot close the dialog, so the user closes it with the OK
        // button.
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)

        // Tracked in mDialogs, inherited from PollingCommandFragment.
        mDialogs.add(alertDialog)

        mCancel.setOnClickListener { alertDialog.dismiss() }
        alertDialog.show()
    }

    companion object {

        fun newInstance(): ContactFragment {

            return ContactFragment()
        }
    }

}
