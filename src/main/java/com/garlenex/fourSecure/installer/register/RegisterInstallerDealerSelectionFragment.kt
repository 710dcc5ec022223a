/*
 * A wizard step where the installer picks a dealer, with all state passed through the shared
 * registerData. Creating the view requests the dealer list using the stored user id and
 * verification code. A successful reply fills the spinner, and each selection writes the chosen
 * dealer id back into registerData. Confirm posts the user id, code and dealer id, and on success
 * replaces this step with the success screen. The cancel menu item opens the exit dialog.
 */
package com.garlenex.fourSecure.installer.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.installer.registerData
import com.garlenex.fourSecure.SingleFragmentActivity
import org.json.JSONException
import org.json.JSONObject

class RegisterInstallerDealerSelectionFragment : CommandFragment() {
    /**
     * Kept so that initDealerSpinner, which runs later from the response callback, can still reach
     * the spinner.
     */
    private lateinit var mRootView: View
    private lateinit var mDealerSpinner: Spinner
    private lateinit var mConfirmButton: Button

    /**
     * id is what gets sent to the server; name is the only text shown in the spinner.
     */
    data class Dealer(val id: String, val name: String)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        mRootView = inflater.inflate(R.layout.fragment_register_installer_dealer_selection, container, false)
        mConfirmButton = mRootView.findViewById(R.id.confirm_button)
        /**
         * Posts whatever dealer id registerData holds at tap time, which can be from an earlier
         * selection if the list has not loaded yet.
         */
        mConfirmButton.setOnClickListener { doPostInstallerDealer() }
        /**
         * Runs on every view creation, so recreating the view fetches the list again.
         */
        doGetDealerList()
        return mRootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_cancel_button, menu)
        val cancelMenuButton = menu.findItem(R.id.cancel_button)
        if (cancelMenuButton != null) {
            cancelMenuButton.isVisible = true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.cancel_button -> UIHelper.showExitWizzardDialog(this)
        }

        return super.onOptionsItemSelected(item)
    }

    private fun doGetDealerList() {
        val command = HomePortalCommands.DEALER_LIST_GET
        val request = JSONObject()
        try {
            // With registerData null the value is null, and org.json's put with a null value
            // removes the key, so the request goes out without it.
            request.put("user_id", registerData?.userId)
            request.put("code", registerData?.verifyCode)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(command, null, request,
                object : VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            val dataArray = responseJsonObject.getJSONArray("data")
                            val size = dataArray.length()
                            val dealerList = ArrayList<Dealer>()
                            for (index in 0 until size) {
                                val dataObject = dataArray.getJSONObject(index)
                                // Missing fields become empty strings rather than skipping the
                                // row, so list positions stay aligned with the server array and a
                                // blank name still appears as an entry.
                                val dealerId = dataObject.optString("dealer_id", "")
                                val dealerName = dataObject.optString("dealer_name", "")
                                val dealer = Dealer(dealerId, dealerName)
                                dealerList.add(dealer)
                            }

                            initDealerSpinner(dealerList)
                        }
                    }
                },
                object : VolleyErrorListener(this@RegisterInstallerDealerSelectionFragment, true, command) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        // A toast appears only when ErrorHandler can build a response for this
                        // command; otherwise the failure is silent here.
                        val errorResponse = ErrorHandler.getErrorResponse(volleyError, command)
                        if (null != errorResponse) {
                            UIHelper.showToast(errorResponse.message)
                        }
                    }
                }, true, null)
    }

    fun initDealerSpinner(dealers: ArrayList<Dealer>) {
        // Looked up here, not in onCreateView, so mDealerSpinner is only initialized once a
        // successful list reply arrives.
        mDealerSpinner = mRootView.findViewById(R.id.dealer_spinner)
        val dealerNames: List<String> = dealers.map { it.name }
        val spinnerAdapter = ArrayAdapter(context, R.layout.spinner_register_phone, dealerNames)
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mDealerSpinner.adapter = spinnerAdapter
        mDealerSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The adapter was built from dealers in the same order, so the position indexes
                // straight into it: picking the third name (position 2) stores dealers[2].id.
                registerData?.dealerId = dealers[position].id
            }
        }
        // Spinner reports the initial selection to the listener, so the first dealer's id is
        // stored without any user touch; with an empty list nothing is selected and dealerId stays
        // unchanged.
        mDealerSpinner.setSelection(0)
    }

    private fun doPostInstallerDealer() {
        val command = HomePortalCommands.INSTALLER_DEALER_POST
        val request = JSONObject()
        try {
            request.put("user_id", registerData?.userId)
            request.put("code", registerData?.verifyCode)
            request.put("dealer_id", registerData?.dealerId)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(command, null, request,
                object : VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            // Using the class name as the tag puts the success step on the
                            // activity's block list, so back cannot leave it.
                            UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, RegisterInstallerSuccessFragment(), RegisterInstallerSuccessFragment::class.java.name)
                        }
                    }
                },
                object : VolleyErrorListener(this@RegisterInstallerDealerSelectionFragment, true, command) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        val errorResponse = ErrorHandler.getErrorResponse(volleyError, command)
                        if (null != errorResponse) {
                            UIHelper.showToast(errorResponse.message)
                        }
                    }
                }, true, null)
    }
}
