/*
 * Edits a user name and posts it to the server as JSON. The field is prefilled from the hosting
 * activity's intent extra. Cancel closes the activity without sending. Confirm sends the field
 * text with GlobalInfo.sToken and closes the activity only when the response passes
 * CommandFragment's check. If the check fails, the screen stays open so the user can change the
 * name and confirm again.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import org.json.JSONException
import org.json.JSONObject

class UserNameFragment : CommandFragment() {

    private lateinit var mNameEditText : EditText
    private lateinit var mCancelButton : Button
    private lateinit var mConfirmButton : Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The current name is read from the host activity's intent extras, not from fragment
        // arguments, so the caller must put it on the Intent. Any null along the chain leaves the
        // field empty.
        val user_name : String? = activity?.intent?.extras?.getString(EXTRA_KEY_USER_NAME)
        val view : View = inflater.inflate(R.layout.fragment_user_name,  container, false)
        mNameEditText = view.findViewById(R.id.name_edit_text)
        if (user_name != null) {
            mNameEditText.setText(user_name)
        }

        mCancelButton = view.findViewById(R.id.cancel_button)
        mCancelButton.setOnClickListener( object: View.OnClickListener {
            override fun onClick(view: View?) {
                finishCurrentActivity()
            }
        })

        mConfirmButton = view.findViewById(R.id.confirm_button)
        mConfirmButton.setOnClickListener( object: View.OnClickListener {
            override fun onClick(view: View?) {
                doPostInstallerInfo()
            }
        })

        return view
    }

    companion object {

        /**
         * This is the extra key under which callers put the existing name into the activity
         * Intent.
         */
        const val EXTRA_KEY_USER_NAME = "user_name"
        fun newInstance() : UserNameFragment {
            return UserNameFragment()
        }
    }

    /**
     * The request body is {"name": <field text>}. An empty field is sent as an empty string. If
     * put throws, the exception is logged and the object is sent without the name.
     */
    private fun doPostInstallerInfo() {

        val command : String = HomePortalCommands.INSTALLER_INFO_POST

        val jsonObject = JSONObject()
        try {
            jsonObject.put("name", mNameEditText.text.toString() )
        } catch (e: JSONException) {

            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(command, GlobalInfo.sToken, jsonObject,
                object : VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        // The screen closes only when the response passes this check, so a
                        // rejected name leaves the entered text in place for a retry.
                        if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {

                            finishCurrentActivity()
                        }
                    }
                }, object : VolleyErrorListener(this@UserNameFragment, true, command) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            }
        }, true, null
        )
    }
}
