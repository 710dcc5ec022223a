/*
 * Shows and edits a SCAIP registration (account number, default phone number, server address and
 * port) kept on the home portal. Each time the fragment resumes it sends SCAIP_GET, and
 * ResponseListener fills the fields and stores the loaded values in mScaip. The Save button builds
 * a JSON body from the fields and sends SCAIP_REGISTER, and PostResponseListener closes the
 * activity once the server accepts it. The listeners write to the lateinit views, which
 * onCreateView assigns before onResume starts the first request.
 */
package com.garlenex.fourSecure.drawerMenu.reporting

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
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.Scaip
import org.json.JSONException
import org.json.JSONObject

class ScaipFragment : PollingCommandFragment() {

    private lateinit var mSaveBtn: Button
    private lateinit var mCancelBtn: Button
    private lateinit var mAccountNoEditText: EditText
    private lateinit var mPhoneNoeditText: EditText
    private lateinit var mServerEditText: EditText
    private lateinit var mServerPortEditText: EditText

    /**
     * Null until a SCAIP_GET response is parsed. On save, a null value makes the port field
     * compare against "", so any non-empty port text is then sent.
     */
    var mScaip: Scaip? = null

    companion object {

        fun newInstance(): ScaipFragment {
            return ScaipFragment()
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_scaip, container, false)

        mSaveBtn = view.findViewById(R.id.btn_save) as Button
        mSaveBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Save does nothing unless the account, phone and server fields all have text. The
                // port field may be empty.
                if (mAccountNoEditText.text.isNotEmpty() && mPhoneNoeditText.text.isNotEmpty() && mServerEditText.text.isNotEmpty()) {
                    val requestJson = JSONObject()
                    try {
                        requestJson.put("scaip_no", mAccountNoEditText.text)
                        requestJson.put("default_phone_number", mPhoneNoeditText.text)
                        // The server field holds "host" or "host:port"
                        val dstAddress = mServerEditText.text
                        val address = dstAddress.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        requestJson.put("server_ip", address[0])
                        if (address.size > 1) {
                            requestJson.put("server_port", address[1])
                        }
                        // A port typed into the separate port field wins over the loaded one.
                        if (mServerPortEditText.text.toString() != (mScaip?.serverPort ?: "")) {
                            requestJson.put("server_port", mServerPortEditText.text)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // PostResponseListener closes the screen only when the response passes the
                    // server-error check. Otherwise the user stays on the form.
                    sendRESTCommand(HomePortalCommands.SCAIP_REGISTER, GlobalInfo.sToken, requestJson,
                            PostResponseListener(this@ScaipFragment, true), ErrorListener(this@ScaipFragment, true), true, null)
                }
            }
        })

        mCancelBtn = view.findViewById(R.id.btn_cancel) as Button
        mCancelBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Leaves without sending anything, so edits are discarded.
                finishCurrentActivity()
            }
        })

        // These are assigned after the click listeners are set. This works because the listeners
        // read the fields only when clicked.
        mAccountNoEditText = view.findViewById(R.id.account_no_editText) as EditText
        mPhoneNoeditText = view.findViewById(R.id.phone_number_editText) as EditText
        mServerEditText = view.findViewById(R.id.server_editText) as EditText
        mServerPortEditText = view.findViewById(R.id.port_editText) as EditText

        return view
    }


    override fun onResume() {
        super.onResume()

        // The data is fetched again on every resume. A successful response overwrites any unsaved
        // edits in the fields.
        initData()

    }

    private fun initData() {
        val requestJson = JSONObject()

        sendRESTCommand(HomePortalCommands.SCAIP_GET, GlobalInfo.sToken, requestJson,
                ResponseListener(this, true), ErrorListener(this, true), true, null)
    }


    /**
     * Parses the SCAIP_GET reply into mScaip and the form fields.
     */
    private class ResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                val scaipFragment = referencedFragment as ScaipFragment

                try {
                    val dataJson = responseJsonObject.getJSONObject("data")

                    if (dataJson != null) {
                        // A missing key throws JSONException before mScaip or any field is
                        // touched, so the form keeps its previous contents.
                        val scaip = dataJson.getString("scaip_no")
                        val defaultPhone = dataJson.getString("default_phone_number")
                        val active = dataJson.getString("activate")
                        val serverIp = dataJson.getString("server_ip")
                        val serverPort = dataJson.getString("server_port")

                        scaipFragment.mScaip = Scaip(scaip, defaultPhone, active, serverIp, serverPort)
                        scaipFragment.mAccountNoEditText.setText(scaip)
                        scaipFragment.mPhoneNoeditText.setText(defaultPhone)
                        if (serverPort.length != 0) {
                            scaipFragment.mServerEditText.setText(serverIp + ":" + serverPort)
                        } else {
                            scaipFragment.mServerEditText.setText(serverIp)
                        }
                        // The separate port field is read when saving only if it is changed.
                        scaipFragment.mServerPortEditText.setText(serverPort)
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }
    }


    /**
     * Handles the SCAIP_REGISTER reply. It only closes the activity and does not refresh any
     * fields.
     */
    private class PostResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                val scaipFragment = referencedFragment as ScaipFragment

                scaipFragment.finishCurrentActivity()
            }
        }
    }

    /**
     * Shared by both requests. It only writes a debug log, so a failed load or save leaves the
     * form as it is.
     */
    private class ErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.SCAIP_GET) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            LogUtils.d("climax.4secure", "Command error ")
        }
    }
}
